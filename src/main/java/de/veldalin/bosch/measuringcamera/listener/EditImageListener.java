/*
 * Callbacks for deleting, renaming, selecting or deselecting an image by position.
 */
package de.veldalin.bosch.measuringcamera.listener;

public interface EditImageListener {

    void onDeleteImage(int position);

    void onDeselectImage(int position);

    void onRenameImage(int position);

    void onSelectImage(int position);

}
