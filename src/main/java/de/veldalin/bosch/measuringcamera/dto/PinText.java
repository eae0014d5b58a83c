/*
 * Text pin: a Pin position plus a text label, kept in JSON under "text" beside the fields the
 * superclass getJson writes.
 */
package de.veldalin.bosch.measuringcamera.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class PinText extends Pin {
	/**
	 * The text starts as null, so getJson writes no "text" key until setText gives one.
	 */
	public PinText(float x, float y) {
		this(x, y, null);
	}
	
	public PinText(float x, float y, String text) {
		super(x, y);
		this.text = text;
	}

	private static final String KEY_TEXT = "text";

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public JSONObject getJson() {
		JSONObject obj = super.getJson();
		try {
			obj.put(KEY_TEXT, getText());
		} catch (JSONException e) {
		}
		return obj;
	}
	
	/**
	 * Returns null only if reading the position throws; a missing text key gives an empty string,
	 * so a saved null text comes back as "".
	 */
	public static PinText get(JSONObject obj) {
		PinText r = null;
		try {
			Pin p = Pin.get(obj);
			try {
				String text = obj.getString(KEY_TEXT);
				r = new PinText(p.getX(), p.getY(), text);
			} catch (Exception ex) {
				r = new PinText(p.getX(), p.getY(), "");
			}
		} catch (Exception ex) {
		}
		
		return r;
	}
}
