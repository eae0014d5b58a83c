/*
 * Shows a titled list dialog and turns the tapped row into a call on the listener supplied at
 * construction.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.listener.ImageSourceDialogData;

/**
 * Asks where a new photo comes from: the first item starts the camera, the second the gallery.
 */
public class ChooseImageSourceDialogFragment extends DialogFragment {
    /**
     * The listener is set once by the constructor and receives every row tap.
     */
    private ImageSourceDialogData mListener;

    public ChooseImageSourceDialogFragment(ImageSourceDialogData listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_image_source)
                .setItems(R.array.image_source_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 starts the camera. Every other index, including any rows added to
                        // the array after the second, opens the gallery.
                        if (which == 0) {
                            mListener.startCamera();
                        } else {
                            mListener.openGallery();
                        }
                    }
                })
                .create();
    }
}
