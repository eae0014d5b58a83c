/*
 * Drives the new-folder screen through Robolectric and checks how it responds to its done and
 * cancel buttons. A blank name and the name of a folder that already exists under the "Folders"
 * storage directory both leave the screen open and show the invalid_folder_name toast. Cancel
 * finishes the screen with RESULT_CANCELED.
 */
package de.veldalin.bosch.measuringcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.NewFolder;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NewFolderTest {

	@Test
	public void emptyOrExistingNamesAreRefusedAndCancelReturnsNothing() {
		NewFolder activity = Robolectric.buildActivity(NewFolder.class).setup().get();
		// The "Site" folder is created before any click, so that typing "Site" later collides with
		// an existing folder.
		new File(BoschToolboxUtil.getExternalStorageDir(activity, "Folders"), "Site").mkdirs();
		EditText name = (EditText) activity.findViewById(R.id.rename_toolbar_edit_name);

		// The name field has not been filled yet, so this click checks the blank-name case.
		activity.findViewById(R.id.rename_toolbar_button_done).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.invalid_folder_name), ShadowToast.getTextOfLatestToast());

		// Clearing the toast record means the next assertion can only pass on a toast raised by
		// the second click.
		ShadowToast.reset();
		name.setText("Site");
		activity.findViewById(R.id.rename_toolbar_button_done).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.invalid_folder_name), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.rename_toolbar_button_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
