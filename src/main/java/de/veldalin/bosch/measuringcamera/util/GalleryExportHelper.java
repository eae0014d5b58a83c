package de.veldalin.bosch.measuringcamera.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

/**
 * The public pictures folder that photos and measured images are copied to for the gallery.
 */
public class GalleryExportHelper {
	private static final String EXPORT_FOLDER = "Measuring Camera";

	/**
	 * Creates the folder when it is missing, so callers can copy into it at once.
	 */
	public static File getExportDirectory(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EXPORT_FOLDER);
		// mkdirs also returns false when the folder already exists, so its result is ignored.
		dir.mkdirs();
		return dir;
	}

	public static void scanFile(Context context, File file) {
		// Null MIME types let the scanner go by file extension. No completion callback is wanted.
		MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
	}
}
