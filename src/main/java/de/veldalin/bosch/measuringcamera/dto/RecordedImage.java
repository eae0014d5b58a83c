/*
 * Wraps a captured JPEG bitmap with its file path. The constructor turns the bitmap upright from
 * the file's EXIF orientation and derives the path of the measured copy. getName and getCleanName
 * derive a display name from the path.
 */
package de.veldalin.bosch.measuringcamera.dto;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class RecordedImage {
	Bitmap mBitmap;
	String mName;
	String mPath;
	String mMeasuredPath;
	boolean isDimmed;

	public RecordedImage(Bitmap bitmap, String path) {
		mBitmap = bitmap;
		mPath = path;
		// Replaces every ".jpg" in the path, e.g. /a/b/img.jpg gives /a/b/img_toolbox.jpg; path
		// must be non-null.
		mMeasuredPath = path.replace(".jpg", "_toolbox.jpg");

		if (mBitmap != null) {
			try {
				ExifInterface exif = new ExifInterface(path);

				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);

				// A missing tag reads as UNDEFINED and also takes this branch; orientations other
				// than the three rotations fall to default and get no rotation.
				if (orientation != ExifInterface.ORIENTATION_NORMAL) {
					Matrix matrix = new Matrix();
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
						break;

					default:
						break;
					}

					// A 90 or 270 rotation swaps the size, e.g. 4000x3000 becomes 3000x4000; if
					// reading the EXIF throws IOException, the bitmap stays as given.
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
							mBitmap.getWidth(), mBitmap.getHeight(), matrix,
							true);
				}
			} catch (IOException ex) {
			}
		}
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getMeasuredPath() {
		return mMeasuredPath;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public String getName() 
	{
		String name;
		// With path /a/b/img.jpg the directory is /a/b, so the name keeps its leading slash:
		// /img.jpg. Only a path without any slash uses the name from setName.
		if(mPath.contains("/")) {
			int lastCharInDirPath = mPath.lastIndexOf("/");
			String directory = mPath.substring(0, lastCharInDirPath);
			name = mPath.replace(directory, "");
		} else {
			name = mName;
		}
		return name;
	}

	public String getCleanName() {
		return getName().replace(".jpg", "");
	}

	public boolean isDimmed() {
		return isDimmed;
	}

	public void setDimmed(boolean isDimmed) {
		this.isDimmed = isDimmed;
	}
}
