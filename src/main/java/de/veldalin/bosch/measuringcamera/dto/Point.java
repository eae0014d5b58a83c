package de.veldalin.bosch.measuringcamera.dto;

import android.graphics.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point in image coordinates. It is its own handle: selecting it picks the point itself, and it
 * has no focus path of its own.
 */
public class Point implements MeasureObjectInterfaces.Movable, MeasureObjectInterfaces.Selectable {
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";

	private float x;
	private float y;

	public Point(float x, float y) {
		setXY(x, y);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public void moveX(float x) {
		// Moves are relative: the argument is added to the coordinate, not set.
		this.x += x;
	}

	@Override
	public void moveY(float y) {
		this.y += y;
	}

	@Override
	public Point[] getPointArray() {
		// The point is its own only handle, so moving the selection moves the point.
		return new Point[]{this};
	}

	@Override
	public Path getFocusPath() {
		// Callers get null and must cope with a point having no focus path.
		return null;
	}

	public JSONObject getJson() {
		JSONObject obj = new JSONObject();
		try {
			// put only throws for NaN or infinite values. Such a coordinate is left out, and get
			// then returns null.
			obj.put(KEY_X, getX());
			obj.put(KEY_Y, getY());
		} catch (JSONException e) {
		}
		return obj;
	}

	/**
	 * Returns null when either coordinate is missing or not a number.
	 */
	public static Point get(JSONObject obj) {
		try {
			return new Point((float) obj.getDouble(KEY_X), (float) obj.getDouble(KEY_Y));
		} catch (JSONException e) {
			return null;
		}
	}
}
