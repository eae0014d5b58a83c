/*
 * Loads a recorded photo on a background thread and regenerates its annotated copy from
 * measurement JSON when needed. From an image path it derives a _toolbox.jpg copy and a .json file
 * beside it. The copy is rebuilt when it is missing or the JSON was just written. The copy is then
 * decoded and handed to the listener on the UI thread as a RecordedImage that carries the original
 * path.
 */
package de.veldalin.bosch.measuringcamera.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import de.veldalin.bosch.measuringcamera.dto.Measure;
import de.veldalin.bosch.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.measuringcamera.view.MeasureImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

public class LoadImagesFromSDCard extends AsyncTask<String, Void, RecordedImage> {
    private final static String TAG = LoadImagesFromSDCard.class.getSimpleName();

    private Context context;
    private LoadImageFromSDCardData mListener;

    public LoadImagesFromSDCard(Context c, LoadImageFromSDCardData listener) {
        this.context = c;
        this.mListener = listener;
    }

    @Override
    protected RecordedImage doInBackground(String... urls) {

        RecordedImage image = null;
        // Only the first parameter is used. An empty path skips all work, and the listener
        // receives null.
        String url = urls[0];
        if (url.length() > 0) {
            //convert String to File
            File f = new File(url);

            String uriMeasured = getMeasuredImagePath(url);
            String uriJson = getJsonImagePath(url);
            File fMeasured = new File(uriMeasured);
            File fJson = new File(uriJson);
            // lastModified returns 0 for a missing JSON file, so its age is huge and only a
            // missing measured image forces a rebuild. For example, a JSON written 3000 ms ago
            // triggers regeneration, while one 6000 ms old does not.
            if (!fMeasured.exists() || (Calendar.getInstance().getTimeInMillis() - fJson.lastModified() < 5000)) {
                // create new measured image from json if image does not exist or json file modification is not older than 5 seconds
                createMeasuredImageFile(context, url, uriMeasured, uriJson);
            }
            // The result of createMeasuredImageFile is not checked, so the measured file is
            // decoded either way. The record keeps the original path, not the measured one.
            image = new RecordedImage(BoschToolboxUtil.decodeFile(fMeasured), url);
        }

        return image;
    }

    private String getJsonImagePath(String url) {
        // String.replace swaps every occurrence, so /a/IMG_1.jpg becomes /a/IMG_1.json. A path
        // without .jpg comes back unchanged from both helpers.
        return url.replace(".jpg", ".json");
    }

    private String getMeasuredImagePath(String url) {
        return url.replace(".jpg", "_toolbox.jpg");
    }

    private static boolean createMeasuredImageFile(Context context, String captureFile, String imageMeasured, String fileJson) {
        boolean success;

        File fMeasured = new File(imageMeasured);
        File fJson = new File(fileJson);

        try {
            //decode a file to a bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the capture at full resolution.
            options.inSampleSize = 1;
            Bitmap b = BitmapFactory.decodeFile(captureFile, options);
            Bitmap mutableBitmap;

            FileInputStream fis = new FileInputStream(fJson);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bufferData = new byte[4096];
            int size;

            // The whole JSON file is read into memory in 4096-byte chunks, and toString decodes it
            // with the platform default charset.
            while ((size = fis.read(bufferData)) != -1) {
                baos.write(bufferData, 0, size);
            }
            fis.close();
            baos.close();
            String s = baos.toString();
            Measure loadedMeasure = Measure.load(s);
            //Create Measured Bitmap
            mutableBitmap = MeasureImageView.getImage(context.getResources(), b, loadedMeasure);

            //write the measured bitmap as JPEG
            FileOutputStream o = new FileOutputStream(fMeasured);
            // Written as JPEG at quality 90, replacing any earlier measured image at that path.
            mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
            o.flush();
            o.close();

            mutableBitmap.recycle();
            b.recycle();

            success = true;
        } catch (Exception e) {
            // Any failure is logged and reported as false rather than thrown.
            Log.e(TAG, "Cannot create measured image", e);
            success = false;
        }

        return success;
    }


    @Override
    protected void onPostExecute(RecordedImage bmp) {
        super.onPostExecute(bmp);

        // Runs on the UI thread. The listener is optional and may be given a null image.
        if (mListener != null) {
            mListener.onBitmapLoaded(bmp);
        }
    }

}
