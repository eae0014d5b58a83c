/*
 * Shows the tutorial: a list of the strings from the tutorial_items array, a play button and a
 * close button, both of which hand over to the hosting MeasuringCamera activity. onCreate builds
 * and fills the adapter, onCreateView binds it to the layout's android.R.id.list view, and onClick
 * routes the two buttons by view id.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.MeasuringCamera;
import de.veldalin.bosch.measuringcamera.adapter.TutorialListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class TutorialFragment extends Fragment implements OnClickListener {

    private TutorialListAdapter adapter;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made for each new instance, including one the system re-creates.
        if (adapter == null) {
            adapter = new TutorialListAdapter(getActivity());

            // Arrays.asList gives a fixed-size view of the array; wrapping it in an ArrayList
            // hands the adapter an ordinary resizable list.
            adapter.addAllItems(new ArrayList<String>(Arrays
                    .asList(getResources().getStringArray(R.array.tutorial_items))));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_fragment, null);

        // make sure clicks on any other view than the button doesn't trigger
        // anything
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        Button close = (Button) v.findViewById(R.id.tutorial_fragment_close_button);
        close.setOnClickListener(this);
        
        ImageButton playButton = (ImageButton) v.findViewById(R.id.tutorial_fragment_play_video);
        // The fragment listens to both buttons and tells them apart by id in onClick.
        playButton.setOnClickListener(this);
        
        ListView list = (ListView) v.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        return v;
    }

    @Override
    public void onClick(View v) {
        // The host activity must be a MeasuringCamera, or the cast throws ClassCastException.
        // Closing goes through the activity rather than the back stack.
        if (v.getId() == R.id.tutorial_fragment_close_button) {
            ((MeasuringCamera) getActivity()).closeTutorial();
        }else if (v.getId() == R.id.tutorial_fragment_play_video){
            ((MeasuringCamera) getActivity()).watchTutorialVideo();
        }
    }
}
