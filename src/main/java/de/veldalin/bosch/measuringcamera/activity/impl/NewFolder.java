/*
 * Screen that asks for a new folder name and returns it as the new_folder_name extra with
 * RESULT_OK, or returns RESULT_CANCELED without data. A typed name is accepted through the Done
 * button or the keyboard's done action only when it is non-empty and no such folder exists under
 * the image folders directory. The accepted name is copied into mTextView, and
 * returnPositiveResult always sends the text of mTextView. Back and home return a positive result
 * when mTextView holds a non-empty name other than the default, and otherwise cancel.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.measuringcamera.view.AnimatedLinearLayout;

import java.io.File;

public class NewFolder extends WebtrendsSherlockFragmentActivity implements OnClickListener {
	private AnimatedLinearLayout renameToolbar;
	/**
	 * Shows the accepted name and is the only source of the returned result.
	 */
	private TextView mTextView;
	private EditText mEditText;
	private Button doneButton;
	private Button cancelButton;
	
	@Override
    protected void onCreate( final Bundle icicle) {
		super.onCreate( icicle );
		
        setContentView( R.layout.new_folder );
        initUI( );
	}
	
	@Override
	protected void onStart( ) {
		super.onStart( );
		EasyTracker.getInstance( ).activityStart( this );
	}
	
	@Override
	protected void onStop( ) {
		// The soft keyboard tied to the edit field is hidden before tracking stops and the screen
		// stops.
		dismissKeyboard( );
		
		EasyTracker.getInstance( ).activityStop( this );		
		super.onStop( );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		
		if ( item.getItemId( ) == android.R.id.home ) {
			// This tests mTextView, not the edit field, so text that was typed but never confirmed
			// is not returned. The keyboard is hidden here only on the cancel path, because
			// returnPositiveResult hides it itself.
			if ( mTextView.getText( ).length( ) != 0 
					&& !mTextView.getText( ).equals( getString( R.string.default_folder_name ) ) ) {
				returnPositiveResult( );
			} else {
				returnNegativeResult( );
				dismissKeyboard( );
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected( item );
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
		boolean result = false;
		
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back follows the same rule as home. Returning true consumes the key, so the default
			// back handling does not also run.
			if ( mTextView.getText( ).length( ) != 0
					&& !mTextView.getText( ).equals( getString( R.string.default_folder_name ) ) ) {
				returnPositiveResult( );
			} else {
				returnNegativeResult( );
			}
			result = true;
		} else {
			result = super.onKeyDown( keyCode, event );
		}
		
		return result;
	}
	
	@Override
	public void onClick( View v ) {
		if ( v == cancelButton ) {
			returnNegativeResult( );
		} else if ( v == doneButton ) {
			// Same check as the keyboard done action: an empty name, or the name of an existing
			// folder, shows the invalid-name toast and keeps the screen open.
			if ( mEditText.getText( ).length( ) != 0 ) {
				String name = mEditText.getText( ).toString( );

				File f = new File( BoschToolboxUtil.getExternalStorageDir( this , 
						getString( R.string.image_folders ) + File.separator + name ) );
				
				if ( f.exists( ) ) {
					Toast t = Toast.makeText( this , getString( R.string.invalid_folder_name ) , Toast.LENGTH_SHORT );
					t.show( );
				} else {
					mTextView.setText( name );
					returnPositiveResult( );
				}
			} else if ( mEditText.getText( ).length( ) == 0 ) {
				Toast.makeText( getApplicationContext( ) , 
						getString( R.string.invalid_folder_name ),
						Toast.LENGTH_SHORT ).show( );
			}
		}
	}
	
	private void initUI( ) {
		//hide the title of the ActionBar
		final ActionBar bar = getSupportActionBar( );
		
		LayoutParams params = new LayoutParams( 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER );
		
		bar.setHomeButtonEnabled( FALSE );
		bar.setDisplayShowHomeEnabled( FALSE );
		bar.setDisplayShowTitleEnabled( FALSE );
		bar.setDisplayShowCustomEnabled( TRUE );
		bar.setCustomView( setCustomTitle( getString( R.string.new_folder ) ), params );
		
		//initUI for editText
		mTextView = ( TextView ) findViewById( R.id.folder_gridview_item_name );
		
		renameToolbar = ( AnimatedLinearLayout ) findViewById( R.id.new_folder_rename_toolbar );
		// The rename toolbar that holds the edit field and both buttons is made visible right
		// away.
		renameToolbar.setVisibility( View.VISIBLE );
		
		mEditText = ( EditText ) findViewById( R.id.rename_toolbar_edit_name );
		mEditText.setOnEditorActionListener( new TextView.OnEditorActionListener( ) {
	        @Override
	        public boolean onEditorAction( final TextView v, 
	        							   final int actionId, 
	        							   final KeyEvent event ) {
	        	
	            // Only the done action with text is accepted. Other actions with text do nothing,
	            // and an empty field shows the toast whichever action fired.
	            if ( actionId == EditorInfo.IME_ACTION_DONE && mEditText.getText( ).length( ) != 0 ) {
	            	String name = mEditText.getText( ).toString( );

	    			File f = new File( BoschToolboxUtil.getExternalStorageDir( NewFolder.this, getString( R.string.image_folders ) + File.separator + name ) );
	    				
	    			if ( f.exists( ) ) {
	    				Toast t = Toast.makeText( NewFolder.this , getString( R.string.invalid_folder_name ) , Toast.LENGTH_SHORT );
	    				t.show( );
	    			} else {
	    				mTextView.setText( name );
	    				returnPositiveResult( );
	    			}
	            } else if ( mEditText.getText( ).length( ) == 0 ) {
					Toast.makeText( getApplicationContext( ), 
							getString( R.string.invalid_folder_name ),
							Toast.LENGTH_SHORT ).show( );
				}
	            
	            // Every editor action is consumed, so the keyboard's default handling never runs.
	            return true;
	        }
	    });
		
		cancelButton = ( Button ) findViewById( R.id.rename_toolbar_button_cancel );
		cancelButton.setOnClickListener( this );
		
		doneButton = ( Button ) findViewById( R.id.rename_toolbar_button_done );
		doneButton.setOnClickListener( this );
	}
	
	private void dismissKeyboard( ) {
		InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
	    // This uses the edit field's window token, so mEditText must already be set, as initUI
	    // does during onCreate.
	    imm.hideSoftInputFromWindow( mEditText.getWindowToken( ) , 0 );
	}
	
	/* Create the custom title view for the ActionBar */
	private View setCustomTitle( String title ) {
		TextView v = ( TextView ) LayoutInflater.from( this )
				.inflate( R.layout.actionbar_title, null );
		
		v.setText( title );
		
		return v;
	}
	
	/* Return the chosen folder name */
	private void returnPositiveResult( ) {
		Intent i = new Intent( );
		// The extra is the text of mTextView; ImageDetailsFolderPicker reads it under the same
		// key.
		i.putExtra( "new_folder_name" , mTextView.getText( ) );
		setResult( Activity.RESULT_OK , i );
		
		// The result is set before finish so the caller receives it.
		dismissKeyboard( );
		finish( );
	}
	
	/* Return that no folder name was chosen */
	private void returnNegativeResult( ) {
		// No data intent is attached, so the caller must not read extras for this result.
		setResult( Activity.RESULT_CANCELED );
		finish( );
	}
}
