/*
 * Drives the folder browser end to end under Robolectric. It writes two photos into a folder,
 * checks the count and title, opens the first photo in the details screen, and deletes the second
 * through a long press, the delete button and a confirmation. It then checks that a photo picked
 * from the gallery still reaches the details screen when the activity was rebuilt between the pick
 * request and its result.
 */
package de.veldalin.bosch.measuringcamera.activity;

import static de.veldalin.bosch.measuringcamera.AppTestSupport.idle;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.jpeg;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import de.veldalin.bosch.measuringcamera.AppTestSupport;
import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.FolderBrowser;
import de.veldalin.bosch.measuringcamera.activity.impl.ImageDetails;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderBrowserTest {

	@Test
	public void folderShowsItsPhotosWithACountOpensAndDeletesThem() throws Exception {
		// Background tasks run on the calling thread, so the grid and the count are filled after
		// idle().
		AppTestSupport.runTasksInPlace();
		File site = new File(BoschToolboxUtil.getExternalStorageDir(RuntimeEnvironment.getApplication(), "Folders"), "Site");
		jpeg(new File(site, "a.jpg"));
		jpeg(new File(site, "b.jpg"));
		ActivityController<FolderBrowser> controller = Robolectric.buildActivity(FolderBrowser.class,
				new Intent().putExtra("folder_path", site.getPath()).putExtra("dir_count", 2)).setup();
		FolderBrowser activity = controller.get();
		idle();
		TextView counter = (TextView) activity.findViewById(R.id.folder_browser_count_textview);
		assertEquals("(2)", counter.getText().toString());
		assertEquals("Site", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());

		GridView grid = (GridView) activity.findViewById(R.id.folder_browser_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(new File(site, "a.jpg").getPath(),
				nextStarted(activity, ImageDetails.class).getStringExtra(ImageDetails.IMAGE_PATH));

		// The long press on the second photo must report that it was handled, and the delete
		// button is then pressed on that same grid item.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));
		idle();
		grid.getChildAt(1).findViewById(R.id.photo_grid_item_inedit_delete_button).performClick();
		idle();
		// Confirming removes b.jpg only. a.jpg stays and the counter drops to one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(site, "b.jpg").exists());
		assertTrue(new File(site, "a.jpg").exists());
		assertEquals("(1)", counter.getText().toString());

		// A photo picked from the gallery while the screen was built anew still arrives.
		AppTestSupport.MediaStoreProvider.install(jpeg(new File(activity.getCacheDir(), "picked.jpg")));
		// The camera button opens the image source dialog, and row 1 is the gallery, which starts
		// an ACTION_PICK.
		activity.findViewById(R.id.camera_measure_camera).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent pick = nextStarted(activity, Intent.ACTION_PICK);
		// Recreating replaces the activity with a new instance, so the result below reaches a
		// screen that has not seen the pick request itself.
		activity = controller.recreate().get();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		idle();
		// Success means the details screen is opened on a file that exists.
		assertTrue(new File(nextStarted(activity, ImageDetails.class).getStringExtra(ImageDetails.IMAGE_PATH)).exists());
	}
}
