/*
 * Callback receiving the string that identifies the clicked home item.
 */
package de.veldalin.bosch.measuringcamera.listener;

public interface HomeItemClickListener {
    public abstract void onHomeItemClicked(String item);
}
