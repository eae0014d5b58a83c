/*
 * Shows a titled list of export choices and maps the tapped row index to one of three calls on the
 * listener supplied at construction.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.listener.ExportItemListener;

/**
 * Offers the export ways in the order of R.array.export_items: e-mail, library, print.
 */
public class ExportDialogFragment extends DialogFragment {
    private ExportItemListener mListener;

    public ExportDialogFragment(ExportItemListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.export)
                .setItems(R.array.export_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is e-mail and index 1 is the library. Any other index prints, so
                        // the third row and any rows added later all lead to onPrint.
                        if (which == 0) {
                            mListener.onEmailExport();
                        } else if (which == 1) {
                            mListener.onLibraryExport();
                        } else {
                            mListener.onPrint();
                        }
                    }
                })
                .create();
    }
}
