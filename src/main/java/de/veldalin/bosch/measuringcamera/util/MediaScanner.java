package de.veldalin.bosch.measuringcamera.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Asks the media scanner to scan one file; subclasses get its content Uri in onScanCompleted.
 */
public class MediaScanner implements MediaScannerConnection.OnScanCompletedListener {

	public MediaScanner(Context context, File file) {
		// The scanner calls back onScanCompleted later, off the calling thread.
		MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, this);
	}

	/**
	 * Does nothing here. The uri is null when the scan failed.
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
	}
}
