/*
 * Base activity that reports its lifecycle to the Webtrends data collector. onCreate configures
 * the collector for this activity, onStart records an activity start and a screen view, and onStop
 * records the activity end. Every report uses the runtime subclass's name, so each concrete
 * activity is tracked under its own name.
 */
package de.veldalin.bosch.measuringcamera;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;

public abstract class WebtrendsSherlockActivity extends SherlockActivity {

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
			
			// The screen path is the fully qualified class name with dots turned into slashes,
			// e.g. a.b.Foo becomes a/b/Foo. The same empty params map is passed to both start-time
			// reports.
			WebtrendsDataCollector.getInstance( ).onScreenView( getClass( ).getName( ).replace( '.', 
					'/' ), getClass( ).getSimpleName( ), "view", params, null );
			
		} catch ( IllegalWebtrendsParameterValueException e ) {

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

			// A rejected parameter is only printed, and the stop continues normally.
			e.printStackTrace( );
		}
	}
}
