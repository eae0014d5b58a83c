/*
 * Runs the main screen, where one grid switches between captured photos and image folders using
 * two radio buttons. The footer opens the export dialog, the image source chooser and the
 * settings. A camera shot is flagged in preferences by startCamera and picked up in onResume,
 * while a gallery pick comes back through onActivityResult; both go through handleNewImage, which
 * opens ImageDetails. A long press enters an edit mode for moving, renaming or deleting, and
 * dialogs and adapters call back through the listener interfaces this class implements. Which
 * radio button is checked decides which adapter each action touches, and listeners are detached
 * during rename and reattached by enableListeners.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.measuringcamera.activity.ActivityHelper;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraFoldersGridAdapter;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraPhotosGridAdapter;
import de.veldalin.bosch.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.measuringcamera.fragment.ChooseImageSourceDialogFragment;
import de.veldalin.bosch.measuringcamera.fragment.DeleteItemDialog;
import de.veldalin.bosch.measuringcamera.fragment.ExportDialogFragment;
import de.veldalin.bosch.measuringcamera.fragment.ToolboxDownloadFragment;
import de.veldalin.bosch.measuringcamera.fragment.TutorialFragment;
import de.veldalin.bosch.measuringcamera.helper.LocaleDelegate;
import de.veldalin.bosch.measuringcamera.listener.DeleteListener;
import de.veldalin.bosch.measuringcamera.listener.EditFolderListener;
import de.veldalin.bosch.measuringcamera.listener.EditImageListener;
import de.veldalin.bosch.measuringcamera.listener.ExportItemListener;
import de.veldalin.bosch.measuringcamera.listener.ImageSourceDialogData;
import de.veldalin.bosch.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.measuringcamera.rating.RatingCondition;
import de.veldalin.bosch.measuringcamera.rating.RatingDialog;
import de.veldalin.bosch.measuringcamera.task.GalleryExportTask;
import de.veldalin.bosch.measuringcamera.task.LoadImageFromSDCardData;
import de.veldalin.bosch.measuringcamera.toolboxdownload.ToolboxDownloadCondition;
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
import java.util.Locale;

/**
 * Passed as `this` to the grid adapters, the folder picker gallery and the dialog fragments, so
 * their callbacks (rename, select, delete, export choice, image source) all land in this one
 * activity.
 */
