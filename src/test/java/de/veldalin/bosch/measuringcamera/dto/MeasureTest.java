/*
 * Checks that a Measure drawing with lines, arcs and text, audio and video pins survives a round
 * trip through its JSON, and that load drops bad input part by part rather than failing. Also
 * checks the geometry and the labels that Line and Arc derive from their points.
 */
package de.veldalin.bosch.measuringcamera.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	@Test
	public void drawingSurvivesItsJsonAndABadSectionIsDroppedAlone() {
		Measure measure = new Measure();
		measure.setTitle("Kitchen");
		measure.addLine(new Line(new Point(1, 2), new Point(30, 40), "120", "cm", Line.Arrow.FIRST, 0xFF00FF00));
		measure.addArc(new Arc(new Point(0, 10), new Point(0, 0), new Point(10, 0), "", 0xFFFF0000));
		measure.addTextPin(new PinText(5, 6, "door"));
		measure.addAudioPin(new PinAudio(7, 8, "/a.3gp"));
		measure.addVideoPin(new PinVideo(9, 10, "content://v/1"));

		Measure loaded = Measure.load(measure.getJson().toString());
		// Comparing the two JSON strings checks every section at once; the typed getters below
		// then check that the arrow, coordinates, colour and pin text come back as their own
		// types.
		assertEquals(measure.getJson().toString(), loaded.getJson().toString());
		Line line = loaded.getLines().get(0);
		assertEquals(Line.Arrow.FIRST, line.getArrow());
		assertEquals(30f, line.getEndPoint().getX(), 0f);
		assertEquals(0xFFFF0000, loaded.getArcs().get(0).getColor());
		assertEquals("door", loaded.getTextPins().get(0).getText());

		// A bare 7 is injected as the first arcs entry; only the arcs section is expected to go,
		// while the lines and pins still load.
		String broken = measure.getJson().toString().replace("\"arcs\":[", "\"arcs\":[7,");
		Measure partly = Measure.load(broken);
		assertEquals(0, partly.getArcs().size());
		assertEquals(1, partly.getLines().size());
		assertEquals(1, partly.getVideoPins().size());
		// Text that is not JSON gives an empty drawing instead of an exception.
		assertEquals(0, Measure.load("not json").getSelectables().size());

		// Each entry here is incomplete: a line with one point, a line without colour, an arc with
		// two points, and a text pin with only x. All of them must be dropped, leaving JSON equal
		// to that of a new Measure.
		String incomplete = "{\"lines\":[{\"points\":[{\"x\":1,\"y\":2}],\"value\":\"\",\"unit\":\"\",\"arrow\":\"BOTH\",\"color\":0},"
				+ "{\"points\":[{\"x\":1,\"y\":2},{\"x\":3,\"y\":4}],\"value\":\"\",\"unit\":\"\",\"arrow\":\"BOTH\"}],"
				+ "\"arcs\":[{\"points\":[{\"x\":1,\"y\":2},{\"x\":3,\"y\":4}],\"value\":\"\",\"color\":0}],\"texts\":[{\"x\":1}]}";
		Measure gaps = Measure.load(incomplete);
		assertEquals(0, gaps.getSelectables().size());
		assertEquals(new Measure().getJson().toString(), gaps.getJson().toString());
	}

	@Test
	public void lineAndArcGeometryGiveSlopeAngleAndLabel() {
		// With y pointing down, going from (0,0) to (0,-10) points straight up, which gives slope
		// 270 and length 10; with no value set, getText is null.
		Line up = new Line(new Point(0, 0), new Point(0, -10));
		assertEquals(270f, up.getSlope(), 0.01f);
		assertEquals(10f, up.getLength(), 0.01f);
		assertNull(up.getText());
		up.setValue("2.5");
		up.setUnit("m");
		assertEquals("2.5 m", up.getText());

		Arc right = new Arc(new Point(10, 0), new Point(0, 0), new Point(0, 10));
		assertEquals(90f, right.getAngle(), 0.01f);
		// Listing the same three points in the opposite order gives 270 instead of 90. The label
		// without a value still reads "90 °".
		Arc reflex = new Arc(new Point(0, 10), new Point(0, 0), new Point(10, 0));
		assertEquals(270f, reflex.getAngle(), 0.01f);
		assertEquals("90 \u00B0", reflex.getText());
		reflex.setValue("44.6");
		// Once a value is set, the label is that value rounded to "45", with no degree sign.
		assertEquals("45", reflex.getText());
	}
}
