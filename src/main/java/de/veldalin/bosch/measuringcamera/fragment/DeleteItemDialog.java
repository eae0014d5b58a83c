/*
 * Confirms a delete with a two-button dialog and passes the stored list position back to the
 * listener.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.listener.DeleteListener;

/**
 * Asks before deleting; only the delete button calls onDelete with the position.
 */
public class DeleteItemDialog extends DialogFragment {
    private DeleteListener mListener;
    /**
     * The position is fixed when the dialog is built and returned unchanged, so it must still name
     * the same item when the user confirms.
     */
    private int mPosition;

    public DeleteItemDialog(DeleteListener listener, int position) {
        mListener = listener;
        mPosition = position;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_question)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the only path to onDelete. Cancel has no listener and just
                        // dismisses the dialog.
                        mListener.onDelete(mPosition);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
