/*
 * Lets the user pick an image folder from a grid and hands the chosen path back to the caller
 * under the PATH extra. Tapping the entry labelled with the new_folder string launches NewFolder
 * for a result instead. onActivityResult then creates that directory, refreshes the adapter and
 * requests a media scan. Tracking runs both through the Webtrends base class and through
 * EasyTracker.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.measuringcamera.adapter.MeasuringCameraFoldersGridAdapter;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.measuringcamera.util.ImageHelper;

import java.io.File;

/** 
 * Shows a grid of the image folders for the user to choose from.
 * The chosen folder path is returned as a result. The grid also 
 * offers a "New Folder" entry, which opens the "NewFolder" view.
 * */
@SuppressWarnings("deprecation")
public class ImageDetailsFolderPicker extends WebtrendsSherlockFragmentActivity implements OnItemClickListener {

	private MeasuringCameraFoldersGridAdapter mFoldersAdapter;
	private GridView grid;
	/**
	 * Request code that onActivityResult matches to recognise the reply from NewFolder.
	 */
	private static final int REQUEST_CODE_NEW_FOLDER = 10;
	/**
	 * Extra key under which the selected folder path is returned to the caller.
	 */
	public static final String PATH = "path";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		ActionBar bar = getSupportActionBar( );
		
		LayoutParams params = new LayoutParams( 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER );
		
		bar.setHomeButtonEnabled( FALSE );
		bar.setDisplayShowHomeEnabled( FALSE );
		bar.setDisplayHomeAsUpEnabled( FALSE );
		bar.setDisplayShowTitleEnabled( FALSE );
		bar.setDisplayShowCustomEnabled( TRUE );
		
		bar.setCustomView( setCustomTitle( getString( R.string.choose_folder ) ), params );
		
		setContentView( R.layout.image_details_folder_picker );
		// The adapter is built over the image-folder directory on external storage. It supplies
		// the grid items and, through getItem, the path returned on selection.
		mFoldersAdapter = new MeasuringCameraFoldersGridAdapter( this , 
				null , 
				BoschToolboxUtil.getExternalStorageDir( this , 
						getString( R.string.image_folders ) ) , 
						true, 
						true ); 
		grid = ( GridView ) findViewById( R.id.image_details_folder_picker_gridview );
		grid.setAdapter( mFoldersAdapter );
		grid.setOnItemClickListener( this );
	}
	
	@Override
	public void onStart( ) {
		super.onStart( );
		// EasyTracker tracking runs in addition to the Webtrends reports made by super.onStart and
		// super.onStop.
		EasyTracker.getInstance( ).activityStart( this );
	}
	
	@Override
	public void onStop( ) {
		super.onStop( );
		EasyTracker.getInstance( ).activityStop( this );
	}
	
	@Override
	public void onItemClick( AdapterView< ? > parent , View v , int position , long id ) {
		// The new-folder entry is recognised by its item equalling the localised new_folder label,
		// not by its position.
		if ( getString( R.string.new_folder ).equals( parent.getItemAtPosition( position ) ) ) {
			
			Intent i = new Intent( this , NewFolder.class );
			startActivityForResult( i , REQUEST_CODE_NEW_FOLDER );
			
		} else {
			// Any other position is a folder. Its path is returned with RESULT_OK and the picker
			// closes.
			String path = mFoldersAdapter.getItem( position );
			
			Intent i = new Intent( );
			i.putExtra( PATH , path );
			
			setResult( RESULT_OK , i );
			finish( );
		}
	}
	
	@Override
	protected void onActivityResult( final int requestCode, 
									 final int resultCode,
									 final Intent imageReturnedIntent ) {
		super.onActivityResult( requestCode, resultCode, imageReturnedIntent );
		
		switch( requestCode ) {
			case REQUEST_CODE_NEW_FOLDER:
				// A cancelled NewFolder sends no data, so nothing is created and no extras are
				// read.
				if ( resultCode == RESULT_OK ) {
					createNewFolder( imageReturnedIntent );
				}
				break;

			default:
				break;
		}
	}
	
	private void createNewFolder( final Intent imageReturnedIntent ) {
		// The name comes from the new_folder_name extra that NewFolder sets. The directory is
		// placed inside the image folders directory, e.g. the name Trip gives image folders/Trip.
		String name = imageReturnedIntent.getExtras( ).getString( "new_folder_name" );

		File f = new File( BoschToolboxUtil.getExternalStorageDir( this , 
				getString( R.string.image_folders ) + File.separator + name ) );

		// An existing folder of that name is left untouched and only produces the invalid-name
		// toast.
		if( !f.exists( ) ){
			// mkdirs also creates the image folders directory; a failed creation is reported.
			if( !f.mkdirs( ) ){
				Toast.makeText( this , getString( R.string.invalid_folder_name ) , Toast.LENGTH_SHORT ).show( );
			}
			//update the folder list
			mFoldersAdapter.setFolderPaths( );

		} else {
			Toast t = Toast.makeText( this , getString( R.string.invalid_folder_name ) , Toast.LENGTH_SHORT );
			t.show( );
		}
		
		// The media scan is requested on every path through this method, including when nothing
		// was created.
		ImageHelper.requestMediaScan( this );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		
		if ( item.getItemId( ) == android.R.id.home ) {
			finish( );
			result = true;
		} else {
			result = super.onOptionsItemSelected( item );
		}
		
		return result;
	}
	
	/* Create the custom title view for the ActionBar */
	private View setCustomTitle( String title ) {
		// The view is inflated without a parent; the ActionBar applies the centred LayoutParams
		// when the view is set as its custom view.
		TextView v = ( TextView ) LayoutInflater.from( this )
				.inflate( R.layout.actionbar_title, null );
		
		v.setText( title );
		
		return v;
	}
}
