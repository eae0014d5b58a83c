/*
 * Preference screen for the app's general settings, built from an XML preference resource. Three
 * boolean preferences are copied into PreferenceConnector under fixed keys whenever they change. A
 * terms entry opens the imprint page for the stored locale, and a locale list stores the chosen
 * locale, applies it and restarts the screen. It extends SherlockPreferenceActivity instead of the
 * app's base screens, so only EasyTracker tracks it.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.ActivityHelper;
import de.veldalin.bosch.measuringcamera.helper.LocaleDelegate;
import de.veldalin.bosch.measuringcamera.helper.PageDelegate;
import de.veldalin.bosch.measuringcamera.preferences.PreferenceConnector;

import java.util.Locale;

/** 
 * This class represents the General Settings activity of the
 * measuring camera. 
 * */
public class MeasuringCameraSettings extends SherlockPreferenceActivity 
								     implements OnPreferenceChangeListener {
	
	/**
	 * These are kept after initUI registers this screen as their change listener.
	 */
	private Preference notepadTips = null;
	private Preference saveToGallery = null;
	private Preference showInfo = null;

	@SuppressWarnings( "deprecation" )
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.measuring_camera_settings );
		// The preferences must be inflated before initUI, which looks them up by key.
		addPreferencesFromResource( R.xml.measure_camera_settings );
		
		initUI( );
	}
	
	@Override
	public void onStart( ) {
		super.onStart( );
		EasyTracker.getInstance( ).activityStart( this );
	}
	
	@Override
	public void onStop( ) {
		super.onStop( );
		EasyTracker.getInstance( ).activityStop( this );
	}
	
	private void initUI( ) {
		
		//set the title of the page
		final ActionBar bar = getSupportActionBar( );
		
		LayoutParams params = new LayoutParams( 
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER );
		
		bar.setHomeButtonEnabled( FALSE );
		bar.setDisplayShowHomeEnabled( FALSE );
		bar.setDisplayShowTitleEnabled( FALSE );
		bar.setDisplayShowCustomEnabled( TRUE );
		
		bar.setCustomView( setCustomTitle( getString( R.string.title_settings ) ), params );
		
		notepadTips = findPreference( getString( R.string.key_notepad_tips ) );
		notepadTips.setOnPreferenceChangeListener( this );
		
		saveToGallery = findPreference( getString( R.string.key_save_photos_local_gallery ) );
		saveToGallery.setOnPreferenceChangeListener( this );
		
		showInfo = findPreference( getString( R.string.key_app_start_info ) );
		showInfo.setOnPreferenceChangeListener( this );
	
		final Preference pref = findPreference( "terms" );
		pref.setOnPreferenceClickListener( new OnPreferenceClickListener( ) {
			
			@Override
			public boolean onPreferenceClick( final Preference preference ) {
				
				Intent intent = new Intent( Intent.ACTION_VIEW );
				
				Locale locale = LocaleDelegate.getPreferenceLocale( MeasuringCameraSettings.this );
				// The URL depends on the stored preference locale, not on the current
				// configuration.
				String url = PageDelegate.getUrl( locale, PageDelegate.IMPRINT );
				
				intent.setData( Uri.parse( url ) );
				startActivity( intent );
				
				// Returning false reports the click as not consumed even though the page was
				// opened.
				return false;
			}
		});
		
		Preference p = findPreference( "locale" );
		//shorten titles that are too long
		CharSequence titleOld = p.getTitle( );
		// Titles of 25 or more characters are cut to 22 and given an ellipsis, which makes exactly
		// 25. For example, a 30-character title becomes its first 22 characters followed by "...",
		// while a 24-character title stays as it is.
		if ( titleOld.length( ) >= 25 ) {
			CharSequence titleNew = titleOld.subSequence( 0, 22 );
			titleNew = titleNew + "...";
			p.setTitle( titleNew );
		}
		
		p.setOnPreferenceChangeListener( new OnPreferenceChangeListener( ) {
			
			@Override
			public boolean onPreferenceChange( final Preference preference, 
					final Object newValue ) {
				
				boolean result = false;
				
				// newValue is cast to String, so the locale preference must hold string ids.
				String id = ( String ) newValue;
				
				Locale locale = LocaleDelegate.createLocaleFromId( id );
				boolean changed = LocaleDelegate.isPreferenceLocale( MeasuringCameraSettings.this, locale );
				
				// changed holds the result of isPreferenceLocale, which is true when the picked
				// locale already is the stored one. The steps below therefore run only for a
				// different locale.
				if ( !changed ) {
					
					LocaleDelegate.setPreferenceLocale( MeasuringCameraSettings.this, locale );
					
					LocaleDelegate.updateConfiguration( MeasuringCameraSettings.this, locale );
					
					// The restart follows the configuration update, so the recreated screen is
					// built after the new locale is applied.
					ActivityHelper.restart( MeasuringCameraSettings.this );
					
					// Returning true lets the framework save the new value. For the locale that is
					// already stored, false is returned and the value is not saved again.
					result = true;
				}
				
				return result;
			}
		});
	}
	
	@Override
	public boolean onPreferenceChange( Preference preference , Object newValue ) {
		// Each matching key copies the new value under a fixed PreferenceConnector key. newValue
		// is cast to Boolean, so these must be boolean preferences.
		if ( getString( R.string.key_notepad_tips ).equals( preference.getKey( ) ) ) {
			
			PreferenceConnector.writeBoolean( this , "NOTEPAD_TIPS" , ( ( Boolean ) newValue ) );
			
		} else if ( getString( R.string.key_save_photos_local_gallery ).equals( preference.getKey( ) ) ) {
			
			PreferenceConnector.writeBoolean( this , "GALLERY_STORE" , ( ( Boolean ) newValue ) );
			
		} else if ( getString( R.string.key_app_start_info ).equals( preference.getKey( ) ) ) {
			
			PreferenceConnector.writeBoolean( this , "INFO" , ( ( Boolean ) newValue ) );
			
		}
		
		// This always accepts, so the framework saves the value too, including for keys that no
		// branch matches.
		return true;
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
		TextView v = ( TextView ) LayoutInflater.from( this )
				.inflate( R.layout.actionbar_title, null );
		
		v.setText( title );
		
		return v;
	}
	
}
