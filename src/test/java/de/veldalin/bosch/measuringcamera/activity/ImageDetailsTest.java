/*
 * Exercises the image details editor under Robolectric, with a 400 x 300 JPEG written to the
 * captured-images folder before each test. Helpers open the screen, pick tools from their menus,
 * send one-finger touch sequences and map image points to screen points. Tests then check the
 * Measure model, the files on disk and the views that are shown. The tests cover drawing,
 * confirming and undoing lines and angles, editing and moving a selected line, renaming and moving
 * the photo, text, audio and video notes, the EXIF info panel, and first-use tips.
 */
package de.veldalin.bosch.measuringcamera.activity;

import static de.veldalin.bosch.measuringcamera.AppTestSupport.idle;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.jpeg;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.nextStarted;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.veldalin.bosch.measuringcamera.AppTestSupport;
import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.ImageDetails;
import de.veldalin.bosch.measuringcamera.activity.impl.ImageDetailsFolderPicker;
import de.veldalin.bosch.measuringcamera.dto.Arc;
import de.veldalin.bosch.measuringcamera.dto.Line;
import de.veldalin.bosch.measuringcamera.dto.Measure;
import de.veldalin.bosch.measuringcamera.dto.Point;
import de.veldalin.bosch.measuringcamera.helper.AudioRecorder;
import de.veldalin.bosch.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.measuringcamera.view.AnimatedLinearLayout;
import de.veldalin.bosch.measuringcamera.view.MeasureImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDetailsTest {
	/**
	 * The folder for photos taken from the main screen. Renames and moves are checked against it.
	 */
	private File captured;
	private File photo;
	private ActivityController<ImageDetails> controller;
	private ImageDetails activity;
	private MeasureImageView view;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.runTasksInPlace();
		captured = new File(BoschToolboxUtil.getCapturedImagesDirectory(RuntimeEnvironment.getApplication()));
		// Each test starts from a new a.jpg, which is why the title field reads "a".
		photo = jpeg(new File(captured, "a.jpg"));
	}

	/**
	 * Each call builds and sets up a new activity on the photo and replaces controller, activity
	 * and view, so a test that reopens sees a fresh instance that loads the saved drawing.
	 */
	private void open() {
		controller = Robolectric.buildActivity(ImageDetails.class,
				new Intent().putExtra(ImageDetails.IMAGE_PATH, photo.getPath())).setup();
		activity = controller.get();
		view = (MeasureImageView) activity.findViewById(R.id.image_details_measureview);
		// With tasks run in place, this idle lets the image and drawing finish loading before the
		// test reads the view.
		idle();
	}

	/**
	 * The Measure is read from the view each time, because a reopened screen holds a different
	 * Measure.
	 */
	private Measure measure() {
		return view.getMeasure();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling after each click lets posted work, menus and dialogs settle before the next step.
		idle();
	}

	/** Picks a tool from its menu; a first-use tip that shows is tapped away. */
	private void useTool(int menuButton, int tool) {
		click(menuButton);
		click(tool);
		View tip = activity.findViewById(R.id.tooltip_textview);
		// findViewById returns null when no tip is shown, as on later uses of a tool.
		if (tip != null) {
			((View) tip.getParent()).performClick();
			idle();
		}
	}

	/** One finger: down at the first point, through the others, up at the last. */
	private void touch(float... xy) {
		// All events share one down time, and each later event is stamped 10 ms per coordinate
		// index. Four points give moves at t+20, t+40 and t+60 and the up at t+80.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		// The up repeats the last point, so a single point gives a plain tap with no moves.
		int last = xy.length - 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		idle();
		// Advancing the clock one second lets delayed callbacks posted by the gesture run before
		// the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Maps image coordinates through the view's current image matrix, so a test can tap a point it
	 * knows only in image space.
	 */
	private float[] onScreen(Point p) {
		float[] pt = {p.getX(), p.getY()};
		view.getImageMatrix().mapPoints(pt);
		return pt;
	}

	/** Whether a shown view, such as an action bar item, carries the text. */
	private static boolean shown(View v, String text) {
		// isShown also checks ancestors, so text inside a hidden parent does not count.
		if (!v.isShown()) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shown(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean visible(int id) {
		// The id must name an AnimatedLinearLayout, and visible means VISIBLE, not merely not
		// GONE.
		return ((AnimatedLinearLayout) activity.findViewById(id)).isVisible();
	}

	@Test
	public void dragDrawsLineThatIsConfirmedSavedAndLoadedAgain() throws Exception {
		open();
		click(R.id.image_details_button_metrics);
		assertTrue(visible(R.id.image_details_menu_drawing));
		// Opening the pins menu closes the drawing menu.
		click(R.id.image_details_button_pins);
		assertTrue(visible(R.id.image_details_menu_pins));
		assertFalse(visible(R.id.image_details_menu_drawing));

		useTool(R.id.image_details_button_metrics, R.id.image_details_button_double);
		touch(100, 150, 140, 150, 180, 150, 220, 150);
		assertEquals(1, measure().getLines().size());
		Line line = measure().getLines().get(0);
		assertEquals(Line.Arrow.BOTH, line.getArrow());
		assertEquals(150f, line.getLength(), 2f);
		// While the new line is unconfirmed, the action bar offers confirm and hides info.
		assertTrue(shown(activity.getWindow().getDecorView(), activity.getString(R.string.confirm)));
		assertFalse(shown(activity.getWindow().getDecorView(), activity.getString(R.string.info)));

		// After confirming, back keeps the line, unlike the unconfirmed case in the next test.
		shadowOf(activity).clickMenuItem(R.id.menu_image_details_confirm);
		idle();
		activity.onBackPressed();
		assertEquals(1, measure().getLines().size());
		// Pausing saves the drawing, so the second open loads the same line with the same length.
		controller.pause();
		open();
		assertEquals(1, measure().getLines().size());
		assertEquals(150f, measure().getLines().get(0).getLength(), 2f);
	}

	@Test
	public void backUndoesAnUnconfirmedSingleArrowLine() {
		open();
		useTool(R.id.image_details_button_metrics, R.id.image_details_button_single);
		touch(100, 150, 160, 150, 220, 150);
		assertEquals(Line.Arrow.LAST, measure().getLines().get(0).getArrow());

		// Back on an unconfirmed line removes it and leaves the screen open.
		activity.onBackPressed();
		assertEquals(0, measure().getLines().size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void oneDragWithATurnDrawsAnAngle() {
		open();
		useTool(R.id.image_details_button_metrics, R.id.image_details_button_arc);
		// The drag runs up from y 200 to 110, turns near (100, 100) and runs right to x 220, so
		// its two legs are at right angles and the label reads 90 degrees.
		touch(100, 200, 100, 190, 100, 170, 100, 150, 100, 130, 100, 110,
				120, 100, 140, 100, 160, 100, 180, 100, 200, 100, 220, 100);

		assertEquals(1, measure().getArcs().size());
		Arc arc = measure().getArcs().get(0);
		assertEquals("90 \u00B0", arc.getText());
	}

	@Test
	public void aLeftwardDragThatBendsSlightlyIsNoTurn() {
		open();
		useTool(R.id.image_details_button_metrics, R.id.image_details_button_arc);
		// The path runs left from x 300 to 180 while y dips by about 3 and returns, which is not
		// treated as a turn, so the arc's middle point is expected at screen x 180, where the drag
		// ends.
		touch(300, 105, 290, 104, 280, 103, 270, 102, 260, 101, 250, 100, 240, 99, 230, 99, 220, 100, 210, 101,
				200, 102, 190, 103, 180, 104);

		float[] middle = onScreen(measure().getArcs().get(0).getMiddlePoint());
		assertEquals(180f, middle[0], 2f);
	}

	@Test
	public void selectedLineTakesValueUnitColourMovesAndIsDeleted() {
		open();
		useTool(R.id.image_details_button_metrics, R.id.image_details_button_double);
		touch(100, 150, 160, 150, 220, 150);
		shadowOf(activity).clickMenuItem(R.id.menu_image_details_confirm);
		idle();
		Line line = measure().getLines().get(0);

		// A tap on the middle of the confirmed line selects it and shows the edit menu.
		touch(160, 150);
		assertTrue(visible(R.id.image_details_menu_edit));
		click(R.id.image_details_button_line_value);
		((EditText) activity.findViewById(R.id.image_details_edit_value)).setText("120");
		click(R.id.image_details_button_edit_value_done);
		click(R.id.image_details_button_line_unit);
		((LinearLayout) activity.findViewById(R.id.image_details_menu_units_inflate_container)).getChildAt(2).performClick();
		click(R.id.image_details_button_line_color);
		((LinearLayout) activity.findViewById(R.id.image_details_menu_colors_inflate_container)).getChildAt(1).performClick();
		assertEquals("120 cm", line.getText());
		assertEquals(Color.parseColor("#E53935"), line.getColor());

		float startY = line.getStartPoint().getY();
		// The drag moves 50 screen pixels down, from y 150 to 200. mapRadius(1f) is the screen
		// length of one image unit, so dividing by it gives image units, for example 25 at scale
		// 2.
		touch(160, 150, 160, 170, 160, 190, 160, 200);
		assertEquals(startY + 50 / view.getImageMatrix().mapRadius(1f), line.getStartPoint().getY(), 2f);

		// The delete button's position depends on the current matrix, so it is mapped to the
		// screen before it is tapped.
		float[] delete = onScreen(line.getDeleteButtonPoint1(view.getImageMatrix()));
		touch(delete[0], delete[1]);
		assertEquals(0, measure().getLines().size());
	}

	@Test
	public void titleRenameRenamesPhotoAndDrawing() throws Exception {
		open();
		click(R.id.image_details_button_title);
		EditText title = (EditText) activity.findViewById(R.id.image_details_edit_title);
		assertEquals("a", title.getText().toString());
		title.setText("kitchen");
		click(R.id.image_details_button_edit_title_done);
		// The files are checked after pause, by which point the renamed photo and drawing must
		// both be on disk.
		controller.pause();

		assertTrue(new File(captured, "kitchen.jpg").exists());
		assertTrue(new File(captured, "kitchen.json").exists());
		assertFalse(photo.exists());
	}

	@Test
	public void textNoteKeepsItsTextAndIsDeleted() {
		open();
		useTool(R.id.image_details_button_pins, R.id.image_details_button_pin_text);
		// A tap with the text tool places one pin at that spot and opens its editor.
		touch(160, 150);
		assertEquals(1, measure().getTextPins().size());
		((EditText) activity.findViewById(R.id.image_details_note_text_edit)).setText("3 m to the door");
		click(R.id.image_details_note_text_close);
		assertEquals("3 m to the door", measure().getTextPins().get(0).getText());

		// A tap on the same spot opens that pin again with its saved text.
		touch(160, 150);
		assertEquals("3 m to the door",
				((EditText) activity.findViewById(R.id.image_details_note_text_edit)).getText().toString());
		click(R.id.image_details_note_text_delete);
		assertEquals(0, measure().getTextPins().size());
	}

	@Test
	public void audioNoteIsRecordedThenPlayedBack() {
		open();
		useTool(R.id.image_details_button_pins, R.id.image_details_button_pin_audio);
		touch(160, 150);
		// Placing an audio pin starts the recorder screen, whose intent is run here as a separate
		// activity.
		Intent record = nextStarted(activity, AudioRecorder.class);

		ActivityController<AudioRecorder> recording = Robolectric.buildActivity(AudioRecorder.class, record).setup();
		AudioRecorder recorder = recording.get();
		// A recording stopped by a pause leaves the screen ready to record again.
		recorder.findViewById(R.id.image_details_note_audio).performClick();
		recording.pause().resume();
		recorder.findViewById(R.id.image_details_note_audio).performClick();
		// After the resume, the first click starts recording and the second stops it and finishes
		// with the file path as the result.
		recorder.findViewById(R.id.image_details_note_audio).performClick();
		assertTrue(recorder.isFinishing());
		Intent result = shadowOf(recorder).getResultIntent();
		String path = result.getStringExtra("filepath");
		assertTrue(path.endsWith("_recording.3gp"));

		// The player shadow must know the file, and a length of 3000 ms makes the counter read
		// 00:03.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Players are collected as they are created, so the one in use after the pause can be
		// inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Handing the recorder's result back adds the audio pin with that path.
		shadowOf(activity).receiveResult(record, Activity.RESULT_OK, result);
		idle();
		assertEquals(path, measure().getAudioPins().get(0).getUri());
		assertEquals("00:00 / 00:03",
				((TextView) activity.findViewById(R.id.image_details_note_audio_counter)).getText().toString());
		click(R.id.image_details_note_audio);
		// One second of clock time moves the counter to 00:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:01 / 00:03",
				((TextView) activity.findViewById(R.id.image_details_note_audio_counter)).getText().toString());

		// Playback stopped by a pause starts again after it; a released player would refuse, as on a device.
		controller.pause().resume();
		ShadowMediaPlayer player = players.get(players.size() - 1);
		// ASSERT makes any call on the player in a wrong state fail the test, so the STARTED check
		// also proves no such call was made.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		click(R.id.image_details_note_audio);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// A note the system builds anew has no pin to play and closes.
		activity = controller.recreate().get();
		idle();
		assertNull(activity.findViewById(R.id.image_details_note_audio_counter));
	}

	@Test
	public void videoNoteOpensThePickedVideoAndIsDeleted() {
		open();
		useTool(R.id.image_details_button_pins, R.id.image_details_button_pin_video);
		touch(160, 150);
		Intent pick = nextStarted(activity, Intent.ACTION_PICK);
		assertEquals("video/*", pick.getType());
		Uri video = Uri.parse("content://media/external/video/media/3");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		idle();

		click(R.id.image_details_note_video);
		// Opening the note views the picked Uri itself.
		assertEquals(video, nextStarted(activity, Intent.ACTION_VIEW).getData());
		click(R.id.image_details_note_video_delete);
		assertEquals(0, measure().getVideoPins().size());
	}

	/** Writes the position into the photo's EXIF, opens it and shows its info. */
	private void openInfo(String lat, String latRef, String lng, String lngRef) throws Exception {
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:01 10:00:00");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
		// saveAttributes rewrites the JPEG, so the screen opened next reads the new tags.
		exif.saveAttributes();
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_image_details_info);
		idle();
	}

	private String infoText(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void infoShowsRecordingDateAndPosition() throws Exception {
		// Each value is degrees, minutes and seconds as rationals: 48 + 8/60 + 30/3600 gives
		// 48.141666, and 11 + 30/60 gives 11.5.
		openInfo("48/1,8/1,3000/100", "N", "11/1,30/1,0/1", "E");

		assertEquals("a", infoText(R.id.image_info_name));
		// The recorded time is shown exactly as the EXIF string, without reformatting.
		assertEquals("2026:12:01 10:00:00", infoText(R.id.image_info_recorded));
		assertEquals("48.141666, 11.5", infoText(R.id.image_info_gps));

		// The system builds the screen anew, with the info still shown.
		activity = controller.recreate().get();
		idle();
		assertEquals("a", infoText(R.id.image_info_name));
	}

	@Test
	public void infoGivesSouthAndWestAsNegativeAndSaysWhenThereIsNoPosition() throws Exception {
		openInfo("33/1,52/1,0/1", "S", "151/1,12/1,0/1", "W");
		// South and west make the values negative: 33 + 52/60 gives -33.866665, and 151 + 12/60
		// gives -151.2.
		assertEquals("-33.866665, -151.2", infoText(R.id.image_info_gps));

		// With the longitude missing, the panel shows the no-location text even though a latitude
		// is present.
		openInfo("33/1,52/1,0/1", "S", null, null);
		assertEquals(activity.getString(R.string.no_location_info), infoText(R.id.image_info_gps));
	}

	@Test
	public void photoMovesToTheFolderPickedFromTheEditor() throws Exception {
		File site = new File(BoschToolboxUtil.getExternalStorageDir(RuntimeEnvironment.getApplication(), "Folders"), "Site");
		// Site is created before the screen opens so the picker can list it, and grid position 0
		// is taken to be Site.
		site.mkdirs();
		// A drawing file next to the photo lets the test check that it moves along with it.
		write(new File(captured, "a.json"), "{}");
		open();
		click(R.id.image_details_button_folder);
		Intent pickFolder = nextStarted(activity, ImageDetailsFolderPicker.class);

		ImageDetailsFolderPicker picker = Robolectric.buildActivity(ImageDetailsFolderPicker.class, pickFolder).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.image_details_folder_picker_gridview);
		idle();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The picker's result code and intent are passed back by hand, because the two screens are
		// built separately here.
		shadowOf(activity).receiveResult(pickFolder, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		assertTrue(new File(site, "a.jpg").exists());
		assertTrue(new File(site, "a.json").exists());
		assertFalse(photo.exists());
		controller.pause();
		// The old drawing file is checked after pause, when the screen saves.
		assertFalse(new File(captured, "a.json").exists());
	}

	@Test
	public void firstUseOfAToolShowsItsTipOnlyOnceUnlessTipsAreOn() {
		open();
		click(R.id.image_details_button_metrics);
		click(R.id.image_details_button_single);
		assertEquals(activity.getString(R.string.line_notes_tooltip),
				((TextView) activity.findViewById(R.id.tooltip_textview)).getText().toString());
		// With no tap, eight seconds of clock time close the tip on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertNull(activity.findViewById(R.id.tooltip_textview));

		click(R.id.image_details_button_metrics);
		click(R.id.image_details_button_single);
		// On the second use the tip stays away, because it has been shown once.
		assertNull(activity.findViewById(R.id.tooltip_textview));

		// Setting NOTEPAD_TIPS brings the tip back on the next use.
		PreferenceConnector.writeBoolean(activity, "NOTEPAD_TIPS", true);
		click(R.id.image_details_button_metrics);
		click(R.id.image_details_button_single);
		assertEquals(activity.getString(R.string.line_notes_tooltip),
				((TextView) activity.findViewById(R.id.tooltip_textview)).getText().toString());

		// A tip closed with back leaves no timeout behind.
		activity.onBackPressed();
		idle();
		assertNull(activity.findViewById(R.id.tooltip_textview));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// Back closed only the tip: after the old timeout would have run, the screen is still
		// open.
		assertFalse(activity.isFinishing());
	}
}
