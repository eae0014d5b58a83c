/*
 * Backs a photo grid with a list of recorded images that keeps a placeholder entry (null bitmap)
 * at its end, drawn as the "new image" tile. Each row picks one of three layouts from its position
 * and the edit-mode flag, and getView wires that layout's checkboxes and buttons to the
 * EditImageListener. Two position lists hold the user's choices: one for export mode and one for
 * edit mode, later consumed by getImageUrisForExport and moveSelectedItems. Both lists store list
 * indexes, so adding, sorting or removing items changes which image a stored position names.
 */
package de.veldalin.bosch.measuringcamera.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.Measure;
import de.veldalin.bosch.measuringcamera.dto.PinAudio;
import de.veldalin.bosch.measuringcamera.dto.PinText;
import de.veldalin.bosch.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.measuringcamera.listener.EditImageListener;
import de.veldalin.bosch.measuringcamera.util.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MeasuringCameraPhotosGridAdapter extends BaseAdapter{

    private Context mContext;
    private ArrayList<RecordedImage> mRecordedImages;
    private LayoutInflater mInflater;
    private EditImageListener mListener;
    /**
     * When true, every row except the last uses the edit layout with delete, rename and selection
     * controls.
     */
    private boolean isItemInEditMode = false;
    private boolean isInExportMode = false;
    /**
     * Position of the highlighted image; -1 means no highlight, so nothing is dimmed.
     */
    private int selectedItem = -1;

    /**
     * Indexes into mRecordedImages ticked in export mode; they are not shifted when the list
     * changes.
     */
    private ArrayList<Integer> exportPhotosPositions = new ArrayList<>();
    /**
     * Indexes ticked in edit mode; getView consults this list and it can be handed to
     * moveSelectedItems.
     */
    private ArrayList<Integer> selectedImagePositions = new ArrayList<>();
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_EDIT_IMAGE = 1;
    private static final int TYPE_NEW_IMAGE = 2;

    /**
     * The edit-mode selection checkbox gets a listener only when this is above 1; otherwise it is
     * hidden.
     */
    private int directoriesCount;

    public MeasuringCameraPhotosGridAdapter(Context context, EditImageListener listener){
        mContext = context;
        mListener = listener;
        mRecordedImages = new ArrayList<>();
        // An empty adapter therefore still reports a count of 1: the new-image tile.
        mRecordedImages.add(new RecordedImage(null, "new image icon"));

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mRecordedImages.size();
    }

    @Override
    public RecordedImage getItem(int position) {
        return mRecordedImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The last index is always the new-image tile; e.g. three photos plus the placeholder give
        // size 4, so position 3 is TYPE_NEW_IMAGE and positions 0 to 2 depend on edit mode.
        return position == (mRecordedImages.size() - 1) ? TYPE_NEW_IMAGE : (isItemInEditMode() ? TYPE_EDIT_IMAGE : TYPE_IMAGE);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ constants so recycled views are handed back only to rows of
        // the same layout.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);

        try{
            TypeEditImageViewHolder holder;

            // A holder is created only when a layout is inflated and rides along as the view's
            // tag; its fields are refilled on each bind rather than cached.
            if(convertView==null){
                holder = new TypeEditImageViewHolder();
                switch (type){
                    case TYPE_IMAGE:
                        convertView = mInflater.inflate(R.layout.photo_grid_item, parent, false);
                        break;
                    case TYPE_EDIT_IMAGE:
                        convertView = mInflater.inflate(R.layout.photo_grid_item_inedit, parent, false);
                        break;
                    case TYPE_NEW_IMAGE:
                        convertView = mInflater.inflate(R.layout.new_image_gridview_item, parent, false);
                        break;
                }convertView.setTag(holder);
            }
            else{
                holder = (TypeEditImageViewHolder)convertView.getTag();
            }

            // Views are looked up and listeners replaced on every bind so each captured position
            // is the one this row now shows.
            switch (type){
                case TYPE_EDIT_IMAGE:
                    holder.deleteButton = (ImageButton)convertView.findViewById(R.id.photo_grid_item_inedit_delete_button);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mListener!=null){
                                mListener.onDeleteImage(position);
                            }
                        }
                    });

                    holder.renameButton = (ImageButton)convertView.findViewById(R.id.photo_grid_item_inedit_rename_button);
                    holder.renameButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mListener!=null){
                                mListener.onRenameImage(position);
                            }
                        }
                    });

                    holder.selectImageCheckBox = (CheckBox)convertView.findViewById(R.id.photo_grid_item_inedit_checkbox);
                    // Selecting images only makes sense when there is more than one directory to
                    // move them between.
                    if(directoriesCount > 1){
                        holder.selectImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // setChecked on a bind passes through here too, so a position
                                // is added and reported only once, and removed only if held.
                                if(isChecked){
                                    if(!selectedImagePositions.contains(position)){
                                        selectedImagePositions.add(position);
                                        if(mListener!=null){
                                            mListener.onSelectImage(position);
                                        }
                                    }
                                } else if(selectedImagePositions.remove((Integer) position)){
                                    if(mListener!=null){
                                        mListener.onDeselectImage(position);
                                    }
                                }
                            }
                        });
                    } else {
                        holder.selectImageCheckBox.setVisibility(View.GONE);
                    }

                    holder.image = (ImageView)convertView.findViewById(R.id.photo_grid_item_inedit_image);
                    // The row's bitmap comes straight from the list entry at this position.
                    holder.image.setImageBitmap(mRecordedImages.get(position).getBitmap());

                    // setChecked fires the listener set above, which adds a position only once.
                    if(selectedImagePositions.size() > 0 && selectedImagePositions.contains(position)){
                        holder.selectImageCheckBox.setChecked(Boolean.TRUE);
                    } else{
                        holder.selectImageCheckBox.setChecked(Boolean.FALSE);
                    }
                    break;

                case TYPE_IMAGE:
                    // This holder is built fresh each bind and never stored; it only groups the
                    // looked-up views.
                    final TypeImageViewHolder imageHolder = new TypeImageViewHolder();
                    imageHolder.imageView = (ImageView)convertView.findViewById(R.id.photo_grid_item_image);
                    imageHolder.imageView.setImageBitmap(mRecordedImages.get(position).getBitmap());
                    imageHolder.dimmer = (LinearLayout)convertView.findViewById(R.id.photo_grid_item_bg_dimmer);
                    imageHolder.box = (CheckBox) convertView.findViewById(R.id.photo_grid_item_checkbox);
                    // The listener is attached before setChecked below, so restoring the saved
                    // state also passes through it; a position is therefore added only once.
                    imageHolder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked && !exportPhotosPositions.contains(position)){
                                exportPhotosPositions.add(position);
                            } else if (!isChecked){
                                exportPhotosPositions.remove((Integer) position);
                            }
                        }
                    });

                    // Export checkboxes show only while export mode is on; their ticked state is
                    // kept regardless.
                    imageHolder.box.setVisibility(isInExportMode ? View.VISIBLE : View.GONE);

                    // With selectedItem 2, rows 0 and 1 show the dimmer and row 2 does not; with
                    // -1 no row is dimmed.
                    imageHolder.dimmer.setVisibility(position != selectedItem && selectedItem != -1 ? View.VISIBLE : View.GONE);

                    if(exportPhotosPositions.size() > 0 && exportPhotosPositions.contains(position)){
                        imageHolder.box.setChecked(Boolean.TRUE);
                    } else{
                        imageHolder.box.setChecked(Boolean.FALSE);
                    }
                    break;

                case TYPE_NEW_IMAGE:
                    final TypeImageViewHolder newImageHolder = new TypeImageViewHolder();
                    newImageHolder.imageView = (ImageView)convertView.findViewById(R.id.gridview_item_new_image);
                    newImageHolder.dimmer = (LinearLayout)convertView.findViewById(R.id.new_image_gridview_item_bg_dimmer);
                    // The new-image tile is dimmed whenever any image is highlighted.
                    newImageHolder.dimmer.setVisibility(selectedItem == -1 ? View.GONE : View.VISIBLE);
                    break;
            }
        }
        catch(Exception e){
            // Any failure while binding is printed and the view is returned as it stands.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Drops the trailing placeholder, appends the new image, sorts by name ignoring case, then
     * re-appends the placeholder so it stays last. For [b, c, tile] plus a: [b, c] → [b, c, a] →
     * [a, b, c] → [a, b, c, tile].
     */
    public void addItem(RecordedImage bitmap){
        if(mRecordedImages.size() > 0){
            mRecordedImages.remove(mRecordedImages.size() - 1);
        }
        mRecordedImages.add(bitmap);
        Collections.sort(mRecordedImages, new RecordedImageComparator());
        mRecordedImages.add(new RecordedImage(null, "new image icon"));
        notifyDataSetChanged();
    }

    public void removeItem(int position){
        // Deletes the image file through ImageHelper before dropping the entry; every later
        // position shifts down by one.
        ImageHelper.deleteImage(mRecordedImages.get(position).getPath());
        mRecordedImages.remove(position);
        notifyDataSetChanged();
    }

    public String getItemImagePath(int position){
        return mRecordedImages.get(position).getPath();
    }

    /**
     * Moves the selected images to the new directory
     */
    public void moveSelectedItems(Context context, ArrayList<Integer> selectedImagePositions, String targetDirectory){
        ArrayList<RecordedImage> tempItems = new ArrayList<>();
        RecordedImage recordedImage;
        // An image that cannot be moved (moveImage says so) stays in the list and the rest are
        // still moved; the caller's whole selection list is cleared either way.
        for(Integer i : selectedImagePositions){
            recordedImage = mRecordedImages.get(i);
            if(!ImageHelper.moveImage(context, recordedImage, targetDirectory)){
                continue;
            } else{
                tempItems.add(recordedImage);
            }
        }
        // removeAll drops every entry equal to a moved image, in one pass after the loop.
        mRecordedImages.removeAll(tempItems);
        selectedImagePositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Leaving edit mode clears the edit selection and zeroes directoriesCount, so the checkbox
     * stays hidden until a new count is given.
     */
    public void setItemInEditMode(boolean isInEditMode){
        this.isItemInEditMode = isInEditMode;
        if(!isInEditMode){
            clearSelectedItemPositions();
            directoriesCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * The count is stored first and then zeroed again if edit mode is being switched off.
     */
    public void setItemInEditMode(boolean isInEditMode, int directoriesCount){
        this.isItemInEditMode = isInEditMode;
        this.directoriesCount = directoriesCount;
        if(!isInEditMode){
            clearSelectedItemPositions();
            this.directoriesCount = 0;
        }
        notifyDataSetChanged();
    }

    public void setItemInExportMode(boolean isInExportMode){
        this.isInExportMode = isInExportMode;
        notifyDataSetChanged();
    }

    /**
     * No notifyDataSetChanged here, so the dimming appears only on the next bind.
     */
    public void dimmUnselectedItems(int position){
        selectedItem = position;
    }
    public void reverseDimming(){
        // Resets to -1, the no-highlight value checked in getView.
        selectedItem = -1;
    }

    public boolean isInExportMode(){
        return isInExportMode;
    }

    public ArrayList<Integer> getExportPhotosPositions(){
        // Returns the live list, so callers edit the adapter's own export state.
        return exportPhotosPositions;
    }

    public void clearExportPhotoPositions(){
        exportPhotosPositions.clear();
    }

    /**
     * For each chosen photo this collects the measured image if it exists, the file of every audio
     * pin (a plain path, or a content URI found through MediaStore), and a freshly written .txt
     * file for each text pin.
     */
    public ArrayList<Uri> getImageUrisForExport(Context context, ArrayList<Integer> photoPositions){
        ArrayList<Uri> imageUrisForExport = new ArrayList<>();
        for(Integer i : photoPositions){
            RecordedImage ri = mRecordedImages.get(i);
            // The measured file path comes from the photo path with its jpg suffix replaced;
            // String.replace swaps every occurrence.
            File f = new File(ri.getPath().replace(ImageHelper.SUFFIX_JPG, ImageHelper.SUFFIX_MEASURED));

            if(f.exists()){
                imageUrisForExport.add(Uri.fromFile(f));
            } try {
                File fJson = new File(ri.getPath().replace(ImageHelper.SUFFIX_JPG, ImageHelper.SUFFIX_JSON));
                FileInputStream fis = new FileInputStream(fJson);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads the JSON in 4 KiB chunks into memory.
                byte[] buffer = new byte[1024*4];
                int n = 0;
                while ((n = fis.read(buffer)) != -1){
                    baos.write(buffer, 0, n);
                }fis.close();
                baos.close();
                // ByteArrayOutputStream.toString decodes with the platform default charset.
                String json = baos.toString();

                Measure measure = Measure.load(json);
                for (PinAudio pin : measure.getAudioPins()) {
                    // The app's own recorder leaves a plain file path; a system recorder a content URI.
                    if (Uri.parse(pin.getUri()).getScheme() == null) {
                        imageUrisForExport.add(Uri.fromFile(new File(pin.getUri())));
                        continue;
                    }
                    String[] proj = {MediaStore.Audio.Media.DATA};
                    // Asks MediaStore for the DATA column of the content URI to get a file path.
                    Cursor cursor = context.getContentResolver().query(Uri.parse(pin.getUri()), proj, null, null, null);
                    // A content URI that gives no cursor or no row is skipped.
                    if (cursor == null) {
                        continue;
                    }
                    // Only the first row is used.
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        Uri u = Uri.fromFile(new File(path));
                        imageUrisForExport.add(u);
                    }
                    cursor.close();
                }
                // Text pin files are numbered from 01 for each photo.
                int j = 1;
                for (PinText pin : measure.getTextPins()) {
                    // Everything up to and including the last '/'; e.g. "/d/p.jpg" gives "/d/".
                    String folder = ri.getPath().substring(0,ri.getPath().lastIndexOf('/') + 1);
                    // From the last '/' up to the last '.', so the slash is included; "/d/p.jpg"
                    // gives "/p", and the first text pin becomes "/d/" + "/p" + "_01.txt".
                    String imageName = ri.getPath().substring(ri.getPath().lastIndexOf('/'), ri.getPath().lastIndexOf('.'));

                    File textPinFile = new File(folder + imageName + "_" + String.format("%02d", j) + ".txt");

                    // FileWriter replaces any file of the same name, so each export rewrites the
                    // text pin files.
                    FileWriter fw = new FileWriter(textPinFile);

                    if(!TextUtils.isEmpty(pin.getText())) {
                        // The line separator (default "\n") is rewritten as "\r\n" throughout the
                        // pin text.
                        fw.write(pin.getText().replace(System.getProperty("line.separator", "\n"), "\r\n"));
                    }
                    fw.close();

                    Uri u = Uri.fromFile(textPinFile);
                    imageUrisForExport.add(u);
                    j++;
                }
            } catch (FileNotFoundException e){}
            catch (IOException e){}
        }
        return imageUrisForExport;
    }

    public ArrayList<Integer> getSelectedImagePositions(){
        // Returns the live list, the same one getView updates.
        return selectedImagePositions;
    }

    public void clearSelectedItemPositions(){
        selectedImagePositions.clear();
    }

    public boolean isItemInEditMode(){
        return isItemInEditMode;
    }

    private class RecordedImageComparator implements Comparator<RecordedImage> {
        @Override
        public int compare(RecordedImage lhs, RecordedImage rhs) {
            // Case-insensitive name order, so "apple" and "Banana" sort as apple, Banana.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Holder attached as the tag of every inflated row, whatever its layout.
     */
    static class TypeEditImageViewHolder{
        ImageView image;
        ImageButton renameButton;
        ImageButton deleteButton;
        CheckBox selectImageCheckBox;
    }

    /**
     * Groups the views of a plain image row or the new-image tile.
     */
    static class TypeImageViewHolder{
        ImageView imageView;
        LinearLayout dimmer;
        CheckBox box;
    }
}
