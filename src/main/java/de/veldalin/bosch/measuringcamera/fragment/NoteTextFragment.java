/*
 * Shows a text note in an editable field with close and delete buttons, and reports edits to a
 * NoteTextListener when the fragment pauses. The pin and listener come from the caller through the
 * setters, not through arguments. The text is copied into the field in onActivityCreated, or right
 * away by setPin when the fragment is already visible. A TextWatcher raises the textChanged flag
 * that onPause checks before calling onTextChanged.
 */
package de.veldalin.bosch.measuringcamera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.PinText;

/**
 * Fragment for showing details of notes containing only text and control
 * editing such notes.
 * 
 */
public class NoteTextFragment extends SherlockFragment {

	private PinText pin;
	private EditText edittext;
	private ImageButton closeButton;
	private ImageButton deleteButton;

	private NoteTextListener listener;

	/**
	 * Set by the TextWatcher on any change and never reset, so once true every later pause reports
	 * the text.
	 */
	private boolean textChanged = false;

	public void setPin(PinText pin) {
		this.pin = pin;

		// Before the view exists edittext is null, so the field is only written while visible;
		// otherwise onActivityCreated does it.
		if (isVisible() && pin != null) {
			edittext.setText(pin.getText());
		}
	}

	public void setListener(NoteTextListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_details_note_text, container,
				false);
		// make sure clicks on any other view than the button doesn't trigger
		// anything
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		edittext = (EditText) v.findViewById(R.id.image_details_note_text_edit);
		// The watcher is attached before the text is filled in, so the setText calls in this
		// fragment also raise textChanged.
		edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				textChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (isVisible() && pin != null) {
			edittext.setText(pin.getText());
		}

		closeButton = (ImageButton) v
				.findViewById(R.id.image_details_note_text_close);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		deleteButton = (ImageButton) v
				.findViewById(R.id.image_details_note_text_delete);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener deletes the pin; the fragment then leaves the back stack
					// whether or not a listener is set.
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

		if (pin != null) {
			edittext.setText(pin.getText());
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		if (textChanged && listener != null) {
			// The whole current text is handed over, not a difference.
			listener.onTextChanged(edittext.getText().toString());
		}

		// Hides the soft keyboard for the field's window; any exception here is swallowed so
		// pausing finishes.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edittext.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		} catch (Exception e) {
		}
	}

	/**
	 * Interface definition for a callback to be invoked on delete button click
	 * and text changing within a dialog to show pin's details.
	 * 
	 */
	public interface NoteTextListener extends NoteListener {

		/**
		 * Called when the text of the note is changed.
		 * 
		 * @param value
		 *            Value of the pin's text.
		 */
		public void onTextChanged(String value);
	}

}
