package de.veldalin.bosch.measuringcamera.util;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoHelper {

	/**
	 * Copies everything and closes both streams, also when the copy fails.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Reads until the end of the input.
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * A failed copy is only logged; the caller goes on with the next file.
	 */
	public static void copyUriToFile(Context context, Uri uri, File file) {
		try {
			copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
		} catch (IOException e) {
			// FileNotFoundException is an IOException. A missing source or an unwritable target
			// therefore also only logs.
			e.printStackTrace();
		}
	}
}
