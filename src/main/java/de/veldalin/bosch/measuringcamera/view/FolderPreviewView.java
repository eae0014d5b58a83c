/*
 * Draws a 2x2 grid of up to four square thumbnails, centred and shifted down, over what the
 * ImageView itself shows. setImagePaths and each size change start a background thread that sorts
 * the paths by last-modified time, takes the first four and fills an array that it has already
 * stored in thumbs. Each cache miss is decoded downsampled, centre-cropped and turned to its EXIF
 * orientation, then kept in a static weak-reference cache keyed by path. onDraw paints whatever
 * entries are filled so far, and postInvalidate after each decode repaints from the worker thread.
 */
package de.veldalin.bosch.measuringcamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FolderPreviewView extends ImageView {
    /**
     * Thumbnail side and gap in dp; the constructor converts them to pixels.
     */
    private static final int THUMBS_SIZE = 20;
    private static final int THUMBS_SPACING = 4;

    /**
     * At most NUM_ROWS*NUM_COLS = 4 paths are shown.
     */
    private static final int NUM_ROWS = 2;
    private static final int NUM_COLS = 2;

    /**
     * Decode threads write this and onDraw reads it; slots not yet filled are null.
     */
    private Bitmap thumbs[];
    /**
     * Static and shared by all instances and their decode threads, hence synchronized; weak
     * references let thumbnails be collected, after which they are decoded again.
     */
    private static Map<String, WeakReference<Bitmap>> cachedThumbnails;
    private String[] paths;

    private int thumbsSize;
    private int thumbsSpacing;

    /**
     * Pixel offsets added to the centred grid position.
     */
    private int offX;
    private int offY;

    public FolderPreviewView(Context context) {
        this(context, null);
    }

    public FolderPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (cachedThumbnails == null) {
            cachedThumbnails = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
        }

        // Example: at density 2, thumbsSpacing is 8 px, thumbsSize 40 px and offY 16 px; the casts
        // drop fractions, so density 1.5 gives 6, 30 and 12.
        float density = getResources().getDisplayMetrics().density;

        thumbsSpacing = (int) (THUMBS_SPACING * density);
        thumbsSize = (int) (THUMBS_SIZE * density);

        offX = 0;
        offY = (int)(8 * density);

        // Ensures onDraw is called, so the grid gets painted.
        setWillNotDraw(false);
    }

    public void setImagePaths(String... paths) {
        // Calling this with no paths gives an empty array and, after the update, no thumbnails.
        this.paths = paths;
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A new size restarts decoding, although thumbsSize does not depend on the view size.
        update();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (thumbs != null && thumbs.length > 0) {
            canvas.save();
            // Centres a grid of two thumbs and one gap per side, then adds offX and offY. Example:
            // at density 2 the grid is 40*2+8 = 88 px wide, so in a 200 px wide view it starts at
            // (200-88)/2 = 56 px.
            canvas.translate((getWidth() - (thumbsSize * NUM_ROWS) - (thumbsSpacing * (NUM_ROWS - 1))) / 2 + offX, (getHeight() - (thumbsSize * NUM_COLS) - (thumbsSpacing * (NUM_COLS - 1))) / 2 + offY);

            Bitmap b;

            for (int i = 0; i < thumbs.length; i++) {
                b = thumbs[i];

                if (b != null) {
                    // Slot i goes to column i % 2 and row i / 2, each step being
                    // thumbsSize+thumbsSpacing; at density 2, slot 3 is drawn at (48, 48).
                    canvas.drawBitmap(b, (i % NUM_ROWS) * (thumbsSize + thumbsSpacing), 
                        (i / NUM_COLS) * (thumbsSize + thumbsSpacing), null);
                }
            }

            canvas.restore();
        }
    }

    /**
     * Decodes on a fresh thread per call; setImagePaths and each size change start another, and
     * each fills an array of its own that it has made the one to draw.
     */
    private void update() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once, so paths set meanwhile do not change the list under this thread.
                final String[] paths = FolderPreviewView.this.paths;
                if (paths!=null) {
                    int numThumbs = NUM_ROWS*NUM_COLS;

                    // sorting images by last modified
                    File[] files = new File[paths.length];
                    for (int i=0;i<paths.length;i++) {
                        files[i] = new File(paths[i]);
                    }
                    // Sorts ascending by last-modified time, so the four oldest files are shown; a
                    // missing file reports 0 and sorts first.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return (lhs.lastModified() < rhs.lastModified()) ? -1 : (lhs.lastModified() > rhs.lastModified()) ? 1 : 0;
                        }
                    });

                    // The array is published before it is filled, so onDraw can show it partly
                    // filled; a later update replaces it with its own.
                    final Bitmap[] thumbs = new Bitmap[Math.min(numThumbs, files.length)];
                    FolderPreviewView.this.thumbs = thumbs;

                    // thumbIndex advances only on success, so images that fail leave null slots at
                    // the end rather than gaps.
                    for (int i = 0, thumbIndex = 0; i < thumbs.length; i++) {
                        String path = files[i].getPath();
                        Bitmap cached;
                        WeakReference<Bitmap> ref = cachedThumbnails.get(path);

                        // A hit needs the bitmap to still be reachable elsewhere, such as through
                        // some view's thumbs array.
                        if (ref != null && (cached = ref.get()) != null) {
                            // cache hit
                            thumbs[thumbIndex++] = cached;
                        } else {
                            BitmapFactory.Options opJustDecode = new BitmapFactory.Options();
                            opJustDecode.inJustDecodeBounds = true;

                            // cache miss
                            BitmapFactory.decodeFile(path, opJustDecode);

                            int dim;
                            // Example: a 4000x3000 photo with thumbsSize 40 gives dim 100,
                            // bringing the longer side down to about 40 px. A photo smaller than
                            // thumbsSize gives 0, which the decoder treats as 1.
                            if (opJustDecode.outWidth > opJustDecode.outHeight) {
                                // landscape
                                dim = opJustDecode.outWidth / thumbsSize;
                            } else {
                                // portrait
                                dim = opJustDecode.outHeight / thumbsSize;
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = dim;

                            Bitmap decoded = BitmapFactory.decodeFile(path, options);

                            try {
                                // Crops the centre to a thumbsSize square; a decode or crop that
                                // fails ends up either null or caught below, and the image is
                                // skipped.
                                decoded = ThumbnailUtils.extractThumbnail(decoded, thumbsSize, thumbsSize);
                                try {
                                    ExifInterface exif = new ExifInterface(path);

                                    int orientation;
                                    orientation = exif.getAttributeInt(
                                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                                    // Same orientation mapping as ImageHelper.rotateImage.
                                    if(orientation != ExifInterface.ORIENTATION_NORMAL) {

                                        Matrix matrix = new Matrix();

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

                                        // The square thumbnail keeps its size when turned.
                                        decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true); // rotating bitmap
                                    }
                                } catch (IOException e) {

                                }


                                if (decoded != null) {
                                    thumbs[thumbIndex++] = decoded;

                                    // The cache key is the path alone, so a file changed on disk
                                    // keeps its old thumbnail for as long as the cached bitmap
                                    // lives.
                                    cachedThumbnails.put(path, new WeakReference<Bitmap>(decoded));
                                }

                                // Requests a repaint from this background thread after each new
                                // thumbnail.
                                postInvalidate();
                            } catch (Exception ex) {
                                // thumbnail could not be created; skip this image
                            }
                        }
                    }
                }
            }
        }).start();
    }
}
