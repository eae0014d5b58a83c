/*
 * Callback for choosing an image source: the camera or the gallery.
 */
package de.veldalin.bosch.measuringcamera.listener;

public interface ImageSourceDialogData {
    public abstract void startCamera();

    public abstract void openGallery();
}
