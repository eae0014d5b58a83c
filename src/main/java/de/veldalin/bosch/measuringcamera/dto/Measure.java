/*
 * Holds one measurement drawing: a title plus separate lists of lines, arcs and text, audio and
 * video pins. Editing code reaches the objects through the per-type lists, or through getMovables
 * and getSelectables, which gather all five lists into one new list in a fixed order. getJson
 * writes each list as a JSON array under its own key. load rebuilds a Measure from such text and
 * drops whatever part cannot be read instead of failing.
 */
package de.veldalin.bosch.measuringcamera.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.veldalin.bosch.measuringcamera.dto.MeasureObjectInterfaces.Movable;
import de.veldalin.bosch.measuringcamera.dto.MeasureObjectInterfaces.Selectable;

public class Measure {
	public static final String KEY_TITLE = "title";
	public static final String KEY_LINES = "lines";
	public static final String KEY_ARCS = "arcs";
	public static final String KEY_TEXTS = "texts";
	public static final String KEY_AUDIOS = "audios";
	public static final String KEY_VIDEOS = "videos";
	
	/**
	 * Stays empty when load finds no readable title.
	 */
	private String title = "";
	private List<Line> lines = new ArrayList<Line>();
	private List<Arc> arcs = new ArrayList<Arc>();
	private List<PinText> textPins = new ArrayList<PinText>();
	private List<PinAudio> audioPins = new ArrayList<PinAudio>();
	private List<PinVideo> videoPins = new ArrayList<PinVideo>();
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Returns the backing list itself, so changes made through it change this Measure; the other
	 * list getters do the same.
	 */
	public List<Line> getLines() {
		return lines;
	}

	public void addLine(Line line) {
		this.lines.add(line);
	}

	public List<Arc> getArcs() {
		return arcs;
	}

	public void addArc(Arc arc) {
		this.arcs.add(arc);
	}

	public List<PinText> getTextPins() {
		return textPins;
	}

	public void addTextPin(PinText pin) {
		this.textPins.add(pin);
	}
	
	public List<PinAudio> getAudioPins() {
		return audioPins;
	}

	public void addAudioPin(PinAudio pin) {
		this.audioPins.add(pin);
	}
	
	public List<PinVideo> getVideoPins() {
		return videoPins;
	}

	public void addVideoPin(PinVideo pin) {
		this.videoPins.add(pin);
	}

	/**
	 * Builds a new list on each call, in the order lines, arcs, text pins, audio pins, video pins,
	 * so removing from it leaves this Measure unchanged.
	 */
	public List<Movable> getMovables() {
		List<Movable> movables = new ArrayList<Movable>();
		for (Line line : lines) {
			movables.add(line);
		}
		for (Arc arc : arcs) {
			movables.add(arc);
		}
		for (PinText pin : textPins) {
			movables.add(pin);
		}
		for (PinAudio pin : audioPins) {
			movables.add(pin);
		}
		for (PinVideo pin : videoPins) {
			movables.add(pin);
		}
		return movables;
	}

	/**
	 * Uses the same order as getMovables, so for an unchanged Measure index i names the same
	 * object in both lists.
	 */
	public List<Selectable> getSelectables() {
		List<Selectable> selectables = new ArrayList<Selectable>();
		
		for (Line line : lines) {
			selectables.add(line);
		}
		for (Arc arc : arcs) {
			selectables.add(arc);
		}

		for (PinText pin : textPins) {
			selectables.add(pin);
		}
		for (PinAudio pin : audioPins) {
			selectables.add(pin);
		}
		for (PinVideo pin : videoPins) {
			selectables.add(pin);
		}

		return selectables;
	}
	
	/**
	 * Tries the lists in order and stops at the first one that holds an element equal to mo, so at
	 * most one element is removed; returns false when no list holds it.
	 */
	public boolean remove(Object mo) {
		return lines.remove(mo) || arcs.remove(mo) || textPins.remove(mo) || audioPins.remove(mo) || videoPins.remove(mo);
	}
	
	public JSONObject getJson() {
		JSONObject obj = new JSONObject();
		
		// These local arrays shadow the fields of the same names, which is why the fields are read
		// through the getters here.
		JSONArray lines = new JSONArray();
		for (Line l : getLines()) {
			lines.put(l.getJson());
		}
		
		JSONArray arcs = new JSONArray();
		for (Arc a : getArcs()) {
			arcs.put(a.getJson());
		}
		
		JSONArray textPins = new JSONArray();
		for (PinText t: getTextPins()) {
			textPins.put(t.getJson());
		}
		
		JSONArray audioPins = new JSONArray();
		for (PinAudio p: getAudioPins()) {
			audioPins.put(p.getJson());
		}
		
		JSONArray videoPins = new JSONArray();
		for (PinVideo p: getVideoPins()) {
			videoPins.put(p.getJson());
		}
		
		// A JSONException here is only printed, so the object comes back with whatever keys were
		// put before the failure.
		try {
			obj.put(KEY_TITLE, getTitle());
			obj.put(KEY_LINES, lines);
			obj.put(KEY_ARCS, arcs);
			obj.put(KEY_TEXTS, textPins);
			obj.put(KEY_AUDIOS, audioPins);
			obj.put(KEY_VIDEOS, videoPins);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * Never returns null: text that does not parse as a JSON object yields an empty Measure.
	 */
	public static Measure load(String data) {
		Measure m = new Measure();
		try {
			JSONObject obj = new JSONObject(data);
			
			// Each section has its own try block, so a missing or malformed key only leaves that
			// section empty or partly filled.
			try {
				String title = obj.getString(KEY_TITLE);
				m.setTitle(title);
			} catch (Exception ex) {
			}
			
			try {
				JSONArray lines = obj.getJSONArray(KEY_LINES);
				for (int i = 0; i < lines.length(); i++) {
					// A non-object entry throws ClassCastException, which ends this section's loop
					// but keeps the lines added before it; e.g. entries [valid line, 5, valid
					// line] load only the first line.
					Line l = Line.get((JSONObject)lines.get(i));
					if (l != null) {
						m.addLine(l);
					}
				}
			} catch (Exception ex) {
			}
			
			try {
				JSONArray arcs = obj.getJSONArray(KEY_ARCS);
				for (int i = 0; i < arcs.length(); i++) {
					Arc a = Arc.get((JSONObject)arcs.get(i));
					if (a != null) {
						m.addArc(a);
					}
				}
			} catch (Exception ex) {
			}
			
			try {
				JSONArray pins = obj.getJSONArray(KEY_TEXTS);
				for (int i = 0; i < pins.length(); i++) {
					// Getters return null on bad input; such an entry is skipped.
					PinText p = PinText.get((JSONObject)pins.get(i));
					if (p != null) {
						m.addTextPin(p);
					}
				}
			} catch (Exception ex) {
			}

			try {
				JSONArray pins = obj.getJSONArray(KEY_AUDIOS);
				for (int i = 0; i < pins.length(); i++) {
					PinAudio p = PinAudio.get((JSONObject)pins.get(i));
					if (p != null) {
						m.addAudioPin(p);
					}
				}
			} catch (Exception ex) {
			}
			
			try {
				JSONArray pins = obj.getJSONArray(KEY_VIDEOS);
				for (int i = 0; i < pins.length(); i++) {
					PinVideo p = PinVideo.get((JSONObject)pins.get(i));
					if (p != null) {
						m.addVideoPin(p);
					}
				}
			} catch (Exception ex) {
			}
			
		} catch (JSONException e) {
		}
		
		return m;
	}
}
