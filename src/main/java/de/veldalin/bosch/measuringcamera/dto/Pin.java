/*
 * A Point subtype; get copies Point.get's coordinates into a new Pin.
 */
package de.veldalin.bosch.measuringcamera.dto;

import org.json.JSONObject;

public class Pin extends Point {
	public Pin(float x, float y) {
		super(x, y);
	}

	public static Pin get(JSONObject obj) {
		Point p = Point.get(obj);
		return new Pin(p.getX(), p.getY());
	}
}
