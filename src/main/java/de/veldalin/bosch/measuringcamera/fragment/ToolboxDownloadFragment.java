package de.veldalin.bosch.measuringcamera.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.MeasuringCamera;
import de.veldalin.bosch.measuringcamera.toolboxdownload.ToolboxDownloadCondition;

/**
 * Offers the toolbox app over the main screen. "Later" keeps the offer away until the next app
 * version; "download" opens the toolbox's store page. Both close the offer.
 */
public class ToolboxDownloadFragment extends Fragment implements OnClickListener {
    /**
     * Store link to an app's details page; the package name is appended.
     */
    private static final String MARKET_DETAILS_URL = "market://details?id=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view to the container.
        View v = inflater.inflate(R.layout.toolbox_download_fragment, container, false);
        // make sure clicks on any other view than the buttons don't reach the screen below
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        v.findViewById(R.id.toolbox_download_button).setOnClickListener(this);
        v.findViewById(R.id.toolbox_download_later_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only "later" records the choice through ToolboxDownloadCondition. Both branches then
        // close the offer, which needs the host activity to be a MeasuringCamera; any other host
        // fails the cast.
        if (v.getId() == R.id.toolbox_download_button) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(MARKET_DETAILS_URL + ToolboxDownloadCondition.TOOLBOX_PACKAGE)));
            } catch (ActivityNotFoundException e) {
                // No app store on the device; the offer just closes.
            }
        } else {
            ToolboxDownloadCondition.no(getActivity());
        }
        ((MeasuringCamera) getActivity()).closeDownloadFragment();
    }
}
