/*
 * Callback receiving the image a background loader produced, possibly null.
 */
package de.veldalin.bosch.measuringcamera.task;

import de.veldalin.bosch.measuringcamera.dto.RecordedImage;

public interface LoadImageFromSDCardData {
    void onBitmapLoaded(RecordedImage image);
}
