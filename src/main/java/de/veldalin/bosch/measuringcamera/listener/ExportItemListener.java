/*
 * Callback for the export choices: email, library export or printing.
 */
package de.veldalin.bosch.measuringcamera.listener;

public interface ExportItemListener {
    public abstract void onEmailExport();

    public abstract void onLibraryExport();
    
    public abstract void onPrint();
}
