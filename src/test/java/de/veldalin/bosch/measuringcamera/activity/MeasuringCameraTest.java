/*
 * Exercises the main photo screen end to end under Robolectric: the first-start offers, the rating
 * prompt, photo capture and picking, edit mode on photos and folders, export by email, gallery and
 * print, thumbnail rendering and analytics. Tests arrange files in the captured-photos and folders
 * directories, build the screen, then drive views and dialogs. After each action they call idle so
 * posted work runs before asserting. Launched screens are read back from the next started intent;
 * results are delivered by hand through the activity shadow.
 */
package de.veldalin.bosch.measuringcamera.activity;

import static de.veldalin.bosch.measuringcamera.AppTestSupport.idle;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.jpeg;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.nextStarted;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.read;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import de.veldalin.bosch.measuringcamera.AppTestSupport;
import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.FolderBrowser;
import de.veldalin.bosch.measuringcamera.activity.impl.ImageDetails;
import de.veldalin.bosch.measuringcamera.activity.impl.MeasuringCamera;
import de.veldalin.bosch.measuringcamera.activity.impl.NewFolder;
import de.veldalin.bosch.measuringcamera.activity.impl.PrintDialogActivity;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraFoldersGridAdapter;
import de.veldalin.bosch.measuringcamera.rating.RatingDialog;
import de.veldalin.bosch.measuringcamera.toolboxdownload.ToolboxDownloadCondition;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.measuringcamera.util.GalleryExportHelper;

