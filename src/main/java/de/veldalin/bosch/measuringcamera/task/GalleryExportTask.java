/*
 * Copies a chosen set of gallery images into the export directory on a background thread while a
 * progress dialog is shown. Either static export entry point builds the task from a photos or
 * folders adapter, which turns the checked positions into image URIs before the task starts.
 * Closing the progress dialog cancels the task. On normal completion the dialog is removed and a
 * success alert follows; on cancellation only the dialog is removed.
 */
package de.veldalin.bosch.measuringcamera.task;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraFoldersGridAdapter;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraPhotosGridAdapter;
import de.veldalin.bosch.measuringcamera.util.GalleryExportHelper;
import de.veldalin.bosch.measuringcamera.util.IoHelper;

import java.io.File;
import java.util.ArrayList;

public class GalleryExportTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = GalleryExportTask.class.getSimpleName();

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private ArrayList<Uri> mExportUris;

    /**
     * Must be called on the UI thread, because the constructor shows a dialog and execute is
     * started here.
     */
    public static void export(Context context, MeasuringCameraPhotosGridAdapter adapter, ArrayList<Integer> checkedItemPositions) {
        new GalleryExportTask(context, adapter, checkedItemPositions).execute();
    }

    public static void export(Context context, MeasuringCameraFoldersGridAdapter adapter, ArrayList<Integer> checkedItemPositions) {
        new GalleryExportTask(context, adapter, checkedItemPositions).execute();
    }

    private GalleryExportTask(Context context, MeasuringCameraPhotosGridAdapter adapter, ArrayList<Integer> checkedItemPositions) {
        mContext = context;
        // URIs are resolved on the calling thread, before any background work begins.
        mExportUris = adapter.getImageUrisForExport(context, checkedItemPositions);

        initProgressDialog();
    }

    private GalleryExportTask(Context context, MeasuringCameraFoldersGridAdapter adapter, ArrayList<Integer> checkedItemPositions) {
        mContext = context;
        mExportUris = adapter.getImageUrisFromExportFolderPositions(context, checkedItemPositions);

        initProgressDialog();
    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Any dismissal, including the back key, cancels the task with interruption. The
        // dismissals made by dropProgressDialog also run this listener.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancel(true);
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // If cancel(true) interrupts this pause, the interrupt flag is restored. The first
            // isCancelled check in the loop then ends the task before any copy.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        File targetDir = GalleryExportHelper.getExportDirectory(mContext);

        // If the export directory is missing and cannot be created, nothing is copied, and the
        // task ends as cancelled, without the success dialog.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            cancel(false);
            return null;
        }

        for (Uri imageUri : mExportUris) {
            // Cancellation is checked only between files, not during a copy.
            if (isCancelled())
                return null;
            // The target name is the URI's last path segment, so two URIs ending in the same
            // segment write to the same file.
            File to = new File(targetDir, imageUri.getLastPathSegment());
            IoHelper.copyUriToFile(mContext, imageUri, to);
            GalleryExportHelper.scanFile(mContext, to);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dropProgressDialog();
        showSuccessDialog();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dropProgressDialog();
    }

    /**
     * From API 11 this overload is called, and its super implementation calls onCancelled().
     * dropProgressDialog therefore runs twice, and resetting the field to null makes the second
     * call do nothing.
     */
    @TargetApi(11)
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        dropProgressDialog();
    }

    private void showSuccessDialog() {
        // The alert appears only with an Activity context; with any other Context the export ends
        // silently.
        if (mContext instanceof Activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.export);
            builder.setMessage(R.string.alert_export_to_gallery);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    private void dropProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // cancel() dismisses the dialog and so fires the dismiss listener. Clearing the field
            // afterwards makes repeated calls harmless.
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }
}
