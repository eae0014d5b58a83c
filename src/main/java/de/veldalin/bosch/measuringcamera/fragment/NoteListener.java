package de.veldalin.bosch.measuringcamera.fragment;

import de.veldalin.bosch.measuringcamera.dto.Pin;

/**
 * Interface definition for a callback to be invoked on delete button click
 * within a dialog to show pin's details.
 * 
 */
public interface NoteListener {

	/**
	 * Called on delete button click.
	 * 
	 * @param pin
	 *            Pin to be deleted.
	 */
	public void onNoteDelete(Pin pin);
}
