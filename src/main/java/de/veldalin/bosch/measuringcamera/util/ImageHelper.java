/*
 * Manages photos on external storage together with their two sidecar files, a ".json" file and a
 * "_toolbox.jpg" image that share the photo's base name. Each sidecar path is made by swapping the
 * photo's ".jpg" suffix, so renaming, moving and deleting act on up to three files at once.
 * Listing keeps ".jpg" files that don't end in "_toolbox.jpg", either as a list of paths or
 * through one background load task per image. Other helpers write a photo's EXIF orientation into
 * its pixels and ask the media scanner to index files.
 */
package de.veldalin.bosch.measuringcamera.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.measuringcamera.task.LoadImageFromSDCardData;
import de.veldalin.bosch.measuringcamera.task.LoadImagesFromSDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImageHelper {
    /**
     * Sidecar paths come from replacing ".jpg" in the photo path: "IMG_1.jpg" gives "IMG_1.json"
     * and "IMG_1_toolbox.jpg".
     */
    public static String SUFFIX_JPG = ".jpg";
    public static String SUFFIX_JSON = ".json";
    public static String SUFFIX_MEASURED = "_toolbox.jpg";

    /**
     * Below Honeycomb there is no executeOnExecutor, so tasks fall back to plain execute().
     */
    private static final boolean IS_EXECUTOR_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    // Below KitKat a MEDIA_MOUNTED broadcast triggers the rescan; newer versions use MediaScannerConnection.
    private static final boolean CAN_SEND_ACTION_MEDIA_MOUNTED_BROADCAST = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    public static void requestMediaScan(Activity activity) {
        // With no directory given, the whole external storage root is scanned.
        requestMediaScan(activity, Environment.getExternalStorageDirectory().toString());
    }

    public static void requestMediaScan(Activity activity, String dir) {
        if (CAN_SEND_ACTION_MEDIA_MOUNTED_BROADCAST) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dir)));
        } else {
            // The scanner does not descend into a directory, so every file under it is named.
            List<String> paths = new ArrayList<String>();
            addFilePaths(new File(dir), paths);
            // No MIME types and no listener are passed, so types are inferred from the file
            // extensions and completion is not reported.
            MediaScannerConnection.scanFile(activity.getApplicationContext(), paths.toArray(new String[paths.size()]), null, null);
        }
    }

    // Adds the file, or each file under the directory; files moved meanwhile do no harm.
    private static void addFilePaths(File file, List<String> paths) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion by adding that path; an empty directory adds nothing.
        File[] children = file.listFiles();
        if (children == null) {
            paths.add(file.getPath());
            return;
        }
        for (File child : children) {
            addFilePaths(child, paths);
        }
    }

    //constructor
    public ImageHelper(){}
    //get instance method
    public ImageHelper getInstance(){ return new ImageHelper();}

    //rename image method
    public static boolean renameImage(final Context context, File imageFile,String newFileNameNoExtension) {
        // Renames the photo and its sidecars in place to newFileNameNoExtension, which may carry
        // ".jpg". It fails on a null or empty name, a missing source, or a ".jpg" of that name
        // already in the folder, and then shows a toast if context is given. Example: renaming
        // "/sd/pics/a.jpg" to "b" gives "/sd/pics/b.jpg", "b.json" and "b_toolbox.jpg".
        boolean renameImageResult = false;
        String oldFilePath = imageFile.getPath();
        // This is the index just past the last separator: for "/sd/pics/a.jpg" it is 9, so the
        // directory below is "/sd/pics" without a trailing separator, and the old name is "a.jpg".
        int oldFileNameStart = oldFilePath.lastIndexOf(File.separator)+1;
        String imageFileDirectory = (String) oldFilePath.subSequence(0,oldFileNameStart-1);

        if(newFileNameNoExtension!=null) {
            if (!newFileNameNoExtension.equals("")) {
                if (imageFile.exists()) {
                    // Looked up without ".jpg", which is removed from the new name below.
                    boolean imageExistsInDirectory = checkExistingImageNamesInDirectory(newFileNameNoExtension.replace(SUFFIX_JPG, ""), imageFileDirectory);
                    if (!imageExistsInDirectory) {
                        if (newFileNameNoExtension.contains(SUFFIX_JPG)) {
                            newFileNameNoExtension = newFileNameNoExtension.replace(SUFFIX_JPG, "");
                        }

                        // Sidecar paths follow the photo's name; each one is moved below only if
                        // it exists.
                        String oldJSONPath = oldFilePath.replace(SUFFIX_JPG, SUFFIX_JSON);
                        String oldMeasuredPath = oldFilePath.replace(SUFFIX_JPG, SUFFIX_MEASURED);

                        String oldFileName = oldFilePath.substring(oldFileNameStart);
                        String oldJSONName = oldJSONPath.substring(oldFileNameStart);
                        String oldMeasuredName = oldMeasuredPath.substring(oldFileNameStart);

                        File oldJSONFile = new File(oldJSONPath);
                        File oldMeasuredFile = new File(oldMeasuredPath);

                        // The new path swaps the old file name inside the full path for the new
                        // name plus ".jpg".
                        File newImageFile = new File(oldFilePath.replace(oldFileName, newFileNameNoExtension + SUFFIX_JPG));
                        try {
                            // Commons IO moveFile renames, or copies and then deletes; it throws
                            // if the destination already exists.
                            FileUtils.moveFile(imageFile, newImageFile);

                            // The result is set once the photo itself has moved, so it reports
                            // that move; the sidecar moves that follow don't change it.
                            renameImageResult = true;

                            if (oldJSONFile.exists()) {
                                File newJSONFile = new File(oldJSONPath.replace(oldJSONName, newFileNameNoExtension + SUFFIX_JSON));
                                FileUtils.moveFile(oldJSONFile, newJSONFile);
                            }

                            if (oldMeasuredFile.exists()) {
                                File newMeasuredFile = new File(oldMeasuredPath.replace(oldMeasuredName, newFileNameNoExtension + SUFFIX_MEASURED));
                                FileUtils.moveFile(oldMeasuredFile, newMeasuredFile);
                            }
                        } catch (Exception io) {}
                    }
                }
            }
        }

        // The toast covers every path that ends without a moved photo, including an exception
        // swallowed above.
        if (!renameImageResult) {
            if(context!=null) {
                Toast.makeText(context, context.getResources().getString(R.string.invalid_file_name), Toast.LENGTH_SHORT).show();
            }
        }

        return renameImageResult;
    }

    //delete image method
    public static void deleteImage(String imagePath) {
        // Deletes the photo and whichever sidecars exist and skips absent files; nothing reports
        // whether a deletion worked.
        File image = new File(imagePath);
        if (image.exists()) {
            image.delete();
        }

        File json = new File(imagePath.replace(SUFFIX_JPG, SUFFIX_JSON));
        if (json.exists()) {
            json.delete();
        }

        File measured = new File(imagePath.replace(SUFFIX_JPG, SUFFIX_MEASURED));
        if (measured.exists()) {
            measured.delete();
        }
    }

    //move image method
    public static boolean moveImage(final Context context, final RecordedImage recordedImage, String targetDirectory) {
        // Returns true as soon as the background move starts, before any file has moved.
        // targetDirectory must end with a separator, because the thread appends file names to it
        // directly: "/sd/other/" plus "a.jpg" gives "/sd/other/a.jpg". The folder check compares
        // File objects, which drop a trailing separator. context must not be null, since the
        // failure toast uses it.
        boolean moveImageResult = false;
        // Refused only when the image is already directly in the target folder.
        if (!targetDirectory.equals("") && !new File(targetDirectory).equals(new File(recordedImage.getPath()).getParentFile())) {
            new MoveImageThread(recordedImage, targetDirectory).start();

            moveImageResult = true;
        }

        if (!moveImageResult) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_folder_name), Toast.LENGTH_SHORT).show();
        }

        return moveImageResult;
    }

    //load images method
    @TargetApi(11)
    public static void loadImages(Context context, LoadImageFromSDCardData listener, final String targetDirectoryPath) {
        // Creates the folder if it is missing and starts one LoadImagesFromSDCard task per photo,
        // passing the photo's path; this method returns before any image has loaded.
        final File targetDirectory = new File(targetDirectoryPath);

        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        File[] imageFiles = targetDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Accepts "a.jpg" but rejects "a_toolbox.jpg", which also ends in ".jpg", and
                // "a.json".
                return (filename.endsWith(SUFFIX_JPG) && !filename.endsWith(SUFFIX_MEASURED));
            }
        });

        // listFiles gives null when the path can't be listed as a directory, and then no task
        // starts.
        if (imageFiles != null) {
            LoadImagesFromSDCard loadImageTask;

            for (final File imageFile : imageFiles) {
                // Skips directories whose names end in ".jpg".
                if (imageFile.isFile()) {
                    loadImageTask = new LoadImagesFromSDCard(context, listener);
                    if (IS_EXECUTOR_AVAILABLE) {
                        // The serial executor queues any number of images; the shared pool's
                        // queue is bounded and refuses a large folder.
                        loadImageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imageFile.getPath());
                    } else {
                        loadImageTask.execute(imageFile.getPath());
                    }
                }
            }
        }
    }

    //check for existing image name in target directory method
    public static boolean checkExistingImageNamesInDirectory(final String imageName, String targetDirectory) {
        // The match is exact and case-sensitive on imageName plus ".jpg": "b" finds "b.jpg" but
        // not "B.jpg" or "b_toolbox.jpg".
        File directory = new File(targetDirectory);
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.equals(imageName + SUFFIX_JPG);
            }
        });
        return files.length > 0;
    }

    // get image name no extension from image path method
    public static String getImageNameNoExtensionFromImagePath(String imagePath) {
        // Takes the text between the last separator and the first ".jpg", so "/sd/pics/a.jpg"
        // gives "a". The path must contain ".jpg" after its last separator, or substring throws.
        int imageNameStartPos = imagePath.lastIndexOf(File.separator) + 1;
        int imageNameEndPos = imagePath.indexOf(SUFFIX_JPG);
        String name = imagePath.substring(imageNameStartPos, imageNameEndPos);

        return name;
    }

    // get image name with extension from image path method
    public static String getImageNameAndExtensionFromImagePath(String imagePath) {
        // Everything after the last separator: "/sd/pics/a.jpg" gives "a.jpg". A path with no
        // separator gets index -1 + 1 = 0 and is returned whole.
        int imageNameStartPos = imagePath.lastIndexOf(File.separator) + 1;
        String name = imagePath.substring(imageNameStartPos);

        return name;
    }

    //get image paths from directory method
    public static List<String> getImagePathsFromDirectory(String directoryPath) {
        // Uses the same filter as loadImages but runs synchronously. It returns paths in listFiles
        // order, which is unspecified, and returns an empty list when the folder holds no photos
        // or can't be listed.
        File f = new File(directoryPath);

        if (!f.exists()) {
            // create dir only when not existing
            f.mkdirs();
        }

        File[] files = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.endsWith(SUFFIX_JPG) && !filename.endsWith(SUFFIX_MEASURED));
            }
        });

        List<String> imagePaths = new ArrayList<String>();

        if (files != null) {
            for (File inFile : files) {
                if (inFile.isFile()) {
                    imagePaths.add(inFile.getPath());
                }
            }
        }

        return imagePaths;
    }

    // rotate image method
    public static boolean rotateImage(String path){
        // Writes the EXIF orientation into the pixels and overwrites the photo, returning true
        // once it is written. It returns false when the file doesn't decode or an IO step throws.
        // Example: a 4000x3000 photo tagged ROTATE_90 is saved as 3000x4000 with orientation
        // NORMAL.
        boolean success = false;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded at full size, so saving over the photo keeps its resolution.
            options.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

//            check if the image contains a bitmap
            if (bitmap != null) {

//                after finding out that it does contain the bitmap,
//                we now check its orientation value
                int orientation;
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

//                let's check if the orientation is already correct
                if(orientation != ExifInterface.ORIENTATION_NORMAL) {

//                    if it's not correct then rotate it
                    Matrix matrix = new Matrix();
                    // Other values, such as mirrored ones, get an identity matrix and are only
                    // re-encoded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }

                    // Filtering is on; a 90 or 270 degree turn swaps width and height.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap

                }

                // NORMAL tells EXIF-aware viewers not to turn the already rotated pixels again.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

                FileOutputStream fos = new FileOutputStream(new File(path));
                try {
                    // Quality 90 re-encodes the JPEG; compress writes no EXIF, so the tags come
                    // back only through saveAttributes below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                // This must come after compress: it rewrites the new file with the attributes read
                // from the original plus the NORMAL tag. Run earlier, its result would be
                // overwritten by the compress.
                exif.saveAttributes();
                success = true;
            }
        } catch (IOException e) {
        }
        return success;
    }

    //MoveImageThread class
    private static class MoveImageThread extends Thread
    {
        /**
         * Its path locates the source files, and its getName and getCleanName give the destination
         * names.
         */
        private RecordedImage recordedImage;
        /**
         * File names are appended to this directly, so it has to end with a separator.
         */
        private String targetDirectory;
        //MoveImageThread constructor
        public MoveImageThread(RecordedImage recordedImage, String targetDirectory) {
            this.recordedImage = recordedImage;
            this.targetDirectory = targetDirectory;
        }

        //run method
        public void run() {
            super.run();

            // Moves the photo, then the JSON and measured sidecars, each only if it exists. The
            // first IOException, for example from an existing destination, ends the run, and the
            // remaining files stay where they are.
            String sourceImageFilePath = recordedImage.getPath();
            String sourceJSONFilePath = sourceImageFilePath.replace(SUFFIX_JPG, SUFFIX_JSON);
            String sourceMeasuredImageFilePath = sourceImageFilePath.replace(SUFFIX_JPG, SUFFIX_MEASURED);

            File sourceImageFile = new File(sourceImageFilePath);
            File sourceJSONFile = new File(sourceJSONFilePath);
            File sourceMeasuredImageFile = new File(sourceMeasuredImageFilePath);
            try {
                if (sourceImageFile.exists()) {
                    File destinationImageFile = new File(targetDirectory + recordedImage.getName());
                    FileUtils.moveFile(sourceImageFile, destinationImageFile);
                }

                if (sourceJSONFile.exists()) {
                    File destinationJSONFile = new File(targetDirectory + recordedImage.getCleanName() + SUFFIX_JSON);
                    FileUtils.moveFile(sourceJSONFile, destinationJSONFile);
                }

                if (sourceMeasuredImageFile.exists()) {
                    File destinationMeasuredImageFile = new File(targetDirectory + recordedImage.getCleanName() + SUFFIX_MEASURED);
                    FileUtils.moveFile(sourceMeasuredImageFile, destinationMeasuredImageFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
