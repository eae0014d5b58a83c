/*
 * Abstract DefaultActivity whose onCreate only forwards to the parent and adds no behaviour.
 */
package de.veldalin.bosch.measuringcamera.activity;

import android.os.Bundle;

public abstract class HeaderActivity extends DefaultActivity {
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
}
