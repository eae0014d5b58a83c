/*
 * Inflates the export info layout and closes it through the fragment manager's back stack when its
 * close button is clicked; the fragment itself is that button's listener.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import de.veldalin.bosch.measuringcamera.R;

public class ExportInfoFragment extends Fragment implements OnClickListener {

    public static ExportInfoFragment newInstance() {
        return new ExportInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.export_info_fragment, null);
        // make sure clicks on any other view than the button doesn't trigger
        // anything
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        Button close = (Button) v.findViewById(R.id.export_info_close_button);
        close.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.export_info_close_button) {
            // Pops the latest back-stack entry, so this closes the panel only when the code that
            // shows it adds it with a back-stack entry.
            getFragmentManager().popBackStack();
        }
    }
}
