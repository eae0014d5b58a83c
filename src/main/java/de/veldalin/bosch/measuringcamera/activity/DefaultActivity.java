/*
 * Base for the app's screens that fixes a locale before the layout is built and restarts the
 * screen when the configured locale has changed during a pause. The locale comes from the stored
 * preference; on first run it is taken from the device default, narrowed by LocaleDelegate and
 * then stored. Subclasses supply the layout through getLayoutId, and the menu key opens
 * MeasuringCamera.
 */
package de.veldalin.bosch.measuringcamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import de.veldalin.bosch.measuringcamera.WebtrendsSherlockFragmentActivity;
import de.veldalin.bosch.measuringcamera.activity.impl.MeasuringCamera;
import de.veldalin.bosch.measuringcamera.helper.LocaleDelegate;

import java.util.Locale;

public abstract class DefaultActivity extends WebtrendsSherlockFragmentActivity {

	private Locale mLocale;
	private boolean mPaused;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		
		Locale locale = LocaleDelegate.getPreferenceLocale( this );
		// When no locale is stored yet, the device default is narrowed to an accepted locale and
		// saved, so later starts skip this branch.
		if ( locale == null ) {
			
			locale = Locale.getDefault( );
			locale = LocaleDelegate.getAcceptedLocale( this, locale );
			
			LocaleDelegate.setPreferenceLocale( this, locale );
		}
		
		this.mLocale = locale;
		// This runs before super.onCreate and setContentView, so the configuration is updated
		// before the layout is inflated.
		LocaleDelegate.updateConfiguration( this, locale );
		
		super.onCreate( savedInstanceState );
		setContentView( getLayoutId( ) );
	}
	
	/* Id of the layout to use */
	protected abstract int getLayoutId ( );
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		boolean result = false;
		
		// Only the first menu-key event counts; repeats from a held key fall through to the
		// default handling.
		if ( keyCode == KeyEvent.KEYCODE_MENU && 
				event.getRepeatCount( ) == 0 ) {
			startHomeActivity( );
			result = true;
		} else {
			result = super.onKeyUp( keyCode, event );
		}
	
		return result;
	}
	
	private void startHomeActivity( ) {
		final Intent homeIntent = new Intent( this, MeasuringCamera.class );
		
		startActivity( homeIntent );
	}
	
	@Override
	protected void onPause ( ) {
		super.onPause( );
		
		this.mPaused = true;
	}
	
	@Override
	protected void onResume ( ) {
		
		if ( this.mPaused ) {
			
			this.mPaused = false;
				
			// mPaused keeps this check off the first resume after onCreate. Only a resume that
			// follows a pause compares the kept locale with the current configuration.
			if ( LocaleDelegate.configurationLocaleChanged( this, this.mLocale ) ) {
				ActivityHelper.restart( this );
			}
		}
		
		super.onResume( );
	}
	
}
