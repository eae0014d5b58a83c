/*
 * Callback reporting the list position the user asked to delete.
 */
package de.veldalin.bosch.measuringcamera.listener;

public interface DeleteListener {
    void onDelete(int position);
}
