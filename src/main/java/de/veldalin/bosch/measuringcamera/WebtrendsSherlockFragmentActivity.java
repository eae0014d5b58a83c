/*
 * Fragment-activity base with the same Webtrends lifecycle reporting as the plain Sherlock
 * variant. The collector is configured in onCreate, a start and a screen view are recorded in
 * onStart, and an end is recorded in onStop, each under the runtime subclass name.
 */
package de.veldalin.bosch.measuringcamera;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;

public abstract class WebtrendsSherlockFragmentActivity extends SherlockFragmentActivity {

	@SuppressWarnings( "unused" )
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		WebtrendsConfigurator.ConfigureDC( this );
	}

	

	@Override
	protected void onStart ( ) {
		super.onStart( );
		
		try {
			
			HashMap < String , String > params = new HashMap < String , String > ( );
			WebtrendsDataCollector.getInstance( ).onActivityStart( getClass( ).getSimpleName( ), 
					params );
			
			// The path is the class name with '.' replaced by '/', e.g. x.y.NewFolder becomes
			// x/y/NewFolder; the title is the simple name.
			WebtrendsDataCollector.getInstance( ).onScreenView( getClass( ).getName( ).replace( '.', 
					'/' ), getClass( ).getSimpleName( ), "view", params, null );
			
		} catch ( IllegalWebtrendsParameterValueException e ) {

			// An invalid-parameter exception is printed and swallowed, so tracking failures never
			// stop the activity from starting.
			e.printStackTrace( );
		}
	}

	@Override
	protected void onStop ( ) {
		super.onStop( );

		try {
			
			WebtrendsDataCollector.getInstance( ).onActivityEnd( getClass( ).getSimpleName( ), 
					new HashMap < String , String > ( ) );
			
		} catch ( IllegalWebtrendsParameterValueException e ) {

			e.printStackTrace( );
		}
	}
}
