/*
 * Callback reporting which folder position to rename or delete.
 */
package de.veldalin.bosch.measuringcamera.listener;

public interface EditFolderListener {
    void onRenameFolder(int position);

    void onDeleteFolder(int position);
}
