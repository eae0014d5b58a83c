package de.veldalin.bosch.measuringcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import de.veldalin.bosch.measuringcamera.R;

import java.io.File;

/**
 * The app's folders on external storage and the decoding of grid thumbnails.
 */
public class BoschToolboxUtil {
	/**
	 * The app's folder on external storage; AudioRecorder writes its notes under it too.
	 */
	private static final String APP_FOLDER = "Bosch Toolbox";
	/**
	 * Smallest side, in pixels, a grid thumbnail keeps after reduction.
	 */
	private static final int GRID_IMAGE_SIZE = 200;

	/**
	 * The app's folder plus the sub-path, without a trailing separator.
	 */
	public static String getExternalStorageDir(Context context, String subPath) {
		// Only builds the path; nothing is created on disk.
		return new File(Environment.getExternalStorageDirectory(), APP_FOLDER + File.separator + subPath).getPath();
	}

	/**
	 * The folder that photos taken from the main screen are written to.
	 */
	public static String getCapturedImagesDirectory(Context context) {
		return getExternalStorageDir(context, context.getString(R.string.captured_images));
	}

	/**
	 * Decodes the file at the largest power-of-two reduction that keeps both sides at least
	 * GRID_IMAGE_SIZE; null when the file is missing or not an image.
	 */
	public static Bitmap decodeFile(File f) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// First pass reads only the size, without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);

		// Example: a 4000×3000 file halves to 2000×1500, 1000×750 and 500×375. 250×187 would fall
		// under 200, so sampleSize ends at 8. A file with no usable size keeps 1.
		int sampleSize = 1;
		while (bounds.outWidth / (sampleSize * 2) >= GRID_IMAGE_SIZE
				&& bounds.outHeight / (sampleSize * 2) >= GRID_IMAGE_SIZE) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}
}
