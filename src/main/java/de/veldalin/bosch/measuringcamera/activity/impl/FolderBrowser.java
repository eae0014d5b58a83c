/*
 * Shows the photos of one folder in a grid whose last tile adds a new photo, and lets the user
 * open, move, rename, delete, print and export them. Grid, buttons and dialogs all report back to
 * this activity, which switches between normal browsing, edit mode (folder picker to move the
 * selected photos), rename mode (toolbar with a text field, other input disabled) and export mode
 * (export toolbar, selectable photos). A camera capture is tracked in preferences rather than
 * fields: startCamera saves a flag and the output URI, and onResume reads and clears them to
 * process the new photo. A photo picked from the gallery comes back through onActivityResult
 * instead, and both routes end in handleNewImage.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraFoldersGridAdapter;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraPhotosGridAdapter;
import de.veldalin.bosch.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.measuringcamera.fragment.ChooseImageSourceDialogFragment;
import de.veldalin.bosch.measuringcamera.fragment.DeleteItemDialog;
import de.veldalin.bosch.measuringcamera.fragment.ExportDialogFragment;
import de.veldalin.bosch.measuringcamera.listener.DeleteListener;
import de.veldalin.bosch.measuringcamera.listener.EditImageListener;
import de.veldalin.bosch.measuringcamera.listener.ExportItemListener;
import de.veldalin.bosch.measuringcamera.listener.ImageSourceDialogData;
import de.veldalin.bosch.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.measuringcamera.task.GalleryExportTask;
import de.veldalin.bosch.measuringcamera.task.LoadImageFromSDCardData;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.measuringcamera.util.GalleryExportHelper;
import de.veldalin.bosch.measuringcamera.util.ImageCaptureHelper;
import de.veldalin.bosch.measuringcamera.util.ImageHelper;
import de.veldalin.bosch.measuringcamera.util.IoHelper;
import de.veldalin.bosch.measuringcamera.view.AnimatedLinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Acts as its own listener for grid taps, buttons, the folder picker gallery, the image loader and
 * the dialogs, so most behaviour starts in a callback below and works on the shared adapter,
 * toolbar views and mode flags.
 */
