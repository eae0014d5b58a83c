/*
 * Prepares a timestamped target file for a new photo and fills it from a camera capture found in
 * the media store or from an image picked in the gallery. The constructor first snapshots the
 * display names of all media-store images and then fixes the target path, so it must run before
 * the capture. captureImage finds the first image absent from that snapshot, copies it over the
 * target and deletes its media-store row. getImageFromGallery copies a picked image to the same
 * path.
 */
package de.veldalin.bosch.measuringcamera.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class ImageCaptureHelper {
    private Activity mActivity;

    private Context mContext;
    /**
     * Display names present before the capture. Rows matching any of them, ignoring case, are
     * treated as old.
     */
    private ArrayList<String> galleryList = new ArrayList<String>();
    private String sFilePath = "";
    private File currentFile = null;
    /**
     * File URI of the target, or whatever setImageUri last supplied.
     */
    private Uri currentUri = null;

    public ImageCaptureHelper(Context context, Activity activity, String path, boolean bGalleryFolder) {
        mActivity = activity;
        mContext = context;

        // Both steps happen only in this constructor, so each capture needs a new helper for a
        // fresh snapshot and timestamp.
        fillPhotoList();
        setsFilePath(getTempFileString(path));
    }


    public Uri getCurrentUri() {
        return currentUri;
    }

    public String captureImage() {
        // The loop reads these by index: 0 size, 1 display name, 2 file path, 3 row id.
        String[] projection = new String[]{Media.SIZE, Media.DISPLAY_NAME, Media.DATA, Media._ID};
        Cursor c = null;
        String sNewPath = null;
        try {
            Uri mediaUri = Media.EXTERNAL_CONTENT_URI;
            if (mediaUri != null && currentFile != null) {
                // File.length is 0 for an empty or missing target. The query is then skipped and
                // null is returned.
                if (mediaUri != null && currentFile.length() > 0) {
                    // managedQuery leaves the cursor to the activity, so it is not closed here.
                    c = mActivity.managedQuery(mediaUri, projection, null, null, null);

                }
                // look for the first gallery image that was not known before the capture,
                // copy it into the target file and remove it from the media store
                if (c != null && c.moveToFirst()) {
                    do {
                        if (currentFile != null) {
                            boolean bFound = false;
                            for (String sGallery : galleryList) {
                                if (sGallery.equalsIgnoreCase(c.getString(1))) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound) {
                                File file = new File(c.getString(2));
                                {
                                    // The copy runs only if the source exists, is larger than the
                                    // target, and the target can be deleted. For example, a
                                    // 2,000,000-byte image replaces a 150,000-byte target, while a
                                    // smaller one is left alone.
                                    if (file.exists() && currentFile.length() < c.getLong(0) && currentFile.delete()) {
                                        try {
                                            currentFile.createNewFile();

                                            FileChannel source = null;
                                            FileChannel destination = null;
                                            try {

                                                source = new FileInputStream(file).getChannel();
                                                destination = new FileOutputStream(currentFile).getChannel();
                                                // A single transferFrom call copies from position 0
                                                // up to the source size.
                                                destination.transferFrom(source, 0, source.size());
                                                sNewPath = currentFile.getPath();

                                            } finally {
                                                if (source != null) {
                                                    source.close();
                                                }
                                                if (destination != null) {
                                                    destination.close();
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // The gallery entry stays, as the copy may be incomplete.
                                            return null;
                                        }
                                    }
                                }
                                ContentResolver cr = mContext.getContentResolver();
                                // The media store entry is removed unless the copy failed; when the
                                // copy was skipped the returned path is null.
                                cr.delete(Media.EXTERNAL_CONTENT_URI, "_id=" + c.getString(3), null);
                                // Only the first unknown row is handled; the method returns before
                                // looking at later rows.
                                return sNewPath;

                            }
                        }

                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            // Any exception, including a failing delete after a finished copy, makes the result
            // null.
            sNewPath = null;
        }
        return sNewPath;
    }

    private void setsFilePath(String sValue) {
        sFilePath = sValue;
        currentFile = null;
        currentUri = null;
        // An empty path leaves the target file and URI null, which makes captureImage return null.
        if (!sFilePath.equalsIgnoreCase("")) {
            currentFile = new File(sFilePath);
            currentUri = Uri.fromFile(currentFile);
        }
    }

    private void fillPhotoList() {
        galleryList.clear();
        String[] projection = new String[]{Media.DISPLAY_NAME};
        Cursor c = null;
        Uri mediaUri = Media.EXTERNAL_CONTENT_URI;
        if (mediaUri != null) {
            c = mActivity.managedQuery(mediaUri, projection, null, null, null);

        }
        if (c != null && c.moveToFirst()) {
            do {
                galleryList.add(c.getString(0));
            } while (c.moveToNext());
        }
    }

    private String getTempFileString(String file_path) {
        File path = new File(file_path);
        if (!path.exists()) {

            // mkdir creates only the last directory level, and its result is ignored.
            path.mkdir();
        }

        // hh is the 12-hour clock with no AM/PM marker, so two captures exactly twelve hours apart
        // on the same day get the same name.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.ENGLISH);
        String format = s.format(new Date(System.currentTimeMillis()));
        File image = new File(path, format + ".jpg");
        return image.getPath();
    }


    public String getImageFromGallery(Intent imageReturnedIntent) {
        String fillPath = null;
        String[] filePathColumn = {Media.DISPLAY_NAME, Media.DATA};

        // Column 1 of this projection is DATA, the picked image's file path.
        Cursor c = mContext.getContentResolver().query(imageReturnedIntent.getData(), filePathColumn, null, null, null);

        if (c != null && c.moveToFirst()) {
            String selectedImagePath = c.getString(1);
            fillPath = sFilePath;
            try {
                // The picked file overwrites the target at sFilePath, and an IOException turns the
                // result into null. With no cursor row, nothing is copied and null is returned.
                FileUtils.copyFile(new File(selectedImagePath), new File(fillPath));
            } catch (IOException e) {
                fillPath = null;
            }
        }
        if (c != null) {
            c.close();
        }

        return fillPath;
    }

    public void setImageUri(Uri uri) {
        // Only the URI changes; currentFile and sFilePath still name the timestamped target.
        currentUri = uri;
    }

}
