/*
 * Backs a folder grid or list by listing the subdirectories of a base directory, sorted by path.
 * In grid mode with showNewFolder on, it appends a localized "new folder" label as the last entry.
 * getItemViewType chooses one of three cell layouts for each position, and getView inflates and
 * fills that layout. The edit, export and dimming flags are shared state; their setters refresh
 * the views. Checkbox listeners record checked positions, and
 * getImageUrisFromExportFolderPositions turns such positions into file URIs. Positions index
 * straight into paths, so adding, renaming or deleting a folder changes which folder a stored
 * position names.
 */
package de.veldalin.bosch.measuringcamera.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.Measure;
import de.veldalin.bosch.measuringcamera.dto.PinAudio;
import de.veldalin.bosch.measuringcamera.dto.PinText;
import de.veldalin.bosch.measuringcamera.listener.EditFolderListener;
import de.veldalin.bosch.measuringcamera.util.DirectoryHelper;
import de.veldalin.bosch.measuringcamera.util.ImageHelper;
import de.veldalin.bosch.measuringcamera.view.FolderPreviewView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeasuringCameraFoldersGridAdapter extends BaseAdapter {

	/**
	 * These values lie in 0..2 to match getViewTypeCount, as BaseAdapter requires for view types.
	 */
	private static final int TYPE_FOLDER_PREVIEW = 2;
	private static final int TYPE_NEW_FOLDER = 1;
	private static final int TYPE_FOLDER = 0;

	private LayoutInflater mInflater;
	private EditFolderListener mListener;
	private final Context mContext;

	private List<String> paths;
	/**
	 * Base path with a trailing separator; getView strips it from full paths to show bare folder
	 * names.
	 */
	private String mPath;

	/**
	 * -1 means no selection; otherwise getView dims every folder cell except this position.
	 */
	private int selectedItem = -1;

	private boolean isItemInEditMode = false;

	private boolean isInExportMode = false;

	private boolean isGrid = false;

	/**
	 * Read only by the new-folder cell, which dims whenever this is set, whatever selectedItem is.
	 */
	private boolean dimmed = false;

	private boolean showNewFolder = false;

	/**
	 * Positions of folders whose checkbox is ticked, kept across refreshes until
	 * clearExportFoldersPositions.
	 */
	private ArrayList<Integer> exportFoldersPositions = new ArrayList<Integer>();

	public MeasuringCameraFoldersGridAdapter(final Context context,
			EditFolderListener listener, String path, boolean grid,
			boolean showNewFolder) {
		mContext = context;
		mListener = listener;
		mPath = path + File.separator;
		isGrid = grid;
		this.showNewFolder = showNewFolder;
		// getPaths reads isGrid and showNewFolder, so both must be assigned before this call.
		paths = getPaths(path);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public MeasuringCameraFoldersGridAdapter(final Context context,
			EditFolderListener listener, String path, boolean grid) {
		// Defaults to showing the new-folder entry.
		this(context, listener, path, grid, true);
	}

	@Override
	public int getCount() {
		// getPaths returns null only when the base directory is still missing after mkdirs.
		return paths == null ? 0 : paths.size();
	}

	@Override
	public String getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: a grid with showNewFolder and entries [A, B, C, label] gives TYPE_NEW_FOLDER
		// for position 3 and TYPE_FOLDER for 0 to 2. List mode gives TYPE_FOLDER_PREVIEW for every
		// position. -1 occurs only for a grid position outside the list.
		return position == paths.size() - 1 && isGrid && showNewFolder ? TYPE_NEW_FOLDER
				: position < paths.size() && isGrid ? TYPE_FOLDER
						: !isGrid ? TYPE_FOLDER_PREVIEW : -1;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Rebuilds the list from disk; recorded export positions are kept and may now point at other
	 * folders.
	 */
	public void setFolderPaths() {
		paths = getPaths(mPath);
		notifyDataSetChanged();
	}

	public void addFolder(String folderPath) {
		// The break after the removal matters: going on with the for-each after a remove would
		// throw ConcurrentModificationException.
		for (String string : paths) {
			if (string
					.equals(mContext.getResources().getString(R.string.new_folder))) {
				paths.remove(string);
				break;
			}
		}
		// The "new folder" label is removed first and, where getPaths shows it, appended again
		// after sorting, so it always stays the last entry, which getItemViewType relies on.
		paths.add(folderPath);
		// String order on the full path is case-sensitive, so "B" sorts before "a".
		Collections.sort(paths);
		if (isGrid && showNewFolder) {
			paths.add(mContext.getResources().getString(R.string.new_folder));
		}
		notifyDataSetChanged();
	}

	public void setItemInEditMode(boolean isInEditMode) {
		isItemInEditMode = isInEditMode;
		notifyDataSetChanged();
	}

	public boolean isInExportMode() {
		return isInExportMode;
	}

	public void setInExportMode(boolean isInExportMode) {
		this.isInExportMode = isInExportMode;
		notifyDataSetChanged();
	}

	/**
	 * fromDirectory is a list position; the new entry is re-sorted into place through addFolder.
	 */
	public void renameFolder(int fromDirectory, String newFolderPath) {
		File oldFolder = new File(paths.get(fromDirectory));
		File newFolder = new File(newFolderPath);
		// A failed rename leaves the list as it is on disk.
		if (!oldFolder.renameTo(newFolder)) {
			return;
		}
		paths.remove(paths.get(fromDirectory));
		addFolder(newFolderPath);
	}

	public void dimmUnselectedItems(int position) {
		selectedItem = position;
		dimmed = true;
		notifyDataSetChanged();
	}

	/**
	 * No refresh is requested here, so cells keep their dimmed look until the next
	 * notifyDataSetChanged.
	 */
	public void reverseDimming() {
		selectedItem = -1;
		dimmed = false;
	}

	/**
	 * Compares exact strings against full paths as built by getPaths, so callers must pass that
	 * same form.
	 */
	public boolean checkExistingFolders(String folderPath) {
		for (String string : paths) {
			if (string.equals(folderPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The directory is deleted on disk before its entry leaves the list, and later positions shift
	 * down by one.
	 */
	public void deleteFolder(int position) {
		DirectoryHelper.deleteDirectory(paths.get(position));
		paths.remove(paths.get(position));
		notifyDataSetChanged();
	}

	/**
	 * Creates the base directory on first use; the second exists check catches a failed mkdirs.
	 * Plain files are skipped and only directories become entries.
	 */
	private List<String> getPaths(final String path) {
		List<String> paths = new ArrayList<String>();
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		if (f.exists()) {
			File[] files = f.listFiles();

			for (final File inFile : files) {
				if (inFile.isDirectory()) {
					paths.add(inFile.getPath());
				}
			}
			Collections.sort(paths);
			if (isGrid && showNewFolder) {
				paths.add(mContext.getResources().getString(R.string.new_folder));
			}
		} else {
			paths = null;
		}
		return paths;
	}

	public ArrayList<Integer> getExportFoldersPositions() {
		return exportFoldersPositions;
	}

	public void clearExportFoldersPositions() {
		exportFoldersPositions.clear();
	}

	/**
	 * For each given position, every file ending in SUFFIX_MEASURED is exported with its companion
	 * JSON, found by swapping that suffix in the path. An image whose JSON is missing or
	 * unreadable still contributes its own URI. Any URIs added before a failure stay in the
	 * result.
	 */
	public ArrayList<Uri> getImageUrisFromExportFolderPositions(Context context,
			ArrayList<Integer> exportFoldersPositions) {
		final ArrayList<Uri> imageUrisForExport = new ArrayList<Uri>();
		for (Integer i : exportFoldersPositions) {
			String path = paths.get(i);
			File f = new File(path);
			if (f.exists()) {
				File[] files = f.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(ImageHelper.SUFFIX_MEASURED);
					}
				});

				for (final File image : files) {
					imageUrisForExport.add(Uri.fromFile(image));

					try {
						File fJson = new File(image.getPath().replace(ImageHelper.SUFFIX_MEASURED, ImageHelper.SUFFIX_JSON));
						FileInputStream fis = new FileInputStream(fJson);
						// The whole JSON file is buffered in memory; baos.toString decodes it with
						// the platform default charset.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						final int BUFFER_SIZE = 4096;
						byte[] buffer = new byte[BUFFER_SIZE];
						int read;
						while ((read = fis.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
						fis.close();
						baos.close();
						
						Measure measure = Measure.load(baos.toString());

						// An audio pin holds a plain file path (the app's own recorder) or a
						// content URI, resolved to a file path through the DATA column.
						for (PinAudio pin : measure.getAudioPins()) {
							if (Uri.parse(pin.getUri()).getScheme() == null) {
								imageUrisForExport.add(Uri.fromFile(new File(pin.getUri())));
								continue;
							}
							String[] proj = { MediaColumns.DATA };
							Cursor cursor = context.getContentResolver()
									.query(Uri.parse(pin.getUri()), proj, null, null,
											null);
							// A content URI that gives no cursor or no row is skipped.
							if (cursor == null) {
								continue;
							}
							if (cursor.moveToFirst()) {
								String audioPath = cursor
										.getString(cursor
												.getColumnIndex(MediaColumns.DATA));

								Uri u = Uri.fromFile(new File(audioPath));
								imageUrisForExport.add(u);
							}
							cursor.close();
						}

						// Text pins are numbered from 1 in two digits (01, 02 …); the 100th pin
						// gets three.
						int j = 1;
						for (PinText pin : measure.getTextPins()) {
							// folder keeps everything up to and including the last '/'.
							String folder = image
									.getPath()
									.substring(
											0,
											image.getPath()
													.lastIndexOf('/') + 1);
							// The name starts at the last '/' itself, so for /x/F/pic_toolbox.ext
							// folder is "/x/F/" and imageName is "/pic". The path becomes
							// /x/F//pic_01.txt, which File reduces to /x/F/pic_01.txt.
							String imageName = image
									.getPath()
									.substring(
											image.getPath()
													.lastIndexOf('/'),
											image.getPath()
													.lastIndexOf('.'))
									.replace("_toolbox", "");
							File textPinFile = new File(folder + imageName
									+ "_" + String.format("%02d", j) + ".txt");
							// FileWriter overwrites any text file left by an earlier export.
							FileWriter fw = new FileWriter(textPinFile);
							// A null or empty pin text still yields an empty .txt file. Platform
							// line breaks are rewritten as CRLF.
							if (!TextUtils.isEmpty(pin.getText())) {
								fw.write(pin.getText().replace(
										System.getProperty("line.separator", "\n"), "\r\n"));
							}
							fw.close();

							Uri u = Uri.fromFile(textPinFile);
							imageUrisForExport.add(u);
							j++;
						}
					} catch (FileNotFoundException ex) {
					} catch (IOException e) {
					}
				}
			}
		}
		return imageUrisForExport;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		FolderPreviewHolder previewHolder = null;

		// Image paths are fetched for every position before the type is known, including the
		// new-folder label.
		ArrayList<String> imagePaths = (ArrayList<String>) ImageHelper
				.getImagePathsFromDirectory(paths.get(position));
		String[] strArray = new String[imagePaths.size()];

		int type = getItemViewType(position);

		// A fresh ViewHolder is stored as the tag for all three types, but only folder cells use
		// it.
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
			case TYPE_FOLDER:
				convertView = mInflater.inflate(R.layout.folder_gridview_item,
						parent, false);
				break;
			case TYPE_NEW_FOLDER:
				convertView = mInflater.inflate(
						R.layout.new_folder_gridview_item, parent, false);
				break;
			case TYPE_FOLDER_PREVIEW:
				previewHolder = new FolderPreviewHolder();
				convertView = mInflater.inflate(
						R.layout.folder_preview_layout, parent, false);
				break;
			default:
				break;
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Views are looked up again on every call, so the holder only carries the latest
		// references. Listeners are rebound each time so that the captured position matches the
		// cell's current position.
		switch (type) {
		case TYPE_FOLDER:
			holder.image = (ImageView) convertView
					.findViewById(R.id.folder_gridview_item_image);
			holder.folderPreview = (FolderPreviewView) convertView
					.findViewById(R.id.folder_gridview_item_folder_preview_view);
			holder.folderPreview.setImagePaths(imagePaths.toArray(strArray));
			holder.text = (TextView) convertView
					.findViewById(R.id.folder_gridview_item_name);
			holder.dimmer = (LinearLayout) convertView
					.findViewById(R.id.folder_gridview_item_bg_dimmer);
			holder.box = (CheckBox) convertView
					.findViewById(R.id.folder_gridview_item_checkbox);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.folder_gridview_item_inedit_delete_button);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onDeleteFolder(position);
				}
			});
			holder.renameButton = (ImageView) convertView
					.findViewById(R.id.folder_gridview_item_inedit_rename_button);
			holder.renameButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onRenameFolder(position);
				}
			});

			holder.deleteButton.setVisibility(isItemInEditMode ? View.VISIBLE : View.GONE);
			holder.renameButton.setVisibility(isItemInEditMode ? View.VISIBLE : View.GONE);

			holder.text.setText(paths.get(position).replace(mPath, ""));
			// Dimmed only while some item is selected and this cell is not it.
			if (position != selectedItem && selectedItem != -1) {
				holder.dimmer.setVisibility(View.VISIBLE);
			} else {
				holder.dimmer.setVisibility(View.GONE);
			}

			holder.box.setVisibility(isInExportMode ? View.VISIBLE : View.GONE);
			// Outside export mode the box is hidden and its listener is left as it was.
			if (isInExportMode) {
				holder.box
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								// Positions are recorded, not paths, so the list holds only while
								// paths is unchanged; the state set below passes through here too,
								// so a position is added only once.
								if (isChecked && !exportFoldersPositions.contains(position)) {
									exportFoldersPositions.add(position);
								} else if (!isChecked
										&& exportFoldersPositions
												.contains(position)) {
									exportFoldersPositions.remove(Integer.valueOf(position));
								}
							}
						});
				// A recycled cell shows the state recorded for its own position.
				holder.box.setChecked(exportFoldersPositions.contains(position));
			}
			break;
		case TYPE_NEW_FOLDER:
			LinearLayout newDimmer = (LinearLayout) convertView
					.findViewById(R.id.new_folder_gridview_item_bg_dimmer);

			ImageView newFolder = (ImageView) convertView
					.findViewById(R.id.folder_gridview_item_image);

			TextView newFolderText = (TextView) convertView
					.findViewById(R.id.folder_gridview_item_name);

			// The new-folder image and label hide in export mode, so that cell cannot be picked
			// for export.
			newDimmer.setVisibility(dimmed ? View.VISIBLE : View.GONE);
			newFolder.setVisibility(isInExportMode ? View.GONE : View.VISIBLE);
			newFolderText.setVisibility(isInExportMode ? View.GONE : View.VISIBLE);

			break;

		case TYPE_FOLDER_PREVIEW:
			// A recycled view brings no preview holder along
			if (previewHolder == null) {
				previewHolder = new FolderPreviewHolder();
			}
			previewHolder.folderName = (TextView) convertView
					.findViewById(R.id.folder_preview_item_name);
			previewHolder.folderName.setText(paths.get(position).replace(mPath,
					""));
			previewHolder.folderPreview = (FolderPreviewView) convertView
					.findViewById(R.id.folder_preview_view);
			previewHolder.folderPreview.setImagePaths(imagePaths
					.toArray(strArray));
			break;

		default:
			break;
		}

		return convertView;
	}

	/**
	 * Caches a folder cell's child views; getView refills every field on each bind.
	 */
	static class ViewHolder {
		FolderPreviewView folderPreview;
		ImageView image;
		ImageView deleteButton;
		ImageView renameButton;
		TextView text;
		LinearLayout dimmer;
		CheckBox box;
	}

	/**
	 * Built anew on each getView for list rows, since it is never stored on the view.
	 */
	static class FolderPreviewHolder {
		TextView folderName;
		FolderPreviewView folderPreview;
	}
}
