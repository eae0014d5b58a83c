/*
 * Video pin: a Pin position plus a uri string, kept in JSON under "uri" beside the fields the
 * superclass getJson writes.
 */
package de.veldalin.bosch.measuringcamera.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class PinVideo extends Pin {
	private static final String KEY_URI = "uri";

	private String uri;

	public PinVideo(float x, float y) {
		super(x, y);
	}

	public PinVideo(float x, float y, String uri) {
		super(x, y);
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * A null uri, as the two-argument constructor leaves it, puts no "uri" key, and get then
	 * restores it as an empty string.
	 */
	public JSONObject getJson() {
		JSONObject obj = super.getJson();
		try {
			obj.put(KEY_URI, getUri());
		} catch (JSONException e) {
		}
		return obj;
	}

	/**
	 * Returns null only if reading the position throws; a missing uri gives an empty string, not
	 * null.
	 */
	public static PinVideo get(JSONObject obj) {
		PinVideo r = null;
		try {
			Pin p = Pin.get(obj);
			try {
				String uri = obj.getString(KEY_URI);
				r = new PinVideo(p.getX(), p.getY(), uri);
			} catch (Exception ex) {
				r = new PinVideo(p.getX(), p.getY(), "");
			}
		} catch (Exception ex) {
		}

		return r;
	}
}
