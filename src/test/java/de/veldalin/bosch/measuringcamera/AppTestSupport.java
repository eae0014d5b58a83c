package de.veldalin.bosch.measuringcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the tests share: photos made on the spot, the device's media store as a small provider, and
 * waiting for the app's background work.
 */
public final class AppTestSupport {
	/**
	 * One flat colour for every generated photo.
	 */
	public static final int PHOTO_COLOR = Color.rgb(200, 200, 200);

	private AppTestSupport() {
	}

	/** Runs the app's AsyncTasks in place, so their results arrive with the next idle. */
	public static void runTasksInPlace() {
		// Runnable::run executes each task on the calling thread instead of a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static File jpeg(File file) throws IOException {
		file.getParentFile().mkdirs();
		// 400×300 keeps the grid decoder at full size: halving gives 200×150, and 150 is under
		// GRID_IMAGE_SIZE.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(PHOTO_COLOR);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		// Overwrites any existing file.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Waits for work on the app's own threads (moves, deletes) to show, up to five seconds. */
	public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 50 ms make the five seconds. On timeout it returns quietly, so the
		// caller's own assertion reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** The next activity started by the given one with that class, skipping others. */
	public static Intent nextStarted(Activity activity, Class<?> target) {
		Intent intent;
		// Each call uses up the intents it reads. Skipped intents are gone for later calls.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// Implicit intents have no component and are skipped.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** The next activity started by the given one for that action, skipping others. */
	public static Intent nextStarted(Activity activity, String action) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// The action is compared this way round, so intents without an action don't throw.
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** The device's media store, answering for one picked file, as the gallery app would; with none, it gives no cursor. */
	public static class MediaStoreProvider extends ContentProvider {
		public static File picked;

		public static void install(File file) {
			picked = file;
			Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// With no picked file the resolver's query also returns null.
			if (picked == null) {
				return null;
			}
			// Only the requested columns. Ones other than DATA and DISPLAY_NAME stay null in the
			// row.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (MediaStore.MediaColumns.DATA.equals(projection[i])) {
					row[i] = picked.getPath();
				} else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[i])) {
					row[i] = picked.getName();
				}
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
