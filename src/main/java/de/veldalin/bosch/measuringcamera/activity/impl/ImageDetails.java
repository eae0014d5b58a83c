/*
 * Shows one photo with its measurement drawing and lets the user add lines, arcs and text, audio
 * or video note pins, rename the photo and move it to another folder. The photo path and an
 * optional drawing path arrive as intent extras. initUI decodes the photo, loads the drawing from
 * its JSON file and hands both to the MeasureImageView, whose added, selected and tapped callbacks
 * decide which menu strip shows. New lines and arcs collect in newObjects until the confirm item
 * keeps them or back or home removes them. onPause writes the view's measure back to jsonPath, so
 * rename and move update both path fields to keep later saves on the right files.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.measuringcamera.dto.Arc;
import de.veldalin.bosch.measuringcamera.dto.Line;
import de.veldalin.bosch.measuringcamera.dto.Measure;
import de.veldalin.bosch.measuringcamera.dto.Pin;
import de.veldalin.bosch.measuringcamera.dto.PinAudio;
import de.veldalin.bosch.measuringcamera.dto.PinText;
import de.veldalin.bosch.measuringcamera.dto.PinVideo;
import de.veldalin.bosch.measuringcamera.fragment.ImageInfoFragment;
import de.veldalin.bosch.measuringcamera.fragment.NoteAudioFragment;
import de.veldalin.bosch.measuringcamera.fragment.NoteListener;
import de.veldalin.bosch.measuringcamera.fragment.NoteTextFragment;
import de.veldalin.bosch.measuringcamera.fragment.NoteVideoFragment;
import de.veldalin.bosch.measuringcamera.fragment.TooltipFragment;
import de.veldalin.bosch.measuringcamera.helper.AudioRecorder;
import de.veldalin.bosch.measuringcamera.preferences.PreferenceConnector;
import de.veldalin.bosch.measuringcamera.util.ImageHelper;
import de.veldalin.bosch.measuringcamera.util.MediaScanner;
import de.veldalin.bosch.measuringcamera.view.AnimatedLinearLayout;
import de.veldalin.bosch.measuringcamera.view.MeasureImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImageDetails extends WebtrendsSherlockFragmentActivity implements View.OnClickListener, MeasureImageView.ObjectListener, FragmentManager.OnBackStackChangedListener {
	// =============================================================================================
	// Static Constants
	public static final String IMAGE_PATH = "imagePath";
	/**
	 * Intent extra key for the drawing file path; when it is absent or empty, initUI derives the
	 * path from the image path.
	 */
	public static final String JSON_PATH  = "jsonPath";
	public static final String IMAGE_SUFFIX = "_toolbox";
	
	// =============================================================================================
	// Request Codes
	private static final int REQ_RECORD_AUDIO = 1;
	/**
	 * Together with REQ_RECORD_AUDIO above, these codes are passed to startActivityForResult and
	 * matched in onActivityResult, so each value must stay distinct.
	 */
	private static final int REQ_RECORD_VIDEO = 2;
	private static final int REQ_FOLDER = 3;
	
	// =============================================================================================
	// Fields
	private static final String TAG = ImageDetails.class.getSimpleName();
	/**
	 * True while any fragment sits on the back stack; onCreateOptionsMenu then inflates no items.
	 */
	private boolean hideMenu;
	/**
	 * Drawing parsed from jsonPath in initUI; it stays null when the file is missing or unreadable
	 * and is handed to the view either way.
	 */
	Measure measure;
	/**
	 * Centred wrap-content layout reused each time setTitleOnActionBar swaps in a new custom title
	 * view.
	 */
	private ActionBar.LayoutParams params;
	
	// =============================================================================================
	// Views
	MeasureImageView measureview;
	/**
	 * The first four strips form the first menu layer, toggled by showFirstLayer; metrics, pins,
	 * colors and units form the second layer, toggled by showSecondLayer.
	 */
	private AnimatedLinearLayout menuAdd;
	private AnimatedLinearLayout menuEdit;
	private AnimatedLinearLayout menuEditTitle;
	private AnimatedLinearLayout menuEditValue;
	private AnimatedLinearLayout menuMetrics;
	private AnimatedLinearLayout menuPins;
	private AnimatedLinearLayout menuColors;
	private AnimatedLinearLayout menuUnits;
	private EditText editTitle;
	private EditText editValue;
	private Button btnMetrics;
	private Button btnPins;
	private Button btnFolder;
	private Button btnTitle;
	private Button btnTitleCancel;
	private Button btnTitleDone;
	private Button btnValue;
	private Button btnValueCancel;
	private Button btnValueDone;
	private Button btnColors;
	private Button btnUnits;
	private ImageButton btnSingle;
	private ImageButton btnDouble;
	private ImageButton btnArc;
	private Button btnPinText;
	private Button btnAudio;
	private Button btnVideo;
	
	// =============================================================================================
	// Members
	private String imagePath;
	private String jsonPath;
	/**
	 * Lines and arcs drawn since the last confirm. A non-empty list swaps the info item for the
	 * confirm item, and makes back or home remove these objects from the view.
	 */
	private ArrayList<Object> newObjects;
	/**
	 * Most recently added object of any kind; the audio and video result handlers fill in its URI
	 * or drop it.
	 */
	private Object newObject;
	/**
	 * Records which recorder was started for the latest audio pin, because the two return the
	 * recording differently: a filepath extra versus the result data URI.
	 */
	private boolean isInternalAudioRecorder;
	/**
	 * Created with the activity on the main thread; the note openers use it to retry a fragment
	 * transaction 200 ms later.
	 */
	Handler handler = new Handler();
	/**
	 * Full-size photo decoded by decodeBitmap and shown by the measure view.
	 */
	private Bitmap bitmap;
	
    // =============================================================================================
    // Activity LifeCycle Events
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_details);
		ActionBar bar = getSupportActionBar();

		// Centred layout for the custom title view set later by setTitleOnActionBar.
		params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
		
    	// Use a custom title view instead of the default title
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		// Created before initUI registers the view listener, since the view callbacks and
		// onPrepareOptionsMenu read this list.
		newObjects = new ArrayList<Object>();
		// onBackStackChanged flips hideMenu as the info and note fragments are pushed and popped.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		initUI();
	}
	
	// =============================================================================================
	// internal functionalities
	private void initUI() {
		// The listener is attached before the measure is loaded, so later view callbacks reach
		// this activity.
		measureview = (MeasureImageView) findViewById(R.id.image_details_measureview);
		measureview.setListener(this);
		measureview.setMode(MeasureImageView.Mode.PANZOOM);
		// A missing extras bundle throws here and closes the screen; a missing key only yields
		// null and is caught by the steps below.
		try {
			imagePath = getIntent().getExtras().getString(IMAGE_PATH);
			jsonPath = getIntent().getExtras().getString(JSON_PATH);
		} catch (Exception e) {
			finish();
			return;
		}
		
		// Derives the drawing path by swapping the extension, e.g. /pics/IMG_1.jpg gives
		// /pics/IMG_1.json. A null image path, or one with no dot (substring(0, -1)), throws and
		// closes the screen.
		if (TextUtils.isEmpty(jsonPath)) {
			try {
				jsonPath = imagePath.substring(0, imagePath.lastIndexOf('.')) + ".json";	
			} catch (Exception e) {
				finish();
				return;
			}
		}
		
		setTitleOnActionBar(ImageHelper.getImageNameNoExtensionFromImagePath(imagePath));
		
		// Decodes the photo into the bitmap field before the view receives it.
		decodeBitmap();
		measureview.setImageBitmap(bitmap);

		// Reads the whole JSON file through a 4 KB buffer. A missing or unreadable file is
		// ignored, which leaves measure null on a first open.
		try {
			File f = new File(jsonPath);
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int tmp;
			while ((tmp = fis.read(buffer)) != -1) baos.write(buffer, 0, tmp);
			fis.close();
			baos.close();
			// ByteArrayOutputStream.toString decodes the bytes with the platform default charset
			// before Measure parses them.
			measure = Measure.load(baos.toString());
		} catch (FileNotFoundException e) {}
		catch (IOException e) {}
				
		measureview.setMeasure(measure);
		measureview.setMode(MeasureImageView.Mode.PANZOOM);

		menuAdd = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_add);
		menuEdit = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_edit);
		menuEditTitle = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_edit_title);
		menuMetrics = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_drawing);
		menuPins = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_pins);
		menuEditValue = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_edit_value);
		menuColors = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_colors);
		menuUnits = (AnimatedLinearLayout) findViewById(R.id.image_details_menu_units);
		// The add strip is the starting menu; the other strips are shown later by showFirstLayer
		// and showSecondLayer.
		menuAdd.show();
		editTitle = (EditText) findViewById(R.id.image_details_edit_title);
		// Shows the soft keyboard when the title field gains focus and hides it when focus leaves;
		// any failure from the input service is swallowed.
		View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (hasFocus) {
						imm.showSoftInput(editTitle, 0);
					} else {
						imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
					}
				} catch (Exception e) {}
			}
		};
		
		editTitle.setOnFocusChangeListener(ofcl);
		editValue = (EditText) findViewById(R.id.image_details_edit_value);
		
		// Same keyboard handling for the value field.
		View.OnFocusChangeListener ofcl2 = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (hasFocus) {
						imm.showSoftInput(editValue, 0);
					} else {
						imm.hideSoftInputFromWindow(editValue.getWindowToken(), 0);
					}
				} catch (Exception e) {}
			}
		};
		
		editValue.setOnFocusChangeListener(ofcl2);
		btnTitle = (Button) findViewById(R.id.image_details_button_title);
		btnTitle.setOnClickListener(this);
		btnMetrics = (Button) findViewById(R.id.image_details_button_metrics);
		btnMetrics.setOnClickListener(this);
		btnPins = (Button) findViewById(R.id.image_details_button_pins);
		btnPins.setOnClickListener(this);
		btnFolder = (Button) findViewById(R.id.image_details_button_folder);
		btnFolder.setOnClickListener(this);
		btnTitleCancel = (Button) findViewById(R.id.image_details_button_edit_title_cancel);
		btnTitleCancel.setOnClickListener(this);
		btnTitleDone = (Button) findViewById(R.id.image_details_button_edit_title_done);
		btnTitleDone.setOnClickListener(this);
		btnValue = (Button) findViewById(R.id.image_details_button_line_value);
		btnValue.setOnClickListener(this);
		btnValueCancel = (Button) findViewById(R.id.image_details_button_edit_value_cancel);
		btnValueCancel.setOnClickListener(this);
		btnValueDone = (Button) findViewById(R.id.image_details_button_edit_value_done);
		btnValueDone.setOnClickListener(this);
		btnColors = (Button) findViewById(R.id.image_details_button_line_color);
		btnColors.setOnClickListener(this);
		btnUnits = (Button) findViewById(R.id.image_details_button_line_unit);
		btnUnits.setOnClickListener(this);
		btnSingle = (ImageButton) findViewById(R.id.image_details_button_single);
		btnSingle.setOnClickListener(this);
		btnDouble = (ImageButton) findViewById(R.id.image_details_button_double);
		btnDouble.setOnClickListener(this);
		btnArc = (ImageButton) findViewById(R.id.image_details_button_arc);
		btnArc.setOnClickListener(this);
		btnPinText = (Button) findViewById(R.id.image_details_button_pin_text);
		btnPinText.setOnClickListener(this);
		btnAudio = (Button) findViewById(R.id.image_details_button_pin_audio);
		btnAudio.setOnClickListener(this);
		btnVideo = (Button) findViewById(R.id.image_details_button_pin_video);
		btnVideo.setOnClickListener(this);
		
		// The keyboard's Done action clicks the Done button, so both run the same rename branch in
		// onClick; other actions are left to default handling.
		editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						btnTitleDone.performClick();
						return true;
					default:
						return false;
				}
			}
		});
		
		// Done on the value field runs the same branch as the value Done button.
		editValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						btnValueDone.performClick();
						return true;
					default:
						return false;
				}
			}
		});
		
		//building colors menu
		{
			// Builds one 48dp square button for each entry in line_color_values. The menu is built
			// only when the values and entries arrays have the same length, and a value
			// Color.parseColor rejects is skipped without a button.
			LinearLayout colorInflateContainer = (LinearLayout) findViewById(R.id.image_details_menu_colors_inflate_container);
			String[] colorValues = getResources().getStringArray(R.array.line_color_values);
			String[] colorEntries = getResources().getStringArray(R.array.line_color_entries);
			if (colorValues.length == colorEntries.length) {
				// 48 * density converts dp to pixels, e.g. 48 * 2.0 = 96 px on a density-2.0
				// screen.
				float density = getResources().getDisplayMetrics().density;
				for(int i = 0; i < colorValues.length; i++) {
					String s = colorValues[i];
					try {
						int c = Color.parseColor(s);
						ImageButton b = new ImageButton(this);
						b.setImageDrawable(new ColorDrawable(c));
						// The tag carries the parsed color int, which the click handler passes to
						// the selected object.
						b.setTag(c);
						b.setPadding(8, 8, 8, 8);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								measureview.setSelectedObjectColor((Integer) v.getTag());								
							}
						});
						colorInflateContainer.addView(b, (int)(48 * density), (int)(48 * density));
					} catch (Exception e) {}
				}
			}
		}
		
		//building units menu
		{
			// The first child is a hide button that sets an empty unit; after it comes one text
			// button for each unit value, labelled with the matching entry. Each click resets
			// every child to the normal color and marks only the clicked button as selected.
			final LinearLayout unitInflateContainer = (LinearLayout) findViewById(R.id.image_details_menu_units_inflate_container);
			String[] unitValues = getResources().getStringArray(R.array.line_unit_values);
			String[] unitEntries = getResources().getStringArray(R.array.line_unit_entries);
			
			final ImageButton hideButton = new ImageButton(this);
			hideButton.setImageResource(R.drawable.units_hide_icon);
			hideButton.setScaleType(ImageView.ScaleType.CENTER);
			hideButton.setBackgroundColor(getResources().getColor(R.color.unit_button_color));
			hideButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					measureview.setSelectedObjectUnit("");
					for (int i=0; i< unitInflateContainer.getChildCount(); i++)
						unitInflateContainer.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.unit_button_color));
					hideButton.setBackgroundColor(getResources().getColor(R.color.unit_selected_button_color));
				}
			});
			// The hide button is added even when the two unit arrays differ in length.
			unitInflateContainer.addView(hideButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		
			// Unit buttons are added only when both arrays have equal length; otherwise the hide
			// button is the only child. The tag holds the unit value, and the text shows its
			// label.
			if (unitValues.length == unitEntries.length) {
				for(int i = 0; i < unitValues.length; i++) {
					String value = unitValues[i];
					String entry = unitEntries[i];
					
					final Button b = new Button(this);
					b.setTag(value);
					b.setText(entry);
					b.setBackgroundColor(getResources().getColor(R.color.unit_button_color));
					b.setTextColor(Color.WHITE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							measureview.setSelectedObjectUnit((String) v.getTag());
							for (int i=0; i< unitInflateContainer.getChildCount(); i++)
								unitInflateContainer.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.unit_button_color));
							b.setBackgroundColor(getResources().getColor(R.color.unit_selected_button_color));
							
						}
					});
					unitInflateContainer.addView(b, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
			}
		}
	}
	
	// =============================================================================================
	// Activity LifeCycle Events
	@Override
	protected void onPause() {
		// Serialises the view's current measure and overwrites jsonPath on every pause, so the
		// file holds the latest edits; an IOException drops this save without notice.
		try {
			String json = measureview.getMeasure().getJson().toString();
			File f = new File(jsonPath);
			FileWriter fos = new FileWriter(f); 
			StringReader sr = new StringReader(json);
			// Copies the JSON text to the file through a 4 KB char buffer.
			char[] data = new char[4096];
			int read = 0;
			while ((read = sr.read(data)) != -1) fos.write(data, 0, read);
			fos.close();
			sr.close();
		} catch (IOException e) {}
		super.onPause();
	}
	
	// =============================================================================================
	// Activity LifeCycle Events
	public void onStart() {
		super.onStart();
		// Starts analytics tracking for this screen; onStop stops it.
		EasyTracker.getInstance().activityStart(this);
	}
	
	// =============================================================================================
	// Activity LifeCycle Events
	public void onStop() {
		// The media scan request is made before the superclass stops the activity.
		ImageHelper.requestMediaScan(this);
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	// =============================================================================================
	// activity hooks
	@Override
	public void onBackPressed() {
		// With unconfirmed lines or arcs, back discards them instead of leaving; because
		// removeNewObjects empties the list, a second back then leaves the screen.
		if (newObjects.size() > 0) 
			removeNewObjects();
		else super.onBackPressed();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key is handled like a tap on empty space through
		// onObjectSelected(null), and the event is not passed to the superclass.
		if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
			onObjectSelected(null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Dispatches every button registered in initUI by identity. Menu buttons open a layer, title
	 * and value buttons run the edit flows, and tool buttons set a drawing mode and hide all
	 * menus.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnTitle) {
			hideSecondLayer();
			showFirstLayer(menuEditTitle);
			
			// Takes the last path segment without its extension, e.g. /sdcard/pics/IMG_1.jpg gives
			// IMG_1; the loop keeps only the final element.
			String[] name = imagePath.substring(0, imagePath.lastIndexOf(".")).split("/");
			String picName = "";
			for (int i = 0; i < name.length; i++)
			{
				if (i == name.length - 1)
					picName = name[i];
			}
			
			// Clearing and then appending leaves the cursor after the name.
			editTitle.setText("");
			editTitle.append(picName);

			editTitle.requestFocus();
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editTitle, 0);
			} catch (Exception e) {}
		}
		
		else if (v == btnMetrics) {
			showSecondLayer(menuMetrics);
		} else if (v == btnPins) {
			showSecondLayer(menuPins);
		} else if (v == btnFolder) {
			// Closes menus and returns to pan-zoom before the picker opens; the move itself
			// happens in onActivityResult under REQ_FOLDER.
			hideSecondLayer();
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
			startActivityForResult(new Intent(this, ImageDetailsFolderPicker.class), REQ_FOLDER);
		} else if (v == btnTitleCancel) {
			hideSecondLayer();
			showFirstLayer(menuAdd);
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
		} else if (v == btnTitleDone) {
			
			// Neither path field changes unless ImageHelper.renameImage reports success; on
			// failure the title strip stays open with the typed name.
			if (editTitle.getText()!= null){
				
				String imageName = editTitle.getText().toString();
				
				File imageFile = new File (imagePath);
				
				boolean done = ImageHelper.renameImage(this, imageFile, imageName);
				
				if (done){
					hideSecondLayer();
					showFirstLayer(menuAdd);
					measureview.setMode(MeasureImageView.Mode.PANZOOM);
					// Both paths follow the new name, so later onPause saves, the info fragment
					// and the title use the renamed files.
					updateImagePath(imageName);
					updateJSONPath(imageName);
					setTitleOnActionBar(ImageHelper.getImageNameNoExtensionFromImagePath(imagePath));
				}
			}			
		} else if (v == btnValue) {
			hideSecondLayer();
			showFirstLayer(menuEditValue);
			editValue.requestFocus();
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editValue, 0);
			} catch (Exception e) {}
		} else if (v == btnValueCancel) {
			hideSecondLayer();
			showFirstLayer(menuEdit);
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
		} else if (v == btnValueDone) {
			// If setting the typed value throws, an empty value is set instead.
			if (editValue.getText()!= null){
				hideSecondLayer();
				showFirstLayer(menuEdit);
				try
				{
					measureview.setSelectedObjectValue(editValue.getText().toString());
				}
				catch (Exception e)
				{
					measureview.setSelectedObjectValue("");
				}
				measureview.setMode(MeasureImageView.Mode.PANZOOM);
				
			}
			
		} else if (v == btnColors) {
			showSecondLayer(menuColors);
		} else if (v == btnUnits) {
			showSecondLayer(menuUnits);
		} else if (v == btnSingle) {
			// The tooltip shows on the first use of this tool, or every time NOTEPAD_TIPS is on;
			// the first-use flag is cleared in either case.
			if (PreferenceConnector.readBoolean(this, "NOTEPAD_TIPS", false)||PreferenceConnector.readBoolean(this, "NOTEPAD_TIP_SINGLE_FIRST", true)){
				TooltipFragment.show(getSupportFragmentManager(), getString(R.string.line_notes_tooltip));
				PreferenceConnector.writeBoolean(this, "NOTEPAD_TIP_SINGLE_FIRST", false);
			}
			// The view now waits for the drawing gesture and reports the finished object through
			// onObjectAdded.
			measureview.setMode(MeasureImageView.Mode.ADD_LINE_SINGLE_ARROW);
			hideAllLayers();
			
		} else if (v == btnDouble) {
			if (PreferenceConnector.readBoolean(this, "NOTEPAD_TIPS", false)||PreferenceConnector.readBoolean(this, "NOTEPAD_TIP_DOUBLE_FIRST", true)){
				TooltipFragment.show(getSupportFragmentManager(), getString(R.string.line_notes_tooltip));
				PreferenceConnector.writeBoolean(this, "NOTEPAD_TIP_DOUBLE_FIRST", false);
			}
			measureview.setMode(MeasureImageView.Mode.ADD_LINE_DOUBLE_ARROW);
			hideAllLayers();
		} else if (v == btnArc) {
			if (PreferenceConnector.readBoolean(this, "NOTEPAD_TIPS", false)||PreferenceConnector.readBoolean(this, "NOTEPAD_TIP_ARC_FIRST", true)){
				TooltipFragment.show(getSupportFragmentManager(), getString(R.string.angle_notes_tooltip));
				PreferenceConnector.writeBoolean(this, "NOTEPAD_TIP_ARC_FIRST", false);
			}
			measureview.setMode(MeasureImageView.Mode.ADD_ARC);
			hideAllLayers();
		} else if (v == btnPinText) {
			// Arc and pin tools follow the same first-use tooltip pattern, each with its own
			// preference flag and tooltip text.
			if (PreferenceConnector.readBoolean(this, "NOTEPAD_TIPS", false)||PreferenceConnector.readBoolean(this, "NOTEPAD_TIP_TEXT_FIRST", true)){
				TooltipFragment.show(getSupportFragmentManager(), getString(R.string.text_notes_tooltip));
				PreferenceConnector.writeBoolean(this, "NOTEPAD_TIP_TEXT_FIRST", false);
			}
			measureview.setMode(MeasureImageView.Mode.ADD_TEXT);
			hideAllLayers();
		} else if (v == btnAudio) {
			if (PreferenceConnector.readBoolean(this, "NOTEPAD_TIPS", false)||PreferenceConnector.readBoolean(this, "NOTEPAD_TIP_AUDIO_FIRST", true)){
				TooltipFragment.show(getSupportFragmentManager(), getString(R.string.audio_notes_tooltip));
				PreferenceConnector.writeBoolean(this, "NOTEPAD_TIP_AUDIO_FIRST", false);
			}
			measureview.setMode(MeasureImageView.Mode.ADD_AUDIO);
			hideAllLayers();
		} else if (v == btnVideo) {
			if (PreferenceConnector.readBoolean(this, "NOTEPAD_TIPS", false)||PreferenceConnector.readBoolean(this, "NOTEPAD_TIP_VIDEO_FIRST", true)){
				TooltipFragment.show(getSupportFragmentManager(), getString(R.string.video_notes_tooltip));
				PreferenceConnector.writeBoolean(this, "NOTEPAD_TIP_VIDEO_FIRST", false);
			}
			measureview.setMode(MeasureImageView.Mode.ADD_VIDEO);
			hideAllLayers();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back while the action bar is hidden only brings the bar back and is consumed; otherwise
		// the superclass decides.
		if (keyCode==android.view.KeyEvent.KEYCODE_BACK&& !getSupportActionBar().isShowing()){
			getSupportActionBar().show();
			handled= true;
		}
		else
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		// While a fragment is on the back stack no items are inflated, yet true is still returned.
		if (!hideMenu){
			getSupportMenuInflater().inflate(R.menu.image_details, menu);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem info = menu.findItem(R.id.menu_image_details_info);
		MenuItem confirm = menu.findItem(R.id.menu_image_details_confirm);
		
		// Items are absent when hideMenu skipped inflation, hence the null check. Otherwise
		// confirm shows only while unconfirmed lines or arcs exist, and info shows when there are
		// none.
		if (info!=null&&confirm!=null){
		if (newObjects.size() > 0) {
			info.setVisible(false);
			confirm.setVisible(true);
		} else {
			info.setVisible(true);
			confirm.setVisible(false);
		}}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Home discards unconfirmed objects and closes the menus; only with nothing pending does
		// it close the screen.
		if (item.getItemId() == android.R.id.home) {
			if (newObjects.size() > 0) {
				removeNewObjects();
				hideAllLayers();
			} else {
				finish();
			}
			handled = true;
		}
		else if (item.getItemId() == R.id.menu_image_details_info) {
			// Pushes the info fragment over the content with the photo path as an argument; its
			// back stack entry sets hideMenu.
			Bundle b = new Bundle();
			b.putString(IMAGE_PATH, imagePath);
			ImageInfoFragment f = new ImageInfoFragment(ImageHelper.getImageNameNoExtensionFromImagePath(imagePath));
			f.setArguments(b);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
			handled = true;
		} else if (item.getItemId() == R.id.menu_image_details_confirm) {
			// Confirm keeps the drawn objects by clearing the pending state, then reruns the
			// selection logic for the view's selected object and returns to pan-zoom.
			newObject = null;
			newObjects = new ArrayList<Object>();
			invalidateOptionsMenu();
			onObjectSelected(measureview.getSelectedObject());
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
			handled = true;
		}
		else
		handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
    // =============================================================================================
    // Results of started activities
	@Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
    	// The internal recorder returns a filepath extra, while an external recorder returns the
    	// data URI; either becomes the pin URI before the audio note opens.
    	if (reqCode == REQ_RECORD_AUDIO) {
			if (resCode == RESULT_OK) {
	        	if (newObject instanceof PinAudio) {
	        		if(isInternalAudioRecorder)
	        		{
	        			((PinAudio)newObject).setUri((data.getStringExtra("filepath")));
	        		}
	        		else
	        		((PinAudio)newObject).setUri(data.getData().toString());
	        		openPinAudioFragment((PinAudio) newObject);
	        	}
			} 
    	else
    	{
    		// fall back to a recording made within the last five minutes
    		try {
    			// Looks in the Sounds folder on external storage, sorts it newest first, and uses
    			// the newest file if it was modified within 300000 ms of now; e.g. a file saved
    			// 120000 ms ago qualifies, one saved 400000 ms ago does not.
    			File f = new File(Environment.getExternalStorageDirectory()+File.separator+"Sounds");
   	        	File[] files = f.listFiles();
   	        	if (files!=null&&files.length>0){
	   	        	// Orders by lastModified descending, so index 0 is the newest file.
	   	        	Arrays.sort(files, new Comparator<File>() {
	   					@Override
	   					public int compare(File lhs, File rhs) {
	   						return lhs.lastModified() > rhs.lastModified() ? -1 : (lhs.lastModified() < rhs.lastModified() ) ? 1 : 0;
	   					}
	   	        		});
	   	        	File lastFile = files[0];
	   	        	if((Calendar.getInstance().getTimeInMillis()-lastFile.lastModified()<300000)){
			        	// The pin URI is set only once the media scan reports a content URI; the
			        	// return skips the removal below while the scan runs.
			        	new MediaScanner(this, lastFile){
	   	        		
	   	        		@Override
	   	        		public void onScanCompleted(String path, Uri uri) {
	   	        			super.onScanCompleted(path, uri);
	   	        			if (uri!=null){
	   		        			((PinAudio)newObject).setUri(uri.toString());
	   		        			openPinAudioFragment((PinAudio)newObject);
	   	        			}
	   	        		}
			        	};
			        	return;
	   	        	}
   	        	}
    		}
     		catch (Exception e) {}
    	//remove object
    		newObject = null;
    		// With no usable recording, newObject is cleared and the view's selected object is
    		// removed.
    		measureview.removeSelected();
    	}
    } 	
    	//returned from video picker
    	if (reqCode == REQ_RECORD_VIDEO){
    		// A picked video's URI goes to the pending video pin, and its note opens; a cancelled
    		// pick clears newObject and removes the view's selected object.
    		if (resCode == RESULT_OK) {
    			if (newObject instanceof PinVideo){
    				((PinVideo)newObject).setUri(data.getData().toString());
    				openPinVideoFragment((PinVideo)newObject);
    			}
    		}
    		else{
	    		newObject = null;
	    		measureview.removeSelected();
    		}
    	}
    	//returned from folder picker
    	if (reqCode == REQ_FOLDER){
    		// The photo moves first; only if that works do the drawing and the _toolbox copy
    		// follow, each ignoring its own failure, e.g. when no such copy exists.
    		if (resCode == RESULT_OK) {
				String newPath = data.getStringExtra(ImageDetailsFolderPicker.PATH);
				File newDirectory = new File(newPath);
				
				try {
					FileUtils.moveFileToDirectory(new File(imagePath), newDirectory, false);
				} catch (Exception e) {
					// The drawing and the measured image stay with the photo that did not move.
					Toast.makeText(this, getString(R.string.invalid_folder_name), Toast.LENGTH_SHORT).show();
					return;
				}
		        try {
		            FileUtils.moveFileToDirectory(new File(jsonPath), newDirectory, false);
		        } catch (Exception e) {
				}
		        try {
		            // The measured copy's name inserts _toolbox before .jpg, e.g. IMG_1.jpg
		            // becomes IMG_1_toolbox.jpg.
		            FileUtils.moveFileToDirectory(new File(imagePath.replace(".jpg", "_toolbox.jpg")), newDirectory, false);
		        } catch (Exception e) {
				}
		        // Later saves in onPause go to the new folder.
		        imagePath = new File(newDirectory, new File(imagePath).getName()).getPath();
		        jsonPath = new File(newDirectory, new File(jsonPath).getName()).getPath();
    		}
    	}
    }
		
	// =============================================================================================
	// Implementation
	@Override
	public void onObjectAdded(Object object) {
		// Only lines and arcs count as unconfirmed. Every added object becomes newObject, and pins
		// go straight to their note editor or media request.
		if (object instanceof Line || object instanceof Arc) {
			newObjects.add(object);
			invalidateOptionsMenu();
		}
		
		newObject = object;
		
		if(object instanceof PinText){
			openPinTextFragment((PinText) newObject);
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
		}
		if(object instanceof PinAudio){
			
			// Uses a system sound recorder if one resolves; otherwise starts AudioRecorder. The
			// flag tells onActivityResult which result format to read.
			Intent i = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			if (isAvailable(this, i)) 
			{
				isInternalAudioRecorder = false;
				startActivityForResult(i, REQ_RECORD_AUDIO);
			}
			else
			{
				Log.w(TAG, "No audio recorder on device");
				isInternalAudioRecorder = true;
				startActivityForResult(new Intent(getApplicationContext(),
						AudioRecorder.class),
						REQ_RECORD_AUDIO);
			}
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
		}
		if(object instanceof PinVideo){
			
			// Lets any app that can pick a video return one; onActivityResult reads its URI under
			// REQ_RECORD_VIDEO.
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("video/*");
			startActivityForResult(i, REQ_RECORD_VIDEO);
			measureview.setMode(MeasureImageView.Mode.PANZOOM);
		}
	}
	
	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY; a null package
	 * manager or an empty result counts as unavailable.
	 */
	public static boolean isAvailable(Context ctx, Intent intent) {
		final PackageManager mgr = ctx.getPackageManager();
		List<ResolveInfo> list = mgr == null ? null :
			mgr.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}
	
	/**
	 * Shows the video note over the content, and removes the pin from the view when the note
	 * deletes it. If the commit throws, e.g. after the state was saved, the same transaction is
	 * tried once more 200 ms later through the handler.
	 */
	private void openPinVideoFragment(PinVideo pin)
	{
		final NoteVideoFragment f = new NoteVideoFragment();
		f.setPin(pin);
		f.setListener(new NoteListener() {
			@Override
			public void onNoteDelete(Pin pin) {
				measureview.remove(pin);
			}
		});
		
		try
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
		}
		catch (Exception e) {
			// retry shortly if the transaction can't be committed now
			 handler.postDelayed(new Runnable() {
	                public void run() {
	                	getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
	                }
	            }, 200);
		}
	}
	/**
	 * Same as the video note, for audio pins.
	 */
	private void openPinAudioFragment(PinAudio pin)
	{
		final NoteAudioFragment  f = new NoteAudioFragment ();
		f.setPin(pin);
		f.setListener(new NoteListener() {
			@Override
			public void onNoteDelete(Pin pin) {
				measureview.remove(pin);
			}
		});
		
		
		try
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
		}
		catch (Exception e) {
			// retry shortly if the transaction can't be committed now
			 handler.postDelayed(new Runnable() {
	                public void run() {
	                	getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
	                }
	            }, 200);
		}
	}
	
	/**
	 * Besides the delete callback, the text note pushes each edited text to the view's selected
	 * object.
	 */
	private void openPinTextFragment(PinText pin)
	{
		final NoteTextFragment f = new NoteTextFragment();
		f.setPin(pin);
		f.setListener(new NoteTextFragment.NoteTextListener() {

			@Override
			public void onTextChanged(String newText) {
				measureview.setSelectedObjectText(newText);
			}
			
			@Override
			public void onNoteDelete(Pin pin) {
				measureview.remove(pin);
			}
		});
		
		
		try
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
		}
		catch (Exception e) {
			// retry shortly if the transaction can't be committed now
			 handler.postDelayed(new Runnable() {
	                public void run() {
	                	getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack(null).commit();
	                }
	            }, 200);

		}
	}
	
	/**
	 * Runs when the view reports a selection, including a selection of nothing.
	 */
	@Override
	public void onObjectSelected(Object object) {
		hideSecondLayer();
		// Selecting while lines or arcs are pending and newObject is neither one of them nor a pin
		// clears the pending list without removing anything, so those objects stay as if
		// confirmed.
		if (!newObjects.contains(newObject) && newObjects.size() > 0 && !(newObject instanceof Pin)) {
			newObjects = new ArrayList<Object>();
			newObject = null;
			invalidateOptionsMenu();
		}
		// The unit button is shown for any selected object except an arc; a null selection leaves
		// it as it was.
		Button btnUnits = (Button) findViewById(R.id.image_details_button_line_unit);
		   
		if (object!=null){
			if(!(object instanceof Arc))
				btnUnits.setVisibility(View.VISIBLE);
			else
				btnUnits.setVisibility(View.GONE);
		}
		// With nothing selected, the add strip is requested only if neither the add nor the edit
		// strip is visible and the view reports no touch in progress; otherwise all layers hide.
		if (object == null) {
			if (!menuAdd.isVisible() && !menuEdit.isVisible()) {
				if (!measureview.isTouching()) {
					showFirstLayer(menuAdd);
				}
			} else hideAllLayers();
		}
		// For a line or arc, the value editor is prefilled with its value; clearing and then
		// appending leaves the cursor after the text.
		if ((object instanceof Line || object instanceof Arc)) {	
			// prefill the value editor with the selected object's value
			if (object instanceof Line) {
				String value = ((Line) object).getValue();
				if (value.length()==0){
					editValue.setText("");
					editValue.append(value);
				}
				else {
					editValue.setText("");
					editValue.append(value);
				}
			}
			if (object instanceof Arc) {
				String value = ((Arc) object).getValue();
				if (value.length()==0){
					editValue.setText("");
				}
				else {
					editValue.setText("");
					editValue.append(value);
				}
			}
		} else {
			hideAllLayers();
		}
	}

	/**
	 * Tapping a pin hides the menus and reopens the note that matches its type; tapping a line or
	 * arc shows the edit strip.
	 */
	@Override
	public void onObjectTapped(Object object) {
		if (object instanceof Pin) {
			hideAllLayers();
			if (object instanceof PinText){
				PinText pin = (PinText)object;
				openPinTextFragment(pin);
			}
				
			
			if (object instanceof PinAudio){
				PinAudio pin = (PinAudio)object;
				openPinAudioFragment(pin);
			}
			
			if (object instanceof PinVideo){
				PinVideo pin = (PinVideo)object;
				openPinVideoFragment(pin);
			}
		}
		if (object instanceof Line || object instanceof Arc) {
			showFirstLayer(menuEdit);
		}
	}

	// =============================================================================================
	// Internal Helpers
	private void removeNewObjects() {
		// Removes each pending line and arc from the view, then resets the pending state so the
		// menu shows info again.
		for (Object o : newObjects) {
			measureview.remove(o);
		}
		newObjects = new ArrayList<Object>();
		newObject = null;
		invalidateOptionsMenu();
	}
	
	/**
	 * Shows the given strip of the first layer and hides the other three; passing null hides all
	 * four, which hideFirstLayer relies on.
	 */
	private void showFirstLayer(AnimatedLinearLayout layout) {
		AnimatedLinearLayout[] menuLayoutArray = {menuAdd, menuEdit, menuEditTitle, menuEditValue};
		for(AnimatedLinearLayout animatedLinearLayout : menuLayoutArray) {
			if (animatedLinearLayout == layout) {
				animatedLinearLayout.show();
			} else {
				animatedLinearLayout.hide();
			}
		}
	}
	
	/**
	 * Same rule for the second layer: only the given strip stays visible, and null hides them all.
	 */
	private void showSecondLayer(AnimatedLinearLayout layout) {
		AnimatedLinearLayout[] menuLayoutArray = {menuMetrics, menuPins, menuColors, menuUnits};
		for(AnimatedLinearLayout animatedLinearLayout : menuLayoutArray) {
			if (animatedLinearLayout == layout) {
				animatedLinearLayout.show();	
			} else {
				animatedLinearLayout.hide();
			}
		}
	}
	
	private void hideFirstLayer() {
		showFirstLayer(null);
	}
	
	private void hideSecondLayer() {
		showSecondLayer(null);
	}
	
	private void hideAllLayers() {
		hideSecondLayer();
		hideFirstLayer();
	}
	
	/**
	 * Replaces the file name and extension with the new name plus ImageHelper.SUFFIX_JPG, e.g.
	 * /pics/IMG_1.jpg with name Kitchen becomes /pics/Kitchen plus that suffix; String.replace
	 * changes every place the old name appears.
	 */
	private void updateImagePath(String newImageName) {
		imagePath = imagePath.replace(ImageHelper.getImageNameAndExtensionFromImagePath(imagePath),
				  newImageName+ImageHelper.SUFFIX_JPG);
	}
	
	/**
	 * Same rename for the drawing path, using ImageHelper.SUFFIX_JSON.
	 */
	private void updateJSONPath(String newJSONName){
		jsonPath = jsonPath.replace(ImageHelper.getImageNameAndExtensionFromImagePath(jsonPath),
        newJSONName+ImageHelper.SUFFIX_JSON);
	}
	
	private void setTitleOnActionBar(String title){
		String imageName = title;
		// A 15-character name containing an underscore, e.g. abcdefg_1234567, shows the
		// image_editing string; any other name is shown as given.
		if ((imageName.length()==15)&&(imageName.contains("_")))
		{
			getSupportActionBar().setCustomView(setCustomTitle(getResources().getString(R.string.image_editing)), params);
		}
		else{
			getSupportActionBar().setCustomView(setCustomTitle(title), params);
		}
	}
	
	private View setCustomTitle(String title){
		    // Inflates the title layout with no parent, so the action bar applies params when it
		    // adds the view.
		    TextView v = (TextView)LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
		    v.setText(title);
		    return v;
	}
	
	public void decodeBitmap(){
		// inSampleSize 1 decodes every pixel. BitmapFactory.decodeFile returns null when the file
		// can't be decoded, and that null reaches the view.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inSampleSize = 1;
		bitmap = BitmapFactory.decodeFile(imagePath, op);
	}

	@Override
	public void onBackStackChanged() {
		// Any back stack entry hides the options items. invalidateOptionsMenu makes
		// onCreateOptionsMenu run again with the new flag.
		if (getSupportFragmentManager().getBackStackEntryCount()>0){
			hideMenu=true;
		}
		else hideMenu=false;
		
		invalidateOptionsMenu();
	}
}