import com.google.analytics.tracking.android.EasyTracker;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasuringCameraTest {
	/**
	 * Directory the app keeps its own photos in; tests place jpeg and json files here before
	 * starting the screen.
	 */
	private File captured;
	/**
	 * External storage directory named Folders, where user folders are created and photos are
	 * moved to.
	 */
	private File folders;

	@Before
	public void setUp() {
		AppTestSupport.runTasksInPlace();
		captured = new File(BoschToolboxUtil.getCapturedImagesDirectory(RuntimeEnvironment.getApplication()));
		folders = new File(BoschToolboxUtil.getExternalStorageDir(RuntimeEnvironment.getApplication(), "Folders"));
	}

	/**
	 * Builds and fully sets up a new main screen, then runs pending work so the grid and any
	 * start-time dialogs exist.
	 */
	private MeasuringCamera start() {
		MeasuringCamera activity = Robolectric.buildActivity(MeasuringCamera.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Clicks a view by id and then runs pending work, so later assertions see the effects the
	 * click posted.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.measuring_camera_recordings_grid);
	}

	/**
	 * The child at the position is passed as the clicked view, so the grid's children must already
	 * be laid out.
	 */
	private static void clickItem(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	/** A long press that starts edit mode is consumed, so no tap follows it. */
	private static void longClickItem(GridView grid, int position) {
		// Calls the listener itself and requires it to return true, meaning the press was
		// consumed.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position));
		idle();
	}

	private static void chooseInDialog(int item) {
		// Picks an item in the most recent list dialog; the index is the item's position in that
		// dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void firstStartShowsPhotosTutorialAndToolboxOffer() {
		ActivityController<MeasuringCamera> controller = Robolectric.buildActivity(MeasuringCamera.class).setup();
		MeasuringCamera activity = controller.get();
		idle();

		// With no photos stored, the photo grid still reports one item.
		assertEquals(1, grid(activity).getAdapter().getCount());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dFragment"));
		click(activity, R.id.toolbox_download_later_button);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dFragment"));
		// Choosing later closes the offer and makes the download condition false, so the offer is
		// not shown again.
		assertFalse(ToolboxDownloadCondition.matches(activity));

		// The system may build the screen anew while the tutorial shows.
		activity = controller.recreate().get();
		idle();
		ListView tutorial = (ListView) activity.getSupportFragmentManager().findFragmentByTag("tFragment")
				.getView().findViewById(android.R.id.list);
		// The tutorial list shows five entries.
		assertEquals(5, tutorial.getAdapter().getCount());

		// Playing the video starts a view intent and closes the tutorial fragment.
		click(activity, R.id.tutorial_fragment_play_video);
		assertNotNull(nextStarted(activity, Intent.ACTION_VIEW));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("tFragment"));
		// The menu item reopens the tutorial, and the close button must remove it again.
		shadowOf(activity).clickMenuItem(R.id.tutorial_menu_item);
		idle();
		click(activity, R.id.tutorial_fragment_close_button);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("tFragment"));

		click(activity, R.id.measuring_camera_folders_button);
		assertTrue(grid(activity).getAdapter() instanceof MeasuringCameraFoldersGridAdapter);
		// The folders grid uses its own adapter, and position 0 holds the new-folder entry.
		assertEquals(activity.getString(R.string.new_folder), grid(activity).getAdapter().getItem(0));
	}

	@Test
	public void toolboxOfferOpensTheToolboxStorePage() {
		MeasuringCamera activity = start();
		click(activity, R.id.toolbox_download_button);

		Intent store = nextStarted(activity, Intent.ACTION_VIEW);
		// The store intent names the toolbox package, and the offer fragment is gone after the
		// tap.
		assertEquals("market://details?id=" + ToolboxDownloadCondition.TOOLBOX_PACKAGE, store.getDataString());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dFragment"));
	}

	/**
	 * Each call builds a new main screen, which counts as one more start. Dialogs are reset first,
	 * so a dialog from an earlier start cannot be returned. The result is null unless the latest
	 * dialog is a showing rating dialog.
	 */
	private static Dialog ratingShownOnStart() {
		ShadowDialog.reset();
		Robolectric.buildActivity(MeasuringCamera.class).setup();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof RatingDialog && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void ratingPromptShowsFromTheFifthStartUntilRatedOrDeclined() {
		// Starts one to four show no prompt; the fifth does.
		for (int i = 1; i < 5; i++) {
			assertNull(ratingShownOnStart());
		}
		Dialog prompt = ratingShownOnStart();
		// The neutral button closes the prompt without ending it: the very next start shows it
		// again.
		prompt.findViewById(R.id.rating_neutral).performClick();
		assertFalse(prompt.isShowing());

		prompt = ratingShownOnStart();
		// The positive button opens the store page for the app's own package, and no later start
		// prompts again.
		prompt.findViewById(R.id.rating_positive).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=de.veldalin.bosch.measuringcamera", store.getDataString());
		assertNull(ratingShownOnStart());

		// Without an app store the prompt still closes as rated.
		RuntimeEnvironment.getApplication().getSharedPreferences("rating", 0).edit().clear().commit();
		for (int i = 1; i < 5; i++) {
			ratingShownOnStart();
		}
		// From here startActivity fails for intents that no activity resolves, so the store intent
		// cannot start; the prompt must still close and stay away.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		prompt = ratingShownOnStart();
		prompt.findViewById(R.id.rating_positive).performClick();
		assertFalse(prompt.isShowing());
		assertNull(ratingShownOnStart());

		RuntimeEnvironment.getApplication().getSharedPreferences("rating", 0).edit().clear().commit();
		for (int i = 1; i < 5; i++) {
			ratingShownOnStart();
		}
		// The negative button also ends the prompts for good.
		ratingShownOnStart().findViewById(R.id.rating_negative).performClick();
		assertNull(ratingShownOnStart());
	}

	@Test
	public void takenPhotoIsCopiedToTheGalleryAndOpened() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<MeasuringCamera> controller = Robolectric.buildActivity(MeasuringCamera.class).setup();
		MeasuringCamera activity = controller.get();
		click(activity, R.id.camera_measure_camera);
		// Item 0 of the source dialog takes a photo; item 1, used below, picks one from the
		// gallery.
		chooseInDialog(0);

		Intent capture = nextStarted(activity, MediaStore.ACTION_IMAGE_CAPTURE);
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a test jpeg at the path the capture intent asked for, as a camera app would.
		File photo = jpeg(new File(output.getPath()));
		// The result arrives while the screen is stopped and is handled once it restarts and
		// resumes.
		controller.pause().stop();
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		controller.restart().resume();
		idle();

		assertEquals(captured, photo.getParentFile());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), size);
		// Only the bounds are decoded; the stored photo must be 400 pixels wide.
		assertEquals(400, size.outWidth);
		// A copy with the same name must exist in the gallery export directory, and the details
		// screen opens with the photo's path.
		assertTrue(new File(GalleryExportHelper.getExportDirectory(activity), photo.getName()).exists());
		Intent details = nextStarted(activity, ImageDetails.class);
		assertEquals(photo.getPath(), details.getStringExtra(ImageDetails.IMAGE_PATH));
	}

	@Test
	public void pickedGalleryPhotoIsCopiedAndOpened() throws Exception {
		File picked = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"));
		// Installs a media store provider that answers for the picked file.
		AppTestSupport.MediaStoreProvider.install(picked);
		ActivityController<MeasuringCamera> controller = Robolectric.buildActivity(MeasuringCamera.class).setup();
		MeasuringCamera activity = controller.get();
		click(activity, R.id.camera_measure_camera);
		chooseInDialog(1);

		Intent pick = nextStarted(activity, Intent.ACTION_PICK);
		// The screen may be built anew while the picker is in front.
		activity = controller.recreate().get();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		idle();

		Intent details = nextStarted(activity, ImageDetails.class);
		File copy = new File(details.getStringExtra(ImageDetails.IMAGE_PATH));
		// The picked image is copied into the captured-photos directory with content, not
		// referenced in place.
		assertEquals(captured, copy.getParentFile());
		assertTrue(copy.length() > 0);
	}

	@Test
	public void editModeRenamesDeletesAndMovesPhotos() throws Exception {
		jpeg(new File(captured, "a.jpg"));
		jpeg(new File(captured, "b.jpg"));
		jpeg(new File(captured, "c.jpg"));
		File site = new File(folders, "Site");
		site.mkdirs();
		MeasuringCamera activity = start();
		GridView grid = grid(activity);
		// Three photos give four grid items, one more than the photo count.
		assertEquals(4, grid.getAdapter().getCount());

		longClickItem(grid, 0);
		// A consumed long press enters edit mode, which shows the folder picker bar.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.folders_slider_folder_picker_bar).getVisibility());

		grid.getChildAt(0).findViewById(R.id.photo_grid_item_inedit_rename_button).performClick();
		idle();
		((EditText) activity.findViewById(R.id.rename_toolbar_edit_name)).setText("kitchen");
		click(activity, R.id.rename_toolbar_button_done);
		assertTrue(new File(captured, "kitchen.jpg").exists());
		assertFalse(new File(captured, "a.jpg").exists());
		// After the rename, the media scanner is given the new path.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(captured, "kitchen.jpg").getPath()));

		grid.getChildAt(0).findViewById(R.id.photo_grid_item_inedit_delete_button).performClick();
		idle();
		// After the rename, tile 0 holds b.jpg; confirming the delete dialog removes that file.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(captured, "b.jpg").exists());

		// A photo checked in an earlier edit mode can be checked again.
		((CheckBox) grid.getChildAt(0).findViewById(R.id.photo_grid_item_inedit_checkbox)).setChecked(true);
		// Leaves edit mode; the long press below enters it again for the move.
		click(activity, R.id.measuring_camera_menu_toggle_back_button);
		longClickItem(grid, 0);
		((CheckBox) grid.getChildAt(0).findViewById(R.id.photo_grid_item_inedit_checkbox)).setChecked(true);
		((CheckBox) grid.getChildAt(1).findViewById(R.id.photo_grid_item_inedit_checkbox)).setChecked(true);
		Gallery slider = (Gallery) activity.findViewById(R.id.folders_slider_gallery);
		// Selecting slider position 0 picks the target folder; Site is the only folder.
		slider.getOnItemSelectedListener().onItemSelected(slider, null, 0, 0);
		click(activity, R.id.folders_slider_move_button);
		// The move finishes outside the click, so the test waits until both files appear in the
		// folder.
		AppTestSupport.await(() -> new File(site, "kitchen.jpg").exists() && new File(site, "c.jpg").exists());
		assertTrue(new File(site, "kitchen.jpg").exists());
		assertTrue(new File(site, "c.jpg").exists());
		assertFalse(new File(captured, "kitchen.jpg").exists());
	}

	@Test
	public void foldersAreCreatedRenamedOpenedAndDeleted() throws Exception {
		MeasuringCamera activity = start();
		click(activity, R.id.measuring_camera_folders_button);
		GridView grid = grid(activity);
		// Position 0 is the new-folder entry, which launches the new-folder screen.
		clickItem(grid, 0);

		Intent newFolder = nextStarted(activity, NewFolder.class);
		NewFolder dialog = Robolectric.buildActivity(NewFolder.class, newFolder).setup().get();
		((EditText) dialog.findViewById(R.id.rename_toolbar_edit_name)).setText("Site");
		dialog.findViewById(R.id.rename_toolbar_button_done).performClick();
		assertTrue(dialog.isFinishing());
		// The new-folder screen's result code and intent are delivered by hand to the main screen.
		shadowOf(activity).receiveResult(newFolder, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
		assertTrue(new File(folders, "Site").isDirectory());
		// The grid now holds the new-folder entry and Site.
		assertEquals(2, grid.getAdapter().getCount());

		longClickItem(grid, 0);
		// In edit mode, tile 0's rename button renames Site.
		grid.getChildAt(0).findViewById(R.id.folder_gridview_item_inedit_rename_button).performClick();
		idle();
		((EditText) activity.findViewById(R.id.rename_toolbar_edit_name)).setText("Garage");
		click(activity, R.id.rename_toolbar_button_done);
		File garage = new File(folders, "Garage");
		assertTrue(garage.isDirectory());
		assertFalse(new File(folders, "Site").exists());

		// A tap on tile 0 opens the folder browser with the folder's path in the folder_path
		// extra.
		clickItem(grid, 0);
		assertEquals(garage.getPath(), nextStarted(activity, FolderBrowser.class).getStringExtra("folder_path"));

		longClickItem(grid, 0);
		grid.getChildAt(0).findViewById(R.id.folder_gridview_item_inedit_delete_button).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes after the confirm click, so the test waits until the directory is
		// gone.
		AppTestSupport.await(() -> !garage.exists());
		assertFalse(garage.exists());
		assertEquals(1, grid.getAdapter().getCount());
	}

	private MeasuringCamera startWithMeasuredPhoto() throws Exception {
		jpeg(new File(captured, "a.jpg"));
		// The json beside a.jpg holds one text note at (10, 20) with the text hello.
		write(new File(captured, "a.json"), "{\"texts\":[{\"x\":10,\"y\":20,\"text\":\"hello\"}]}");
		return start();
	}

	/**
	 * The way is the export dialog item: 0 is email and 1 is gallery.
	 */
	private static void exportFirstPhoto(MeasuringCamera activity, int way) {
		click(activity, R.id.camera_measure_export);
		chooseInDialog(way);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		// An info tip opens first and must be dismissed before photos can be chosen.
		assertEquals(activity.getString(R.string.tooltip_export_info), shadowOf(tip).getMessage());
		tip.dismiss();
		((CheckBox) grid(activity).getChildAt(0).findViewById(R.id.photo_grid_item_checkbox)).setChecked(true);
		// Binding the chosen photo to a fresh tile keeps it chosen once.
		grid(activity).getAdapter().getView(0, null, grid(activity));
		click(activity, R.id.export_toolbar_export_button);
	}

	@Test
	public void emailExportSendsMeasuredImageAndTextNotes() throws Exception {
		MeasuringCamera activity = startWithMeasuredPhoto();
		exportFirstPhoto(activity, 0);

		// Email export starts a chooser that wraps a send-multiple intent.
		Intent chooser = nextStarted(activity, Intent.ACTION_CHOOSER);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Two streams: the rendered image a_toolbox.jpg first, then a text file holding the note.
		assertEquals(2, streams.size());
		assertEquals(new File(captured, "a_toolbox.jpg"), new File(streams.get(0).getPath()));
		assertEquals("hello", read(new File(streams.get(1).getPath())));
	}

	@Test
	public void emailExportAttachesRecordingOfTheOwnRecorder() throws Exception {
		File recording = new File(captured, "rec.3gp");
		write(recording, "sound");
		jpeg(new File(captured, "a.jpg"));
		write(new File(captured, "a.json"), "{\"texts\":[{\"x\":10,\"y\":20,\"text\":\"hello\"}],"
				+ "\"audios\":[{\"x\":30,\"y\":40,\"uri\":\"" + recording.getPath() + "\"},"
				+ "{\"x\":50,\"y\":40,\"uri\":\"content://media/external/audio/media/5\"}]}");
		// The media store gives no cursor for the second recording, which is left out.
		AppTestSupport.MediaStoreProvider.install(null);
		MeasuringCamera activity = start();
		exportFirstPhoto(activity, 0);

		Intent send = nextStarted(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The local recording sits between the image and the text, as a file URI; the content URI
		// recording is left out.
		assertEquals(3, streams.size());
		assertEquals(new File(captured, "a_toolbox.jpg"), new File(streams.get(0).getPath()));
		assertEquals(Uri.fromFile(recording), streams.get(1));
		assertEquals("hello", read(new File(streams.get(2).getPath())));
	}

	@Test
	public void galleryExportCopiesMeasuredImageAndConfirms() throws Exception {
		MeasuringCamera activity = startWithMeasuredPhoto();
		exportFirstPhoto(activity, 1);
		// Runs the work posted by the export before checking the files and the confirm dialog.
		idle();

		File exportDir = GalleryExportHelper.getExportDirectory(activity);
		assertTrue(new File(exportDir, "a_toolbox.jpg").exists());
		// The note is written beside the image as a_01.txt.
		assertTrue(new File(exportDir, "a_01.txt").exists());
		assertEquals(activity.getString(R.string.alert_export_to_gallery),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void printModeHandsTheMeasuredImageToPrinting() throws Exception {
		MeasuringCamera activity = startWithMeasuredPhoto();
		click(activity, R.id.camera_measure_export);
		// Item 2 of the export dialog is print mode, where tapping a photo goes straight to
		// printing.
		chooseInDialog(2);
		clickItem(grid(activity), 1);
		// Tile 1 is not a photo, so tapping it starts no print screen.
		assertNull(nextStarted(activity, PrintDialogActivity.class));
		clickItem(grid(activity), 0);

		Intent print = nextStarted(activity, PrintDialogActivity.class);
		assertEquals(Uri.fromFile(new File(captured, "a_toolbox.jpg")), print.getData());
		// The print intent carries the rendered image as data and "/a.jpg" as its title.
		assertEquals("/a.jpg", print.getStringExtra("title"));
		PrintDialogActivity printing = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
		// The print screen built from that intent does not finish during setup.
		assertFalse(printing.isFinishing());
	}

	@Test
	public void gridThumbnailShowsTheMeasurementsSavedInTheJson() throws Exception {
		jpeg(new File(captured, "a.jpg"));
		// One line from (50, 150) to (350, 150) in a given color; starting the screen renders
		// a_toolbox.jpg from it.
		write(new File(captured, "a.json"), "{\"lines\":[{\"points\":[{\"x\":50,\"y\":150},{\"x\":350,\"y\":150}],"
				+ "\"value\":\"\",\"unit\":\"\",\"arrow\":\"BOTH\",\"color\":-16764232}]}");
		MeasuringCamera activity = start();

		Bitmap measured = BitmapFactory.decodeFile(new File(captured, "a_toolbox.jpg").getPath());
		// (200, 150) lies on the line; (200, 50) lies 100 pixels above it.
		int onLine = measured.getPixel(200, 150);
		int beside = measured.getPixel(200, 50);
		// The pixel on the line must be clearly bluer than red, while the pixel beside it must be
		// bright with red and blue within 20.
		assertTrue(Color.blue(onLine) > Color.red(onLine) + 60);
		assertTrue(Color.red(beside) > 180 && Math.abs(Color.red(beside) - Color.blue(beside)) < 20);
		assertNotNull(((ImageView) grid(activity).getChildAt(0).findViewById(R.id.photo_grid_item_image)).getDrawable());
	}

	@Test
	public void screensReportToAnalytics() {
		// Both analytics collectors keep a list of recorded events; it is cleared so only this
		// cycle's events count.
		WebtrendsDataCollector.getInstance().events.clear();
		EasyTracker.getInstance().events.clear();
		Robolectric.buildActivity(MeasuringCamera.class).setup().pause().stop();

		// One create, pause and stop cycle must log start, view and end in that order, with the
		// view named by the class path.
		assertEquals("[start:MeasuringCamera, view:de/veldalin/bosch/measuringcamera/activity/impl/MeasuringCamera, end:MeasuringCamera]",
				WebtrendsDataCollector.getInstance().events.toString());
		assertEquals("[start:MeasuringCamera, stop:MeasuringCamera]", EasyTracker.getInstance().events.toString());
	}
}
