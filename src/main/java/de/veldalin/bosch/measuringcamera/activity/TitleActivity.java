/*
 * Base screen whose action bar shows the title as a centred custom view in place of the built-in
 * title, and whose home button finishes the screen. Subclasses supply the text through
 * getTitle(Resources), which onCreate passes to setTitle after it has stored the action bar.
 */
package de.veldalin.bosch.measuringcamera.activity;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.measuringcamera.R;

public abstract class TitleActivity extends DefaultActivity {
	private ActionBar bar;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		bar = getSupportActionBar( );
		
		bar.setHomeButtonEnabled( TRUE );
		bar.setDisplayShowHomeEnabled( TRUE );
		bar.setDisplayShowTitleEnabled( FALSE );
		bar.setDisplayShowCustomEnabled( TRUE );
		
		CharSequence title = getTitle( getResources( ) );
		
		setTitle( title );
	}
	
	@Override
	public void setTitle( CharSequence title ) {
		// Each call inflates a fresh title view and replaces the current custom view. It relies on
		// bar, which onCreate assigns before its own setTitle call.
		LayoutParams params = new LayoutParams( 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER );
		
		TextView v = ( TextView ) LayoutInflater.from( this )
				.inflate( R.layout.actionbar_title, null );
		
		v.setText( title );
		bar.setCustomView( v, params );
	}
	
	protected abstract CharSequence getTitle ( Resources resources );
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		
		// The home button, enabled in onCreate, simply closes this screen.
		if ( item.getItemId( ) == android.R.id.home ) {
			finish( );
			result = true;
		} else {
			result = super.onOptionsItemSelected( item );
		}
		
		return result;
	}
}