public class FolderBrowser extends WebtrendsSherlockFragmentActivity
implements OnItemClickListener, OnItemLongClickListener,
OnClickListener, EditImageListener, LoadImageFromSDCardData, OnItemSelectedListener,
ImageSourceDialogData, ExportItemListener, DeleteListener{

    /**
     * Request codes that tell onActivityResult whether a result came from the camera or from the
     * gallery picker.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_GALLERY = 1;


    /**
     * Folder whose photos are shown, read from the "folder_path" extra. Its last path segment is
     * used as the action bar title.
     */
    private String directoryPath;
    /**
     * Position of the photo being renamed. onRenameImage sets it and renameAction reads it.
     */
    private int imagePosition;
    /**
     * Read from the "dir_count" extra and passed to the photos adapter whenever edit mode is
     * switched on.
     */
    private int directoriesCount;

    private GridView grid;
    private MeasuringCameraFoldersGridAdapter mFoldersAdapter;
    private MeasuringCameraPhotosGridAdapter mPhotosAdapter;

    private TextView counter;
    private Button backButton;
    private Button moveButton;
    private Button buttonRenameImageCancel;
    private Button buttonRenameImageDone;
    private Button abortExportButton;
    private Button confirmExportButton;

    private RelativeLayout folderPickerBar;
    private LinearLayout footerBar;
    private LinearLayout barDimmer;
    private AnimatedLinearLayout renameImageLayout;
    private AnimatedLinearLayout exportLayout;

    private Gallery foldersSliderGallery;
    /**
     * Feeds the folder picker gallery shown in edit mode. It is built over the same storage folder
     * as mFoldersAdapter but with the last constructor flag false.
     */
    private MeasuringCameraFoldersGridAdapter mFoldersSlidingAdapter;
    /**
     * Destination for the move button. It is set from the gallery selection and stays null until
     * an item has been selected.
     */
    private String targetDirPath;
    private EditText editName;
    /**
     * Built whenever a capture or pick starts. It can be null when a result arrives, so onResume
     * and onActivityResult build it again with the same folder.
     */
    private ImageCaptureHelper imageHelper;

    /**
     * Layout reused every time the custom title view is replaced.
     */
    private ActionBar.LayoutParams params;
    /**
     * exportPrint makes the next photo tap print that photo. exportEmail and exportGallery decide
     * what the export toolbar's confirm button runs. The confirm button clears the last two.
     */
    private boolean exportPrint = false;
    private boolean exportEmail = false;
    private boolean exportGallery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // If the extras are missing, the exception is ignored and the fields keep null and 0.
            directoryPath = getIntent().getExtras().getString("folder_path");
            directoriesCount = getIntent().getExtras().getInt("dir_count");
        }catch(Exception e){}

        setContentView(R.layout.folder_browser);

        ActionBar bar = getSupportActionBar();
        params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        bar.setHomeButtonEnabled(Boolean.FALSE);
        bar.setDisplayShowHomeEnabled(Boolean.FALSE);
        bar.setDisplayHomeAsUpEnabled(Boolean.FALSE);
        bar.setDisplayShowTitleEnabled(Boolean.FALSE);
        bar.setDisplayShowCustomEnabled(Boolean.TRUE);
        // Title is the text after the last '/'. For example, "/sdcard/f/Kitchen" gives the prefix
        // "/sdcard/f/", which is replaced by "", leaving "Kitchen".
        bar.setCustomView(setCustomTitle(directoryPath.replace(
                directoryPath.substring(0, directoryPath.lastIndexOf("/") + 1)
                , "")), params);
        // Must follow setContentView, because initUI looks up the inflated views by id.
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with activityStop in onStop so analytics counts the visible period of this
        // activity.
        EasyTracker.getInstance().activityStart(this);
  	}

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set by startCamera just before the camera app is launched. A true value
        // means this resume is the return from that capture.
        boolean takePhotoFromFolderBrowser = PreferenceConnector.readBoolean(FolderBrowser.this, "takePhotoFromFolderBrowser", false);
        if(takePhotoFromFolderBrowser){
            // The URI saved by startCamera when it launched the camera. Its path is the file the
            // camera was told to write.
            Uri photo = Uri.parse(PreferenceConnector.readString(FolderBrowser.this, "photoUriFromFolderBrowser", ""));
            String photoPath = photo.getPath();

            if (imageHelper == null) {
                Log.d(getClass().getSimpleName(), "imageHelper is null");
                imageHelper = new ImageCaptureHelper(FolderBrowser.this, FolderBrowser.this, directoryPath, false);
            }

            // The helper is rebuilt first if it was lost, then captureImage runs, and only then is
            // the saved path handed on. In this branch the grid is not reloaded.
            imageHelper.captureImage();
            handleNewImage(photoPath);
        }else{
            // Rebuilds the adapter and reloads the folder on every normal resume, so renames,
            // moves and deletions made in other screens show up. The counter is updated again as
            // each image arrives in onBitmapLoaded.
            initGrid();

            setCounter();
        }
        // Both entries are cleared on every resume, so a capture is handled only once and the next
        // resume takes the grid branch.
        PreferenceConnector.writeBoolean(FolderBrowser.this,"takePhotoFromFolderBrowser",false);
        PreferenceConnector.getEditor(FolderBrowser.this).remove("photoUriFromFolderBrowser").commit();
    }

    /**
     * Runs only when rotateImage succeeds: media scan, optional public copy, then the details
     * screen. A false return skips all three.
     */
    private void handleNewImage(String photoPath) {
        if (ImageHelper.rotateImage(photoPath)) {
            ImageHelper.requestMediaScan(this);

            // copy images to public directory
            if (PreferenceConnector.readBoolean(this, "GALLERY_STORE", true)) {
                File from = new File(photoPath);
                // The copy keeps the source file name inside the export directory given by
                // GalleryExportHelper.
                File to = new File(GalleryExportHelper.getExportDirectory(FolderBrowser.this), from.getName());
                InputStream in;
                try {
                    OutputStream out;
                    try {
                        in = new FileInputStream(from);
                        out = new FileOutputStream(to);
                        IoHelper.copy(in, out);
                        // Scanned after copying so the copy shows up in the device gallery.
                        GalleryExportHelper.scanFile(FolderBrowser.this, to);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e1) {
                    // Copy errors are only printed. The details screen still opens.
                    e1.printStackTrace();
                }
            }

            // start image details activity
            startImageDetailsActivity(photoPath);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Leaves every temporary mode before the activity is paused. Rename is closed before the
        // picker because hideImageRenameLayout makes the picker visible again. It also restores
        // the back button's click listener, which disableListeners removed and which performClick
        // below needs.
        if(exportLayout.getVisibility()==AnimatedLinearLayout.VISIBLE){
            exportModeOff();
        }

        if(renameImageLayout.getVisibility()==AnimatedLinearLayout.VISIBLE){
            hideImageRenameLayout();
        }

        if(folderPickerBar.getVisibility()==LinearLayout.VISIBLE){
            hideFolderPickerBar();
        }

        if(backButton.getVisibility()==Button.VISIBLE){
            // Runs the back branch of onClick: edit mode off, back button hidden, picker hidden.
            backButton.performClick();
        }

        // Undoes the dimmed grid background set while renaming.
        grid.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Camera results are only logged here. The captured photo is processed in onResume from
        // the saved preferences.
        switch (requestCode) {
        case REQUEST_CODE_CAMERA:
            switch (resultCode) {
            case RESULT_OK:
                if (imageReturnedIntent != null) {
                    Log.d(getClass().getSimpleName(), "imageReturnedIntent is not null");
                } else {
                    Log.d(getClass().getSimpleName(), "imageReturnedIntent is null");
                }
                break;
            default:
                break;
            }
            break;
        case REQUEST_CODE_GALLERY:
            switch (resultCode) {
            case RESULT_OK:
                // handle the new image; a recreated activity builds the helper again
                if (imageHelper == null) {
                    imageHelper = new ImageCaptureHelper(FolderBrowser.this, FolderBrowser.this, directoryPath, false);
                }
                // The helper turns the picked gallery item into a file path in the current folder.
                // That path then takes the same route as a camera capture. A cancelled pick does
                // nothing.
                String path = imageHelper.getImageFromGallery(imageReturnedIntent);
                handleNewImage(path);
                break;
            default:
                break;
            }
            break;
        }
    }
    //+++++++++++++++++++++LISTENER+++++++++++++++++++++++++++
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // The adapter's last position is the add tile, so position count-1 is never a photo.
        if(exportPrint){
            // The add tile has nothing to print; print mode waits for a photo.
            if (pos == parent.getCount() - 1) {
                return;
            }
            footerBar.setVisibility(View.VISIBLE);
            // Print mode is one-shot: the first photo tapped clears the flag and shows the footer
            // again, and the title is restored below.
            exportPrint = false;
            RecordedImage item = mPhotosAdapter.getItem(pos);
            // Prints the "_toolbox" sibling of the photo. For example, ".../a.jpg" becomes
            // ".../a_toolbox.jpg".
            Uri imageUri = Uri.fromFile(new File(item.getPath().replace(".jpg", "_toolbox.jpg")));
            Intent printIntent = new
                    Intent(FolderBrowser.this,
                            PrintDialogActivity.class);
            printIntent.setDataAndType(imageUri, "image/*");
            printIntent.putExtra(PrintDialogActivity.TITLE, item.getName());
            startActivity(printIntent);
            this.getSupportActionBar().setCustomView(setCustomTitle(directoryPath.replace(
                    directoryPath.substring(0, directoryPath.lastIndexOf("/") + 1)
                    , "")), params);
        }else{
            // In normal mode the add tile opens the image source dialog, except in edit mode. A
            // photo opens its details, except in export mode.
            if (pos == parent.getCount() - 1) {
                if (!mPhotosAdapter.isItemInEditMode()) {
                    showPickImageSourceDialog();
                }
            } else {
                if (!mPhotosAdapter.isInExportMode()) {
                    Intent i = new Intent(this, ImageDetails.class);
                    i.putExtra(ImageDetails.IMAGE_PATH, mPhotosAdapter.getItemImagePath(pos));
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Enters edit mode: shows the folder picker and back button and lets the adapter show edit
     * controls. Returns true, so the long click is consumed and no tap follows it.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        showFolderPickerBar();
        backButton.setVisibility(Button.VISIBLE);
        // The gallery gets its adapter again on every long press.
        foldersSliderGallery.setAdapter(mFoldersSlidingAdapter);
        mPhotosAdapter.setItemInEditMode(Boolean.TRUE, directoriesCount);

        return true;
    }



    /**
     * Every button wired in initUI shares this listener, and the branch is chosen by view id.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.camera_measure_export) {
            showExportDialog();

        }
        else if(v.getId() == R.id.camera_measure_camera){

            showPickImageSourceDialog();

        }

        else if(v.getId() == R.id.camera_measure_preferences){

            Intent i = new Intent(this, MeasuringCameraSettings.class);
            startActivity(i);

        }
        // MOVE OR BACK
        else if (v.getId() == R.id.folder_browser_back_button) {
            mPhotosAdapter.setItemInEditMode(Boolean.FALSE);
            backButton.setVisibility(Button.GONE);
            hideFolderPickerBar();

        }
        else if (v.getId() == R.id.folders_slider_move_button) {
            // Moves the selection to the folder chosen in the picker, then clears it.
            // onSelectImage shows the move button again once something is selected.
            moveSelectedImages(targetDirPath);
            mPhotosAdapter.clearSelectedItemPositions();
            moveButton.setVisibility(Button.GONE);

        }
        //************RENAME
        else if (v.getId() == R.id.rename_toolbar_button_cancel) {
            hideImageRenameLayout();
            enableListeners();
            editName.setText("");
            // Undoes the dimming from onRenameImage. Setting the same adapter on the grid again
            // redraws it.
            mPhotosAdapter.reverseDimming();
            grid.setAdapter(mPhotosAdapter);

        }
        else if (v.getId() == R.id.rename_toolbar_button_done) {
            renameAction();

        }
        else if(v.getId()==R.id.export_toolbar_abort_button){
            exportModeOff();
        }
        else if(v.getId()==R.id.export_toolbar_export_button){
            // With no photo selected nothing is exported, but export mode still ends. If both
            // flags are set, email wins over gallery.
            ArrayList<Integer> exportImagePositions = mPhotosAdapter.getExportPhotosPositions();
            if(exportImagePositions.size()>0){
                if(exportEmail){
                    exportViaEmail(exportImagePositions);
                }
                else if(exportGallery){
                    GalleryExportTask.export(FolderBrowser.this, mPhotosAdapter, exportImagePositions);
                }

            }
            exportEmail = false;
            exportGallery = false;
            exportModeOff();
            this.getSupportActionBar().setCustomView(setCustomTitle(directoryPath.replace(
                    directoryPath.substring(0, directoryPath.lastIndexOf("/") + 1), ""))
            , params);
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The home item hides the keyboard and closes this screen. Any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            dismissKeyboard();
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Only opens the confirmation dialog. The photo is removed in onDelete.
     */
    public void onDeleteImage(int position) {
        showDeleteDialog(position);
    }

    public void onRenameImage(int position) {
        // Stored for renameAction, which runs later from the Done button or the keyboard's Done
        // key.
        imagePosition=position;
        RecordedImage image = mPhotosAdapter.getItem(position);
        if(image!=null){
            // The current name is pre-filled with any '/' characters removed.
            editName.setText(image.getName().replace("/", ""));
        }
        grid.setBackgroundColor(getResources().getColor(R.color.bg_dimmer));
        showImageRenameLayout();
        disableListeners();
        mPhotosAdapter.dimmUnselectedItems(position);

    }

    public void onSelectImage(int position) {
        // The move button is shown exactly while the selection is non-empty. Both select and
        // deselect recheck the size after each change.
        if(mPhotosAdapter.getSelectedImagePositions().size()>0){
            moveButton.setVisibility(Button.VISIBLE);
        }
    }

    public void onDeselectImage(int position) {
        if(mPhotosAdapter.getSelectedImagePositions().size()==0){
            moveButton.setVisibility(Button.GONE);
        }
    }


    /**
     * Called once for each image loaded by ImageHelper.loadImages, started in initGrid. The
     * counter grows with each one.
     */
    public void onBitmapLoaded(RecordedImage recordedImage) {
        mPhotosAdapter.addItem(recordedImage);
        setCounter();
    }
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // Reads the folder path from mFoldersAdapter at the position selected in the picker
        // gallery.
        targetDirPath = mFoldersAdapter.getItem(pos);
    }
    public void onNothingSelected(AdapterView<?> parent) {
    }
    //---------------------LISTENER----------------------------
    //+++++++++++++++++++++DIALOG+++++++++++++++++++++++++++
    public void startCamera() {
        // Without a camera, only a toast is shown.
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Flag and output URI are saved before the camera starts, so onResume can finish the
            // capture without relying on fields. EXTRA_OUTPUT makes the camera write to the
            // helper's URI.
            PreferenceConnector.writeBoolean(FolderBrowser.this, "takePhotoFromFolderBrowser", true);
            imageHelper = new ImageCaptureHelper(FolderBrowser.this, FolderBrowser.this, directoryPath, false);
            PreferenceConnector.writeString(FolderBrowser.this, "photoUriFromFolderBrowser", imageHelper.getCurrentUri().toString());
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageHelper.getCurrentUri());
            startActivityForResult(takePicture, REQUEST_CODE_CAMERA);
        } else {
            Toast.makeText(this, getString(R.string.camera_required), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void openGallery() {
        // Built before the picker starts because onActivityResult uses it to turn the returned
        // item into a path.
        imageHelper = new ImageCaptureHelper(FolderBrowser.this, FolderBrowser.this, directoryPath, false);
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_CODE_GALLERY);
    }
    //---------------------DIALOG---------------------------
    //+++++++++++++++++++++INITS+++++++++++++++++++++++++++
    private void initUI(){

        // Two folder adapters over the same storage folder, differing only in the last flag. The
        // first serves path lookups and the second is shown in the picker gallery.
        mFoldersAdapter = new MeasuringCameraFoldersGridAdapter(FolderBrowser.this, null, BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders)), true);
        mFoldersSlidingAdapter = new MeasuringCameraFoldersGridAdapter(FolderBrowser.this, null, BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders)), false);

        //TOP
        Button exportButton = (Button)  (findViewById(R.id.camera_measure_export));
        exportButton.setOnClickListener(this);
        Button cameraButton = (Button) (findViewById(R.id.camera_measure_camera));
        cameraButton.setOnClickListener(this);
        Button preferencesButton = (Button) (findViewById(R.id.camera_measure_preferences));
        preferencesButton.setOnClickListener(this);
        //MIDDLE
        grid = (GridView)(findViewById(R.id.folder_browser_gridview));
        grid.setOnItemClickListener(FolderBrowser.this);
        grid.setOnItemLongClickListener(FolderBrowser.this);
        backButton = (Button)(findViewById(R.id.folder_browser_back_button));
        backButton.setOnClickListener(this);
        counter = (TextView) findViewById(R.id.folder_browser_count_textview);

        //BOTTOM
        folderPickerBar = (RelativeLayout)(findViewById(R.id.folders_slider_folder_picker_bar));
        foldersSliderGallery = (Gallery) (findViewById(R.id.folders_slider_gallery));
        // The picker gallery has no tap handler. A folder is chosen by selecting it, which fires
        // onItemSelected.
        foldersSliderGallery.setOnItemClickListener(null);
        foldersSliderGallery.setOnItemSelectedListener(this);

        moveButton = (Button) (findViewById(R.id.folders_slider_move_button));
        moveButton.setOnClickListener(this);

        //footer
        footerBar = (LinearLayout) findViewById(R.id.footer);

        //RENAME IMAGE
        renameImageLayout = (AnimatedLinearLayout)(findViewById(R.id.folder_browser_rename_toolbar));
        //EXPORT
        exportLayout = (AnimatedLinearLayout)(findViewById(R.id.folder_browser_export_toolbar));
        //DIMMER
        barDimmer = (LinearLayout)(findViewById(R.id.folder_browser_item_bg_dimmer));
        //RENAME
        buttonRenameImageCancel = (Button) (findViewById(R.id.rename_toolbar_button_cancel));
        buttonRenameImageCancel.setOnClickListener(this);
        buttonRenameImageDone = (Button) (findViewById(R.id.rename_toolbar_button_done));
        buttonRenameImageDone.setOnClickListener(this);
        //EXPORT
        abortExportButton = (Button) findViewById(R.id.export_toolbar_abort_button);
        abortExportButton.setOnClickListener(this);
        confirmExportButton = (Button) findViewById(R.id.export_toolbar_export_button);
        confirmExportButton.setOnClickListener(this);

        editName = (EditText) (findViewById(R.id.rename_toolbar_edit_name));
        editName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // The keyboard's Done key runs the same rename as the Done button and consumes the
                // event. Any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    renameAction();
                    result = true;
                }

                return result;
            }
        });
        // The keyboard follows the field's focus. Failures are ignored.
        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (hasFocus) {
                        imm.showSoftInputFromInputMethod(editName.getWindowToken(), 0);
                    } else {
                        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Each call makes a new adapter, dropping any selection, edit or export state. Callers that
     * need edit mode must switch it on again afterwards. Photos reach the adapter through
     * onBitmapLoaded.
     */
    private void initGrid(){
        mPhotosAdapter = new MeasuringCameraPhotosGridAdapter(this, this);
        ImageHelper.loadImages(this, this, directoryPath);
        grid.setAdapter(mPhotosAdapter);
    }
    //---------------------INITS---------------------------
    //+++++++++++++++++++++UTIL +++++++++++++++++++++++++++
    private View setCustomTitle(String title){
        // A new title view is inflated on each call. Callers put it into the action bar with
        // params.
        TextView v = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
        v.setText(title);

        return v;
    }

    private void setCounter() {
        // Subtracts the add tile. For example, 5 photos give an adapter count of 6 and show "(5)".
        // The photos adapter must already exist.
        counter.setText("("+(mPhotosAdapter.getCount()-1)+")");
    }

    private void moveSelectedImages(String dir){

        // The adapter moves the selected files to dir. The picker adapter is then refreshed and
        // the counter updated for the photos that left this folder.
        mPhotosAdapter.moveSelectedItems(FolderBrowser.this, mPhotosAdapter.getSelectedImagePositions(),dir);
        mFoldersSlidingAdapter.notifyDataSetChanged();
        setCounter();
    }

    private void showFolderPickerBar(){
        // The folder picker and the footer bar are shown one at a time. This method and the next
        // swap them.
        footerBar.setVisibility(View.GONE);
        foldersSliderGallery.setVisibility(View.VISIBLE);
        folderPickerBar.setVisibility(RelativeLayout.VISIBLE);
    }

    private void hideFolderPickerBar(){
        footerBar.setVisibility(View.VISIBLE);
        foldersSliderGallery.setVisibility(View.GONE);
        folderPickerBar.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Returns to edit mode rather than normal browsing, since rename is reached from edit mode:
     * listeners back, dimming off, picker visible.
     */
    private void hideImageRenameLayout(){
        enableListeners();
        dismissKeyboard();
        grid.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        barDimmer.setVisibility(LinearLayout.GONE);
        mPhotosAdapter.setItemInEditMode(true, directoriesCount);
        renameImageLayout.setVisibility(AnimatedLinearLayout.GONE);
        folderPickerBar.setVisibility(RelativeLayout.VISIBLE);
        foldersSliderGallery.setVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Hides the picker and footer and switches off edit mode, so only the rename toolbar and
     * dimmed grid remain.
     */
    private void showImageRenameLayout() {
        disableListeners();
        showKeyboard();
        grid.setBackgroundColor(getResources().getColor(R.color.bg_dimmer));
        barDimmer.setVisibility(LinearLayout.VISIBLE);
        mPhotosAdapter.setItemInEditMode(false);
        folderPickerBar.setVisibility(RelativeLayout.GONE);
        foldersSliderGallery.setVisibility(RelativeLayout.GONE);
        footerBar.setVisibility(View.GONE);
        renameImageLayout.setVisibility(AnimatedLinearLayout.VISIBLE);
    }

    private void dismissKeyboard(){
        InputMethodManager imm = (InputMethodManager) FolderBrowser.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
    }

    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) FolderBrowser.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Forces the keyboard open and focuses the name field. Failures are ignored.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            editName.setFocusableInTouchMode(Boolean.TRUE);
            editName.requestFocus();
        } catch (Exception e) {
        }
    }

    /**
     * While renaming, grid taps, long presses and the back button do nothing, so only the rename
     * toolbar reacts.
     */
    private void disableListeners(){
        backButton.setOnClickListener(null);
        grid.setOnItemClickListener(null);
        grid.setOnItemLongClickListener(null);
    }

    private void enableListeners(){
        backButton.setOnClickListener(this);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
    }

    private void showPickImageSourceDialog(){
        // The dialog gets this activity, which provides startCamera and openGallery for the two
        // image sources.
        DialogFragment cisdFragment = new ChooseImageSourceDialogFragment(FolderBrowser.this);
        cisdFragment.show(FolderBrowser.this.getSupportFragmentManager(),"spisDialog");
    }

    private void showExportDialog(){
        // A dialog is shown only if none tagged "export" is already attached, so repeated taps do
        // not stack dialogs.
        if(FolderBrowser.this.getSupportFragmentManager().findFragmentByTag("export") == null){
            DialogFragment exportDialog = new ExportDialogFragment(FolderBrowser.this);
            exportDialog.show(FolderBrowser.this.getSupportFragmentManager(), "export");
        }
    }
    private void showDeleteDialog(int position){
        // The dialog gets the position. After confirmation this activity removes the item in
        // onDelete.
        DialogFragment dFragment = new DeleteItemDialog(FolderBrowser.this, position);
        dFragment.show(FolderBrowser.this.getSupportFragmentManager(), "dDialog");
    }

    private void startImageDetailsActivity(String path) {
        Intent i = new Intent(FolderBrowser.this, ImageDetails.class);
        i.putExtra(ImageDetails.IMAGE_PATH, path);
        startActivity(i);
    }

    private void renameAction(){
        // On a false result nothing changes, so the toolbar stays open for another attempt. On
        // success the grid is reloaded from disk to pick up the new name, and edit mode is
        // switched on again on the new adapter.
        if(ImageHelper.renameImage(FolderBrowser.this, new File(mPhotosAdapter.getItemImagePath(imagePosition)),editName.getText().toString())){
            hideImageRenameLayout();
            mPhotosAdapter.reverseDimming();
            initGrid();
            mPhotosAdapter.setItemInEditMode(Boolean.TRUE, directoriesCount);
            editName.setText("");
        }
    }

    private void exportViaEmail(ArrayList<Integer> exportImagePositions){
        // Sends all selected photos in one intent: ACTION_SEND_MULTIPLE with EXTRA_STREAM holding
        // the adapter's URIs, offered through a chooser.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> uris = mPhotosAdapter.getImageUrisForExport(FolderBrowser.this, exportImagePositions);

        emailIntent.setType("text/plain");
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(emailIntent, "Email:"));
        // Export selection and mode are cleared here. The caller also calls exportModeOff
        // afterwards.
        mPhotosAdapter.clearExportPhotoPositions();
        mPhotosAdapter.setItemInExportMode(Boolean.FALSE);
        grid.setAdapter(mPhotosAdapter);
    }

    private void exportModeOff(){
        // Hides the export toolbar, brings back the footer, clears the adapter's export state and
        // restores the folder name as the title.
        exportLayout.hide();
        footerBar.setVisibility(View.VISIBLE);
        mPhotosAdapter.setItemInExportMode(Boolean.FALSE);
        mPhotosAdapter.clearExportPhotoPositions();
        grid.setAdapter(mPhotosAdapter);
        this.getSupportActionBar().setCustomView(setCustomTitle(directoryPath.replace(
                directoryPath.substring(0, directoryPath.lastIndexOf("/") + 1), "")), params);
    }
    //-----------------------UTIL-------------------------
    //+++++++++++++++++++++LISTENER+++++++++++++++++++++++++++
    @Override
    public void onEmailExport() {
        // Starts export mode with the export toolbar. The confirm button later sees exportEmail
        // and sends by email.
        exportEmail=true;
        exportLayout.show();
        footerBar.setVisibility(View.GONE);
        mPhotosAdapter.setItemInExportMode(Boolean.TRUE);
        grid.setAdapter(mPhotosAdapter);
        this.getSupportActionBar().setCustomView(setCustomTitle(this.getString(R.string.export)), params);

        // The tip shows when EXPORT_TIP is true, or on the first export of any kind. For example,
        // on a first run EXPORT_TIP_FIRST defaults to true, so the tip shows and that value is set
        // false. After that only EXPORT_TIP brings it back.
        if (PreferenceConnector.readBoolean(this, "EXPORT_TIP", false)
            || PreferenceConnector.readBoolean(this, "EXPORT_TIP_FIRST", true)) {
            showExportInfoDialog();
            PreferenceConnector.writeBoolean(this, "EXPORT_TIP_FIRST", false);
        }
    }

    @Override
    public void onLibraryExport() {
        // Same as onEmailExport except that confirming runs GalleryExportTask.export.
        exportGallery=true;
        exportLayout.show();
        footerBar.setVisibility(View.GONE);
        mPhotosAdapter.setItemInExportMode(Boolean.TRUE);
        grid.setAdapter(mPhotosAdapter);
        this.getSupportActionBar().setCustomView(setCustomTitle(this.getString(R.string.export)), params);

        if (PreferenceConnector.readBoolean(this, "EXPORT_TIP", false)
            || PreferenceConnector.readBoolean(this, "EXPORT_TIP_FIRST", true)) {
            showExportInfoDialog();
            PreferenceConnector.writeBoolean(this, "EXPORT_TIP_FIRST", false);
        }
    }

    @Override
    public void onPrint() {
        // Unlike the other exports, no toolbar or adapter export mode is used. The next photo tap
        // in onItemClick prints that photo.
        exportPrint=true;
        footerBar.setVisibility(View.GONE);
        grid.setAdapter(mPhotosAdapter);
        this.getSupportActionBar().setCustomView(setCustomTitle(this.getString(R.string.export)), params);

        if (PreferenceConnector.readBoolean(this, "EXPORT_TIP", false)
            || PreferenceConnector.readBoolean(this, "EXPORT_TIP_FIRST", true)) {
            showExportInfoDialog();
            PreferenceConnector.writeBoolean(this, "EXPORT_TIP_FIRST", false);
        }
    }

    private void showExportInfoDialog() {
        // Plain information dialog. OK only dismisses it.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.export);
        b.setMessage(R.string.tooltip_export_info);
        b.setPositiveButton(android.R.string.ok, null);
        b.show();
    }

    @Override
  	public void onDelete(int position){
    	// Runs after the delete dialog confirms. The counter is refreshed for the removed photo.
    	mPhotosAdapter.removeItem(position);
    	setCounter();
  	}
    //---------------------LISTENER----------------------------
}
