package de.veldalin.bosch.measuringcamera.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.PinVideo;

/**
 * Fragment for showing details of video notes and let users open and delete
 * video as a note.
 * 
 */
public class NoteVideoFragment extends SherlockFragment {

	/**
	 * Set by setPin; the play button reads its URI when clicked, so it must be set by then.
	 */
	private PinVideo pin;
	private ImageButton closeButton;
	private ImageButton videoButton;
	private ImageButton deleteButton;

	private NoteListener listener;

	public void setPin(PinVideo pin) {
		this.pin = pin;
	}

	public void setListener(NoteListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_details_note_video, container,
				false);
		// make sure clicks on any other view than the button doesn't trigger
		// anything
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		closeButton = (ImageButton) v
				.findViewById(R.id.image_details_note_video_close);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		videoButton = (ImageButton) v
				.findViewById(R.id.image_details_note_video);
		videoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(pin.getUri()), "video/*");
				startActivity(i);
			}
		});
		deleteButton = (ImageButton) v
				.findViewById(R.id.image_details_note_video_delete);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete only notifies the listener, which is responsible for removing the pin's
				// data; without a listener the note just closes.
				if (listener != null) {
					listener.onNoteDelete(pin);
				}
				getFragmentManager().popBackStack();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