public class MeasuringCamera extends WebtrendsSherlockFragmentActivity implements OnClickListener,
		OnItemClickListener, LoadImageFromSDCardData, OnItemLongClickListener, EditImageListener, EditFolderListener,
		OnItemSelectedListener, ImageSourceDialogData, ExportItemListener, DeleteListener {

	private static final String TAG = MeasuringCamera.class.getSimpleName();
	/**
	 * Request codes that onActivityResult switches on to tell which started activity returned.
	 */
	private static final int REQUEST_CODE_CAMERA = 0;
	private static final int REQUEST_CODE_GALLERY = 1;
	private static final int REQUEST_CODE_NEW_FOLDER = 2;

	private MeasuringCameraPhotosGridAdapter mPhotosAdapter;
	private MeasuringCameraFoldersGridAdapter mFoldersAdapter;
	/**
	 * Feeds the folder picker gallery shown in photo edit mode; it is rebuilt on each long press
	 * and after each photo grid reload.
	 */
	private MeasuringCameraFoldersGridAdapter mFoldersSlidingAdapter;
	/**
	 * Built fresh for each capture or gallery pick; it can be null after the activity is
	 * recreated, so onResume and onActivityResult rebuild it before use.
	 */
	private ImageCaptureHelper imageHelper;
	private Button exportButton;
	private Button cameraButton;
	private Button preferencesButton;
	private AnimatedLinearLayout renameImageLayout;
	private AnimatedLinearLayout exportLayout;
	private RadioButton recordingsRButton;
	private RadioButton foldersRButton;
	private GridView grid;
	private RelativeLayout folderPickerBar;
	private LinearLayout footerBar;
	private Gallery foldersSliderGallery;
	private Button moveButton;
	private Button backButton;
	/**
	 * Item position remembered by onRenameFolder and onRenameImage, so renameAction later knows
	 * which folder or photo to rename.
	 */
	private int folderPosition = 0;
	private int imagePosition = 0;
	private LinearLayout segmentedBarDimmer;
	private Button buttonRenameImageDone;
	private Button buttonRenameImageCancel;
	private EditText editName;
	private Button abortExportButton;
	private Button confirmExportButton;
	/**
	 * Folder chosen in the picker gallery by onItemSelected; while it is null, onSelectImage keeps
	 * the move button hidden.
	 */
	private String targetDirPath;
	/**
	 * Locale applied in onCreate; onResume compares it with the current configuration and restarts
	 * the activity on a mismatch.
	 */
	private Locale locale;
	/**
	 * Export mode flags set by the export dialog callbacks. exportEmail and exportGallery are
	 * consumed and reset by the export toolbar button in onClick, and exportPrint by the next
	 * photo tap in onItemClick.
	 */
	private boolean exportPrint = false;
	private boolean exportGallery = false;
	private boolean exportEmail = false;
	/**
	 * Centered wrap-content layout reused for every custom title view placed in the action bar.
	 */
	private ActionBar.LayoutParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this stays above the layout
		// inflation.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The stored locale wins. On first start the device default is mapped to an accepted
		// locale and saved, and it is applied before setContentView so the inflated layout uses
		// its strings.
		Locale saved = LocaleDelegate.getPreferenceLocale(this);
		if (saved == null ) {
			Locale deviceLocale = Locale.getDefault();
			saved = LocaleDelegate.getAcceptedLocale(this, deviceLocale);
			LocaleDelegate.setPreferenceLocale(this, saved);
		}
		locale = saved;
		LocaleDelegate.updateConfiguration(this, locale);

		setContentView(R.layout.measuring_camera);
		Log.d(getClass().getSimpleName(), "onCreate");

		ActionBar bar = getSupportActionBar();

		params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Hides the built-in home icon and title so the centered custom TextView from
		// setCustomTitle is the only title.
		bar.setHomeButtonEnabled(Boolean.FALSE);
		bar.setDisplayShowHomeEnabled(Boolean.FALSE);
		bar.setDisplayShowTitleEnabled(Boolean.FALSE);
		bar.setDisplayShowCustomEnabled(Boolean.TRUE);

		bar.setCustomView(setCustomTitle(getString(R.string.title_measuring_camera)), params);

		setSupportProgressBarIndeterminateVisibility(false);

		// Wires the views and builds the folders adapter; the photos adapter is built later, in
		// onResume through initPhotosGrid.
		initUI();

		// Overlays the download fragment on the whole content area and puts it on the back stack,
		// so back or closeDownloadFragment removes it.
		if (ToolboxDownloadCondition.matches(this)) {

			final ToolboxDownloadFragment f = new ToolboxDownloadFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, f, "dFragment")
					.addToBackStack(null)
					.commit();

		}

		// Each start counts as a use; the rating prompt shows once enough uses are reached.
		RatingCondition.addCount(this);
		if (RatingCondition.matches(this)) {
			RatingDialog.create(this).show();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop, paired with the visible
		// lifetime.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Goes on only when rotateImage reports success. With GALLERY_STORE on (default true), the
	 * photo is copied under its own name into the gallery export directory and scanned so the
	 * device gallery lists it; e.g. /captured/IMG_1.jpg becomes <export dir>/IMG_1.jpg. A copy
	 * failure is only printed, and ImageDetails still opens for the original path.
	 */
	private void handleNewImage(final String photoPath) {
		if (ImageHelper.rotateImage(photoPath)) {
			ImageHelper.requestMediaScan(this);
			if (PreferenceConnector.readBoolean(MeasuringCamera.this, "GALLERY_STORE", true)) {
				File from = new File(photoPath);
				File to = new File(GalleryExportHelper.getExportDirectory(this), from.getName());

				try {
					InputStream inStream = new FileInputStream(from);
					OutputStream outStream = new FileOutputStream(to);
					IoHelper.copy(inStream, outStream);
					GalleryExportHelper.scanFile(this, to);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			startImageDetailsActivity(photoPath);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A language changed elsewhere (for example in settings) takes effect by restarting; none
		// of the rest of onResume runs in that case.
		if(LocaleDelegate.configurationLocaleChanged(this, locale)){
			ActivityHelper.restart(this);
		}else{
			String photoPath;
			// The camera result is not handled in onActivityResult. startCamera leaves this flag
			// and the output URI in preferences, and they are read back here and turned into a
			// file path.
			if (PreferenceConnector.readBoolean(this, "takePhotoFromGrid", false)) {
				photoPath = Uri.parse(PreferenceConnector.readString(this, "photoUriFromGrid", "")).getPath();
				if(imageHelper == null){
					Log.d(getClass().getSimpleName(), "imageHelper is null");
					imageHelper = new ImageCaptureHelper(this, this, BoschToolboxUtil.getCapturedImagesDirectory(this), false);
				}
				imageHelper.captureImage();
				handleNewImage(photoPath);
			} else {
				// Rebuilds whichever grid is showing, so files added, renamed or moved in other
				// activities appear on return.
				if(recordingsRButton.isChecked()){
					initPhotosGrid();
				} else if(foldersRButton.isChecked()){
					initFoldersGrid();
				}
			}
			// Clears the flag and the stored URI, so a later resume does not handle the same photo
			// again.
			PreferenceConnector.writeBoolean(this, "takePhotoFromGrid", false);
			PreferenceConnector.getEditor(this).remove("photoUriFromGrid").commit();
	
			// Reloads folder paths on every resume; the folder count read in onItemLongClick and
			// hideImageRenameLayout comes from this adapter.
			mFoldersAdapter.setFolderPaths();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Leaves each temporary mode (export, rename, folder picker, edit) so the activity comes
		// back in plain browse state. The back button click runs the back branch of onClick,
		// because the rename hide methods reattach its listener first.
		if(exportLayout.getVisibility() == View.VISIBLE){
			exportModeOff();
		}
		if (renameImageLayout.getVisibility() == View.VISIBLE) {
			if(recordingsRButton.isChecked()){
				hideImageRenameLayout();
			}
			if(foldersRButton.isChecked()){
				hideImageRenameLayoutOnFoldersGrid();
			}
		} 
		if(folderPickerBar.getVisibility() == View.VISIBLE){
			hideFolderPickerBar();
		}
		if(backButton.getVisibility() == View.VISIBLE){
			backButton.performClick();
		}
		grid.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				// Only switches to the photos tab and reapplies the stored locale; the captured
				// file itself is handled in onResume, which runs after this callback.
				recordingsRButton.setChecked(Boolean.TRUE);
				LocaleDelegate.updateConfiguration(this, LocaleDelegate.getPreferenceLocale(this));
				
				if (resultCode == RESULT_OK) {
					if (imageReturnedIntent != null) {
						Log.d(getClass().getSimpleName(), "imageReturnedIntent is not null");
					} else {
						Log.d(getClass().getSimpleName(), "imageReturnedIntent is null");
					}
				}
				break;
			case REQUEST_CODE_GALLERY:
				recordingsRButton.setChecked(Boolean.TRUE);
				if (resultCode == RESULT_OK) {
					// imageHelper was created in openGallery before the picker started; a
					// recreated activity builds it again.
					if (imageHelper == null) {
						imageHelper = new ImageCaptureHelper(this, this, BoschToolboxUtil.getCapturedImagesDirectory(this), false);
					}
					// The picked gallery item is resolved to a local path, which then takes the
					// same route as a camera shot.
					String path = imageHelper.getImageFromGallery(imageReturnedIntent);
					handleNewImage(path);
				}
				break;
			case REQUEST_CODE_NEW_FOLDER:
				if (resultCode == RESULT_OK) {
					// NewFolder returns the chosen name in its extras, and createNewFolder reads
					// it from there.
					createNewFolder(imageReturnedIntent);
				}
				break;
		}
	}

	/**
	 * Hands the current tutorial (INFO) setting across a configuration change; initUI reads it
	 * back and writes it to preferences.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final Boolean showTutorial = PreferenceConnector.readBoolean(this, "INFO", true);
		return showTutorial;
	}

	@Override
	public void onClick(final View v) {

		// Dispatches on the clicked view id; each edit or rename mode detaches some of these
		// listeners, and these branches reattach them.
		if (v.getId() == R.id.camera_measure_export) {
			showExportDialog();
		} else if (v.getId() == R.id.camera_measure_camera) {
			showPickImageSourceDialog();
		} else if (v.getId() == R.id.camera_measure_preferences) {
			final Intent i = new Intent(this, MeasuringCameraSettings.class);
			startActivity(i);
		} else if (v.getId() == R.id.measuring_camera_recordings_button) {
			// Switching to photos leaves edit and export modes in both adapters and reattaches the
			// folder button and grid taps that edit modes remove.
			backButton.setVisibility(View.GONE);
			mFoldersAdapter.setItemInEditMode(Boolean.FALSE);
			mPhotosAdapter.setItemInEditMode(Boolean.FALSE, mPhotosAdapter.getCount());
			grid.setAdapter(mPhotosAdapter);
			foldersRButton.setOnClickListener(this);
			grid.setOnItemClickListener(this);
			exportModeOff();
		} else if (v.getId() == R.id.measuring_camera_folders_button) {
			// Switching to folders also closes an open rename bar and reattaches the listeners
			// that rename removed.
			mPhotosAdapter.setItemInEditMode(Boolean.FALSE, mPhotosAdapter.getCount());
			mPhotosAdapter.reverseDimming();
			backButton.setVisibility(View.GONE);
			grid.setAdapter(mFoldersAdapter);
			recordingsRButton.setOnClickListener(this);
			hideFolderPickerBar();
			if (renameImageLayout.getVisibility() == View.VISIBLE) {
				renameImageLayout.setVisibility(View.GONE);
				enableListeners();
				dismissKeyboard();
			}
			exportModeOff();
		} else if (v.getId() == R.id.measuring_camera_menu_toggle_back_button) {
			// Leaves edit mode only for the tab that is showing; the photos tab also hides the
			// folder picker and reattaches its own radio button.
			backButton.setVisibility(View.GONE);	
			if(recordingsRButton.isChecked()){
				mPhotosAdapter.setItemInEditMode(Boolean.FALSE, mPhotosAdapter.getCount());
				mPhotosAdapter.reverseDimming();
				grid.setAdapter(mPhotosAdapter);
				recordingsRButton.setOnClickListener(this);
				hideFolderPickerBar();

			} else if(foldersRButton.isChecked()){
				mFoldersAdapter.setItemInEditMode(Boolean.FALSE);
				grid.setAdapter(mFoldersAdapter);
				enableBottomToolbarListeners();
				foldersRButton.setOnClickListener(this);
				grid.setOnItemClickListener(this);
			}

		} else if (v.getId() == R.id.folders_slider_move_button) {
			// Moves the selected photos into the folder picked in the gallery, then clears the
			// selection and hides the button until a new selection is made.
			moveSelectedImages(targetDirPath);
			mPhotosAdapter.clearExportPhotoPositions();
			moveButton.setVisibility(View.GONE);
		} else if(v.getId() == R.id.rename_toolbar_button_cancel){
			// Cancel restores listeners, removes dimming and returns folders to edit mode, since
			// rename was started from there.
			enableListeners();
			if(recordingsRButton.isChecked()){
				hideImageRenameLayout();
				mPhotosAdapter.reverseDimming();
				grid.setAdapter(mPhotosAdapter);
			} else if(foldersRButton.isChecked()){
				hideImageRenameLayoutOnFoldersGrid();
				mFoldersAdapter.setItemInEditMode(Boolean.TRUE);
				mFoldersAdapter.reverseDimming();
				grid.setAdapter(mFoldersAdapter);
			}
			editName.setText("");
		} else if(v.getId() == R.id.rename_toolbar_button_done){
			renameAction();
		} else if(v.getId() == R.id.export_toolbar_abort_button){
			exportModeOff();
		} else if(v.getId() == R.id.export_toolbar_export_button){
			// Only one of exportEmail or exportGallery acts, using the selection of the adapter
			// for the visible tab. An empty selection exports nothing but still leaves export mode
			// below.
			ArrayList<Integer> positions = mPhotosAdapter.getExportPhotosPositions();
			ArrayList<Integer> foldersPositions = mFoldersAdapter.getExportFoldersPositions();
			if(exportEmail){
				if(recordingsRButton.isChecked() && positions.size() > 0){
					exportImagesViaEmail(positions);
				} else if(foldersRButton.isChecked() && foldersPositions.size() > 0){
					exportFoldersViaEmail(foldersPositions);
				}
				exportEmail = false;
			} else if(exportGallery){
				if(recordingsRButton.isChecked() && positions.size() > 0){
					GalleryExportTask.export(this, mPhotosAdapter, positions);
				} else if(foldersRButton.isChecked() && foldersPositions.size() > 0){
					GalleryExportTask.export(this, mFoldersAdapter, foldersPositions);
				}
				exportGallery = false;
			}
			exportModeOff();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {

		// In print mode the next photo tap prints it and ends the mode; the last tile is the add
		// tile and is ignored.
		if (exportPrint) {
			// The add-photo tile has nothing to print; print mode waits for a photo.
			if (pos == parent.getCount() - 1) {
				return;
			}
			footerBar.setVisibility(View.VISIBLE);
			exportPrint = false;
			final RecordedImage item = mPhotosAdapter.getItem(pos);

			// Print the "_toolbox" variant of the image
			Uri imageUri = Uri.fromFile(new File(item.getPath().replace(".jpg", "_toolbox.jpg")));
			final Intent printIntent = new Intent(this, PrintDialogActivity.class);
			printIntent.setDataAndType(imageUri, "image/jpeg");
			printIntent.putExtra(PrintDialogActivity.TITLE, item.getName());
			startActivity(printIntent);
			exportPrint = false;
			getSupportActionBar().setCustomView(setCustomTitle(getString(R.string.title_measuring_camera)), params);

		} else if (pos == parent.getCount() - 1) {

			// The last tile of the folders grid is the new-folder entry, recognised by its label;
			// on the photos grid the last tile opens the image source chooser unless edit mode is
			// on.
			if (getString(R.string.new_folder).equals(parent.getItemAtPosition(pos))) {

				mFoldersAdapter.setItemInEditMode(Boolean.FALSE);
				grid.setAdapter(mFoldersAdapter);
				final Intent i = new Intent(this, NewFolder.class);
				startActivityForResult(i, REQUEST_CODE_NEW_FOLDER);
			} else {
				if (!mPhotosAdapter.isItemInEditMode()) {
					showPickImageSourceDialog();
				}
			}
		} else {
			// Other tiles open the photo or folder, except in export mode, where taps are left to
			// the adapter.
			if(recordingsRButton.isChecked()){
				if(!mPhotosAdapter.isInExportMode()){
					final Intent i = new Intent(this, ImageDetails.class);
					String path = mPhotosAdapter.getItemImagePath(pos);
					i.putExtra(ImageDetails.IMAGE_PATH, path);
					startActivity(i);
				}
			} else if(foldersRButton.isChecked()){
				if(!mFoldersAdapter.isInExportMode()){
					final Intent i = new Intent(this, FolderBrowser.class);
					i.putExtra("folder_path", mFoldersAdapter.getItem(pos));
					// FolderBrowser receives the folder count along with the folder path.
					i.putExtra("dir_count", mFoldersAdapter.getCount());
					startActivity(i);
				}

			}
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int pos, final long id) {

		// On the photos tab, a long press enters multi-select edit mode. The folder picker appears
		// only when the folders adapter holds more than one entry, and the picker adapter is
		// rebuilt so it lists the current folders.
		if (recordingsRButton.isChecked()) {
			backButton.setVisibility(View.VISIBLE);
			if (mFoldersAdapter.getCount() > 1) {
				showFolderPickerBar();
			}
			mFoldersSlidingAdapter = new MeasuringCameraFoldersGridAdapter(this, this, BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders)), false, false);
			foldersSliderGallery.setAdapter(mFoldersSlidingAdapter);
			mPhotosAdapter.setItemInEditMode(Boolean.TRUE, mFoldersAdapter.getCount());
			// The photos radio button is detached while editing; the back or folders buttons
			// restore it.
			recordingsRButton.setOnClickListener(null);
			return true;

		} else {

			if(foldersRButton.isChecked()){
				// On the folders tab, only a real folder (not the new-folder tile) enters edit
				// mode. Its name is prefilled for renaming, and the footer and grid taps are
				// detached.
				if (!getString(R.string.new_folder).equals(parent.getItemAtPosition(pos))) {
					backButton.setVisibility(View.VISIBLE);
					editName.setText(ImageHelper.getImageNameAndExtensionFromImagePath(mFoldersAdapter.getItem(pos)));
					mFoldersAdapter.setItemInEditMode(Boolean.TRUE);
					disableBottomToolbarListeners();
					foldersRButton.setOnClickListener(null);
					return true;
				}
			}
		}
		// A long press that started no edit mode is left unconsumed, so it acts as a tap.
		return false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = true;

		// Clears any rename state and keyboard before finishing the activity.
		if (item.getItemId() == android.R.id.home) {
			dismissKeyboard();
			enableListeners();
			grid.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			segmentedBarDimmer.setVisibility(View.GONE);
			renameImageLayout.setVisibility(View.GONE);
			// The footer is shown again in case a rename had hidden it.
			renameImageLayout.setVisibility(View.GONE);
			footerBar.setVisibility(View.VISIBLE);
			finish();
		} else if (item.getItemId() == R.id.tutorial_menu_item) {
			showTutorial();
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tutorial_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBitmapLoaded(final RecordedImage recordedImage) {
		// ImageHelper.loadImages delivers images through this callback, and each one is appended
		// to the photos adapter as it arrives.
		mPhotosAdapter.addItem(recordedImage);
	}

	@Override
	public void startCamera() {

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// The flag and output URI go into preferences rather than fields, so onResume can find
			// the shot even if the activity was recreated while the camera app ran.
			PreferenceConnector.writeBoolean(this, "takePhotoFromGrid", true);
			imageHelper = new ImageCaptureHelper(this, this, BoschToolboxUtil.getCapturedImagesDirectory(this), false);

			PreferenceConnector.writeString(this, "photoUriFromGrid", imageHelper.getCurrentUri().toString());

			final Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageHelper.getCurrentUri());
			startActivityForResult(takePicture, REQUEST_CODE_CAMERA);

		} else {
			// Devices without a camera get only a toast, and no flag is written.
			Toast.makeText(this, getString(R.string.camera_required), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void openGallery() {
		// Created here so onActivityResult can resolve the picked image with it.
		imageHelper = new ImageCaptureHelper(this, this, BoschToolboxUtil.getCapturedImagesDirectory(this), false);

		Intent pickPhoto = new Intent();
		pickPhoto.setAction(Intent.ACTION_PICK);
		pickPhoto.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickPhoto.setType("image/*");
		startActivityForResult(pickPhoto, REQUEST_CODE_GALLERY);

	}

	@Override
	public void onDeleteImage(final int position) {
		// Only asks for confirmation; the item is removed in onDelete once the dialog confirms,
		// while the media scan is requested right away.
		showDeleteDialog(position);
		ImageHelper.requestMediaScan(this);
	}

	@Override
	public void onRenameImage(final int position) {
		// Remembers the photo for renameAction and prefills its name with every "/" removed, e.g.
		// "/IMG_1" becomes "IMG_1".
		imagePosition = position;
		RecordedImage image = mPhotosAdapter.getItem(position);
		if(image != null){
			editName.setText(image.getName().replace("/", ""));
		}
		disableListeners();

		grid.setBackgroundColor(getResources().getColor(R.color.bg_dimmer));
		mPhotosAdapter.dimmUnselectedItems(position);
		showImageRenameLayout();
		ImageHelper.requestMediaScan(this);
	}

	@Override
	public void onRenameFolder(final int position) {
		// Remembers the folder for renameAction, leaves folder edit mode and dims all folders
		// except the one being renamed.
		folderPosition = position;
		disableListeners();
		showImageRenameLayoutOnFoldersGrid();
		mFoldersAdapter.setItemInEditMode(Boolean.FALSE);
		grid.setAdapter(mFoldersAdapter);
		mFoldersAdapter.dimmUnselectedItems(position);
		editName.setText(ImageHelper.getImageNameAndExtensionFromImagePath(mFoldersAdapter.getItem(position)));
		ImageHelper.requestMediaScan(this);
	}

	@Override
	public void onSelectImage(final int position) {
		// The move button needs both at least one selected photo and a target folder chosen in the
		// picker.
		if (mPhotosAdapter.getSelectedImagePositions().size() >= 1) {
			if(targetDirPath != null){
				moveButton.setVisibility(View.VISIBLE);
			}
		}
		Log.d(TAG, "on Select Image Position: " + position);
		Log.d(TAG, "Selected items position: " + mPhotosAdapter.getSelectedImagePositions().size());
	}

	@Override
	public void onDeselectImage(final int position) {
		// Hides the move button once the last selected photo is deselected.
		if (mPhotosAdapter.getSelectedImagePositions().size() < 1) {
			moveButton.setVisibility(View.GONE);
		}
		Log.d(TAG, "on Deselect Image Position: " + position);
		Log.d(TAG, "Selected items position: " + mPhotosAdapter.getSelectedImagePositions().size());
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View v, final int pos, final long id) {
		// The picker gallery shows mFoldersSlidingAdapter but the position is looked up in
		// mFoldersAdapter, so both must list folders in the same order.
		targetDirPath = mFoldersAdapter.getItem(pos);
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	public void closeTutorial() {
		// Pops the back stack entry added by showTutorial.
		getSupportFragmentManager().popBackStack();
	}
	
	public void closeDownloadFragment() {
		// Pops the back stack entry added for the download fragment in onCreate.
		getSupportFragmentManager().popBackStack();
	}

	public void watchTutorialVideo() {
		final String urlVideo = "http://m.tools-vendor.example/toolbox-video/";
		// Opens the tutorial video in a viewer app, then removes the tutorial overlay.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideo)));
		closeTutorial();
	}

	private void initUI() {
		// A value retained over a configuration change overrides the stored INFO setting before it
		// is read below.
		final Boolean showTutorial = (Boolean) getLastCustomNonConfigurationInstance();
		if (showTutorial != null) {
			Log.d(TAG, "Show tutorial: " + showTutorial);
			PreferenceConnector.writeBoolean(this, "INFO", showTutorial);
		}

		// Show the tutorial while the info setting is enabled
		if (PreferenceConnector.readBoolean(this, "INFO", true)) {
			showTutorial();
		}

		mFoldersAdapter = new MeasuringCameraFoldersGridAdapter(this, this, BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders)), true);

		exportButton = (Button) findViewById(R.id.camera_measure_export);
		cameraButton = (Button) findViewById(R.id.camera_measure_camera);
		preferencesButton = (Button) findViewById(R.id.camera_measure_preferences);
		enableBottomToolbarListeners();

		recordingsRButton = (RadioButton) findViewById(R.id.measuring_camera_recordings_button);
		foldersRButton = (RadioButton) findViewById(R.id.measuring_camera_folders_button);
		foldersRButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.measuring_camera_menu_toggle_back_button);
		backButton.setOnClickListener(this);

		grid = (GridView) findViewById(R.id.measuring_camera_recordings_grid);

		enableListeners();

		folderPickerBar = (RelativeLayout) findViewById(R.id.folders_slider_folder_picker_bar);
		foldersSliderGallery = (Gallery) findViewById(R.id.folders_slider_gallery);

		// The picker reacts to selection, not taps; onItemSelected sets the move target.
		foldersSliderGallery.setOnItemClickListener(null);
		foldersSliderGallery.setOnItemSelectedListener(this);
		moveButton = (Button) findViewById(R.id.folders_slider_move_button);
		moveButton.setOnClickListener(this);

		footerBar = (LinearLayout) findViewById(R.id.footer);

		renameImageLayout = (AnimatedLinearLayout) findViewById(R.id.measuring_camera_rename_toolbar);
		exportLayout = (AnimatedLinearLayout) findViewById(R.id.measuring_camera_export_toolbar);

		segmentedBarDimmer = (LinearLayout) findViewById(R.id.measuring_camera_dimmer);
		buttonRenameImageCancel = (Button) findViewById(R.id.rename_toolbar_button_cancel);
		buttonRenameImageCancel.setOnClickListener(this);
		buttonRenameImageDone = (Button) findViewById(R.id.rename_toolbar_button_done);
		buttonRenameImageDone.setOnClickListener(this);
		
		abortExportButton = (Button) findViewById(R.id.export_toolbar_abort_button);
		abortExportButton.setOnClickListener(this);
		confirmExportButton = (Button) findViewById(R.id.export_toolbar_export_button);
		confirmExportButton.setOnClickListener(this);

		editName = (EditText) findViewById(R.id.rename_toolbar_edit_name);
		// The keyboard Done action renames just like the done button; other editor actions are not
		// consumed.
		editName.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE){
					renameAction();
					return true;
				}
				return false;

			}
		});
	}

	private void initPhotosGrid() {

		// A new adapter is filled by loadImages through onBitmapLoaded. Errors are only printed,
		// and the picker adapter is rebuilt so it matches the current folders.
		try {
			mPhotosAdapter = new MeasuringCameraPhotosGridAdapter(this, this);
			ImageHelper.loadImages(this, this, BoschToolboxUtil.getCapturedImagesDirectory(this));
			grid.setAdapter(mPhotosAdapter);

			mFoldersSlidingAdapter = new MeasuringCameraFoldersGridAdapter(this, this, BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders)), false, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initFoldersGrid() {
		mFoldersAdapter = new MeasuringCameraFoldersGridAdapter(this, this, BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders)), Boolean.TRUE);
		grid.setAdapter(mFoldersAdapter);
	}

	private void showTutorial() {

		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The tag check keeps a second tutorial from stacking when one is already shown.
		if (getSupportFragmentManager().findFragmentByTag("tFragment") == null) {
			final Fragment tFragment = TutorialFragment.newInstance();
			ft.add(android.R.id.content, tFragment, "tFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	private void showExportDialog() {		
		// Edit mode is ended first, so the export mode that follows starts from a plain grid.
		mPhotosAdapter.setItemInEditMode(Boolean.FALSE, mPhotosAdapter.getCount());
		backButton.setVisibility(View.GONE);
		final FragmentManager fm = getSupportFragmentManager();
		final String exportDialogTAG = "export";
		// The tag check prevents a second export dialog on repeated taps.
		if (fm.findFragmentByTag(exportDialogTAG) == null) {
			DialogFragment exportDialog = new ExportDialogFragment(this);
			exportDialog.show(fm, exportDialogTAG);
		}
	}

	private void showPickImageSourceDialog() {
		mPhotosAdapter.setItemInEditMode(Boolean.FALSE, mPhotosAdapter.getCount());
		backButton.setVisibility(View.GONE);
		DialogFragment cisdFragment = new ChooseImageSourceDialogFragment(this);
		cisdFragment.show(getSupportFragmentManager(), "spisDialog");
	}

	private void showDeleteDialog(final int position) {
		final DialogFragment dFragment = new DeleteItemDialog(this, position);
		dFragment.show(getSupportFragmentManager(), "dDialog");
	}

	private void startImageDetailsActivity(final String path) {
		final Intent i = new Intent(this, ImageDetails.class);
		i.putExtra(ImageDetails.IMAGE_PATH, path);
		startActivity(i);
	}

	private void createNewFolder(final Intent imageReturnedIntent) {
		final String name = imageReturnedIntent.getExtras().getString("new_folder_name");

		// The new folder is resolved under the image folders directory; a name that already exists
		// gets a toast and no change.
		final File f = new File(BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders) + File.separator + name));
		if (!f.exists()) {
			f.mkdir();
			mFoldersAdapter.setFolderPaths();
		} else {
			Toast.makeText(this, getString(R.string.invalid_folder_name), Toast.LENGTH_SHORT).show();
		}
		ImageHelper.requestMediaScan(this);
	}

	private View setCustomTitle(final String title) {
		// Inflates the shared title layout; every title change builds a fresh view through this.
		final TextView v = (TextView) LayoutInflater.from(MeasuringCamera.this).inflate(R.layout.actionbar_title, null);
		v.setText(title);
		return v;
	}

	private void moveSelectedImages(final String dir) {
		// Moves the selected photos into dir, then refreshes the picker and the media index.
		mPhotosAdapter.moveSelectedItems(this, mPhotosAdapter.getSelectedImagePositions(), dir);
		mFoldersSlidingAdapter.notifyDataSetChanged();
		ImageHelper.requestMediaScan(this);
	}

	private void showFolderPickerBar() {
		// The picker bar and the footer are never visible together; each of these two methods
		// swaps them.
		foldersSliderGallery.setVisibility(View.VISIBLE);
		folderPickerBar.setVisibility(View.VISIBLE);
		footerBar.setVisibility(View.GONE);
	}

	private void hideFolderPickerBar() {
		foldersSliderGallery.setVisibility(View.GONE);
		folderPickerBar.setVisibility(View.GONE);
		footerBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the rename bar and returns to photo edit mode with the picker showing, since photo
	 * rename starts from that mode.
	 */
	private void hideImageRenameLayout() {
		dismissKeyboard();
		enableListeners();
		grid.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		segmentedBarDimmer.setVisibility(View.GONE);
		mPhotosAdapter.setItemInEditMode(Boolean.TRUE, mFoldersAdapter.getCount());
		renameImageLayout.setVisibility(View.GONE);
		folderPickerBar.setVisibility(View.VISIBLE);
		foldersSliderGallery.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes the rename bar on the folders tab and shows the footer again.
	 */
	private void hideImageRenameLayoutOnFoldersGrid(){
		dismissKeyboard();
		enableListeners();
		grid.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		segmentedBarDimmer.setVisibility(View.GONE);
		renameImageLayout.setVisibility(View.GONE);
		footerBar.setVisibility(View.VISIBLE);
		mPhotosAdapter.setItemInEditMode(Boolean.TRUE, mFoldersAdapter.getCount());
	}

	/**
	 * Detaches grid and tab listeners, dims the grid and swaps the footer and picker for the
	 * rename bar with focus and keyboard.
	 */
	private void showImageRenameLayout() {

		disableListeners();
		showKeyboard();
		grid.setBackgroundColor(getResources().getColor(R.color.bg_dimmer));
		segmentedBarDimmer.setVisibility(View.VISIBLE);
		mPhotosAdapter.setItemInEditMode(Boolean.FALSE, mPhotosAdapter.getCount());
		folderPickerBar.setVisibility(View.GONE);
		foldersSliderGallery.setVisibility(View.GONE);
		footerBar.setVisibility(View.GONE);
		renameImageLayout.setVisibility(View.VISIBLE);

	}
	
	/**
	 * The folders version of the rename layout: it dims the grid, shows the rename bar and leaves
	 * folder edit mode.
	 */
	private void showImageRenameLayoutOnFoldersGrid(){

		disableListeners();
		showKeyboard();
		grid.setBackgroundColor(getResources().getColor(R.color.bg_dimmer));
		segmentedBarDimmer.setVisibility(View.VISIBLE);
		renameImageLayout.setVisibility(View.VISIBLE);
		footerBar.setVisibility(View.GONE);
		mFoldersAdapter.setItemInEditMode(Boolean.FALSE);

	}

	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
	}

	private void showKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard and focuses the name field; any exception is swallowed, so
			// the rename bar still opens.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			editName.setFocusableInTouchMode(Boolean.TRUE);
			editName.requestFocus();

		} catch (Exception e) {

		}
	}
	
	/**
	 * Leaves the footer buttons attached; disableBottomToolbarListeners detaches those separately.
	 */
	private void disableListeners(){
		backButton.setOnClickListener(null);
		grid.setOnItemClickListener(null);
		grid.setOnItemLongClickListener(null);
		recordingsRButton.setOnClickListener(null);
		foldersRButton.setOnClickListener(null);
	}
	
	/**
	 * Reattaches every listener removed by either disable method, footer buttons included.
	 */
	private void enableListeners(){
		backButton.setOnClickListener(this);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		recordingsRButton.setOnClickListener(this);
		foldersRButton.setOnClickListener(this);
		enableBottomToolbarListeners();
	}
	
	private void disableBottomToolbarListeners(){
		exportButton.setOnClickListener(null);
		cameraButton.setOnClickListener(null);
		preferencesButton.setOnClickListener(null);
		
		// Grid taps are also detached, so folder edit mode cannot open folders.
		grid.setOnItemClickListener(null);
	}
	
	private void enableBottomToolbarListeners(){
		exportButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		preferencesButton.setOnClickListener(this);
	}
	
	private void exportModeOff(){
		// Resetting the adapter on the grid redraws tiles without selection marks. Only the photo
		// selection is cleared here; folder selections are cleared in exportFoldersViaEmail.
		exportLayout.hide();
		footerBar.setVisibility(View.VISIBLE);
		if(recordingsRButton.isChecked()){
			mPhotosAdapter.setItemInExportMode(Boolean.FALSE);
			grid.setAdapter(mPhotosAdapter);
			mPhotosAdapter.clearExportPhotoPositions();
		} else if(foldersRButton.isChecked()){
			mFoldersAdapter.setInExportMode(Boolean.FALSE);
			grid.setAdapter(mFoldersAdapter);
		}
		getSupportActionBar().setCustomView(setCustomTitle(getString(R.string.title_measuring_camera)), params);
	}
	
	private void exportModeOn(){
		// Hides the footer so only the export toolbar (abort and export) is active, and switches
		// the visible adapter into selection mode.
		exportLayout.show();
		footerBar.setVisibility(View.GONE);
		if(recordingsRButton.isChecked()){
			mPhotosAdapter.setItemInExportMode(Boolean.TRUE);
			grid.setAdapter(mPhotosAdapter);
		} else if(foldersRButton.isChecked()){
			mFoldersAdapter.setInExportMode(Boolean.TRUE);
			grid.setAdapter(mFoldersAdapter);
		}
	}
	
	private void renameAction(){
		enableListeners();
		if(recordingsRButton.isChecked()){
			// A photo rename reloads the grid and returns to edit mode only when renameImage
			// succeeds; otherwise the rename bar stays open.
			if(ImageHelper.renameImage(this, new File(mPhotosAdapter.getItemImagePath(imagePosition)), editName.getText().toString())){
				hideImageRenameLayout();
				mPhotosAdapter.reverseDimming();
				initPhotosGrid();
				mPhotosAdapter.setItemInEditMode(Boolean.TRUE, mFoldersAdapter.getCount());
				editName.setText("");
			}
		} else if(foldersRButton.isChecked()){
			// A folder rename needs a non-empty name that no other folder uses; e.g. "Garage"
			// while Garage exists only shows a toast.
			if (editName.getText().length() > 0) {

					String newFolderPath = BoschToolboxUtil.getExternalStorageDir(this, getString(R.string.image_folders) + File.separator + editName.getText());
				if (!mFoldersAdapter.checkExistingFolders(newFolderPath)) {
					mFoldersAdapter.renameFolder(folderPosition, newFolderPath);
					hideImageRenameLayoutOnFoldersGrid();
					mFoldersAdapter.reverseDimming();
					grid.setAdapter(mFoldersAdapter);
					editName.setText("");
					backButton.setVisibility(View.GONE);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.invalid_folder_name), Toast.LENGTH_SHORT).show();
				}

			} else if (editName.getText().length() == 0){
				Toast.makeText(getApplicationContext(), getString(R.string.invalid_folder_name), Toast.LENGTH_SHORT).show();
			}
		}
		ImageHelper.requestMediaScan(this);
	}

	private void exportImagesViaEmail(ArrayList<Integer> exportImagePositions) {
		// Sends every selected photo URI as EXTRA_STREAM in one multi-send intent through a
		// chooser, then clears the selection and leaves export mode.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris = mPhotosAdapter.getImageUrisForExport(this, exportImagePositions);

		emailIntent.setType("text/plain");
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		startActivity(Intent.createChooser(emailIntent, "Email:"));

		mPhotosAdapter.clearExportPhotoPositions();
		mPhotosAdapter.setItemInExportMode(Boolean.FALSE);
		grid.setAdapter(mPhotosAdapter);
	}
	
	private void exportFoldersViaEmail(ArrayList<Integer> exportFoldersPositions){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		// The adapter expands the selected folders into the URIs of the images they contain, which
		// are sent in one multi-send intent.
		ArrayList<Uri> uris = mFoldersAdapter.getImageUrisFromExportFolderPositions(this, exportFoldersPositions);

		emailIntent.setType("text/plain");
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		startActivity(Intent.createChooser(emailIntent, "Email:"));

		mFoldersAdapter.clearExportFoldersPositions();
		mFoldersAdapter.setInExportMode(Boolean.FALSE);
		grid.setAdapter(mPhotosAdapter);
	}

	@Override
	public void onEmailExport() {
		// The export tip is shown on the first export of any kind (EXPORT_TIP_FIRST defaults to
		// true) or whenever EXPORT_TIP is on, and the first-time flag is then cleared.
		exportEmail = true;
		exportModeOn();
		getSupportActionBar().setCustomView(setCustomTitle(getString(R.string.export)), params);
		if (PreferenceConnector.readBoolean(this, "EXPORT_TIP", false)||
				PreferenceConnector.readBoolean(this, "EXPORT_TIP_FIRST", true)) {
			showExportInfoDialog();
			PreferenceConnector.writeBoolean(this, "EXPORT_TIP_FIRST", false);
		}
	}

	@Override
	public void onLibraryExport() {
		// Same as email export, but the export toolbar button then runs GalleryExportTask on the
		// selection.
		exportGallery = true;
		exportModeOn();
		getSupportActionBar().setCustomView(setCustomTitle(getString(R.string.export)), params);
		if (PreferenceConnector.readBoolean(this, "EXPORT_TIP", false)||
				PreferenceConnector.readBoolean(this, "EXPORT_TIP_FIRST", true)) {
			showExportInfoDialog();
			PreferenceConnector.writeBoolean(this, "EXPORT_TIP_FIRST", false);
		}
	}

	@Override
	public void onPrint() {
		// Printing picks a single photo, so the photos tab is forced. Export mode is not entered;
		// the footer stays hidden until onItemClick handles the chosen photo.
		exportPrint = true;
		if(foldersRButton.isChecked()){
			recordingsRButton.setChecked(Boolean.TRUE);
		}
		footerBar.setVisibility(View.GONE);
		grid.setAdapter(mPhotosAdapter);

		getSupportActionBar().setCustomView(setCustomTitle(getString(R.string.export)), params);
		if (PreferenceConnector.readBoolean(this, "EXPORT_TIP", false)||
				PreferenceConnector.readBoolean(this, "EXPORT_TIP_FIRST", true)) {
			showExportInfoDialog();
			PreferenceConnector.writeBoolean(this, "EXPORT_TIP_FIRST", false);
		}
	}

	private void showExportInfoDialog() {
		// A plain information dialog whose OK button only closes it.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.export);
		b.setMessage(R.string.tooltip_export_info);
		b.setPositiveButton(android.R.string.ok, null);
		b.show();
	}

	@Override
	public void onDelete(int position) {
		// Called by DeleteItemDialog after confirmation and acts on the tab that is showing; the
		// folders grid is reset on the grid to redraw.
		if(recordingsRButton.isChecked()){
			mPhotosAdapter.removeItem(position);
		} else if(foldersRButton.isChecked()){
			mFoldersAdapter.deleteFolder(position);
			grid.setAdapter(mFoldersAdapter);
		}
		ImageHelper.requestMediaScan(this);
	}

	@Override
	public void onDeleteFolder(int position) {
		// Folders take the same confirmation path as photos; the deletion itself happens in
		// onDelete.
		showDeleteDialog(position);
		ImageHelper.requestMediaScan(this);
	}

}
