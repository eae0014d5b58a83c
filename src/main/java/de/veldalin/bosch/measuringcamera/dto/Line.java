/*
 * Models a distance measurement between two points, with an optional value, unit, arrow-head
 * setting and colour. It derives the line's length, direction, label text and the shapes used to
 * draw and select it. Geometry is computed in image coordinates; getTextPoint, getClipPath and the
 * delete-button points combine it with the supplied matrix and text paint. isTextAbove decides
 * whether the label sits on the line or is lifted above it. Arc also builds temporary Line objects
 * for its arm lengths and focus paths, and get reads the arrow setting back by its name.
 */
package de.veldalin.bosch.measuringcamera.dto;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.veldalin.bosch.measuringcamera.view.MeasureImageView;

public class Line extends JSONObject implements MeasureObjectInterfaces.Movable, MeasureObjectInterfaces.Selectable,
        MeasureObjectInterfaces.Deletable {
    public static final String KEY_ARROW = "arrow";
    public static final String KEY_COLOR = "color";

    public static final String KEY_POINTS = "points";
    public static final String KEY_POINT_VALUE = "value";
    public static final String KEY_POINT_UNIT = "unit";

    /**
     * Holds the start and end points in that order; the constructors always add exactly two, which
     * getStartPoint and getEndPoint index.
     */
    private List<Point> points = new ArrayList<Point>();
    private String value;
    private String unit;
    private Arrow arrow;
    private int color;

    public Line(Point pointStart, Point pointEnd) {
        this(pointStart, pointEnd, "", null);
    }

    public Line(Point pointStart, Point pointEnd, String value, String unit) {
        this(pointStart, pointEnd, value, unit, Arrow.BOTH, MeasureImageView.DEFAULT_COLOR);
    }

    /**
     * Keeps the given Point objects themselves, so moving those objects elsewhere also moves this
     * line.
     */
    public Line(Point pointStart, Point pointEnd, String value, String unit, Arrow arrows, int color) {
        this.points.add(pointStart);
        this.points.add(pointEnd);
        setValue(value);
        setUnit(unit);
        setArrows(arrows);
        setColor(color);
    }

    public List<Point> getPoints() {
        return points;
    }

    public Point getStartPoint() {
        return points.get(0);
    }

    public Point getEndPoint() {
        return points.get(1);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * Null becomes an empty string, so getUnit never returns null.
     */
    public void setUnit(String unit) {
        if (unit == null) {
            this.unit = "";
        } else {
            this.unit = unit;
        }
    }

    public Arrow getArrow() {
        return this.arrow;
    }

    public void setArrows(Arrow arrows) {
        this.arrow = arrows;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Returns a new Point, so callers such as getTextPoint can shift it without moving the line.
     */
    public Point getCenterPoint() {
        return new Point((getStartPoint().getX() + getEndPoint().getX()) / 2,
                (getStartPoint().getY() + getEndPoint().getY()) / 2);
    }

    /**
     * When the label is too wide for the line, it is lifted by one text height; dividing by the X
     * scale turns screen pixels into image units.
     */
    public Point getTextPoint(Matrix matrix, Paint paintText) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        Point point = getCenterPoint();
        if (isTextAbove(matrix, paintText)) {
            point.moveY(-paintText.getTextSize() / scale);
        }
        return point;
    }

    @Override
    public Point getDeleteButtonPoint1(Matrix matrix) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        Point p = getStartPoint();
        // Adding 180 degrees points away from the end, so the button lands 80 screen pixels beyond
        // the start; the second button mirrors this past the end point.
        float slope = (float) (((getSlope() + 180) * Math.PI) / 180);
        return new Point(p.getX() + (FloatMath.cos(slope) * 80.0f / scale), p.getY() + (FloatMath.sin(slope) * 80.0f / scale));
    }

    @Override
    public Point getDeleteButtonPoint2(Matrix matrix) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        Point p = getEndPoint();
        float slope = (float) ((getSlope() * Math.PI) / 180);
        return new Point(p.getX() + (FloatMath.cos(slope) * 80.0f / scale), p.getY() + (FloatMath.sin(slope) * 80.0f / scale));
    }

    /**
     * Compares the label width, converted to image units and padded by half again, with the line
     * length. A 60 px label at scale 2 needs 45 units, so a 40-unit line puts it above; a line
     * without text never does.
     */
    private boolean isTextAbove(Matrix matrix, Paint paintText) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        return !TextUtils.isEmpty(getText()) && (paintText.measureText(getText()) / scale * 1.5f) > getLength();
    }

    @Override
    public Point[] getPointArray() {
        return new Point[]{getStartPoint(), getEndPoint()};
    }

    @Override
    public void moveX(float x) {
        getStartPoint().moveX(x);
        getEndPoint().moveX(x);
    }

    @Override
    public void moveY(float y) {
        getStartPoint().moveY(y);
        getEndPoint().moveY(y);
    }

    /**
     * Builds an axis-aligned rectangle around the centre, 16 units longer than the line at each
     * end and 32 units to each side, then rotates it by the slope about the centre so it lies
     * along the line.
     */
    @Override
    public Path getFocusPath() {
        Point cPoint = getCenterPoint();
        Path p = new Path();
        float length = getLength();
        p.moveTo(cPoint.getX() - (length / 2) - 16, cPoint.getY() - 32);
        p.lineTo(cPoint.getX() + (length / 2) + 16, cPoint.getY() - 32);
        p.lineTo(cPoint.getX() + (length / 2) + 16, cPoint.getY() + 32);
        p.lineTo(cPoint.getX() - (length / 2) - 16, cPoint.getY() + 32);
        p.lineTo(cPoint.getX() - (length / 2) - 16, cPoint.getY() - 32);

        Matrix m = new Matrix();
        m.postRotate(getSlope(), cPoint.getX(), cPoint.getY());
        p.transform(m);
        return p;
    }

    /**
     * Gives the direction from start to end in degrees within [0, 360); an end with y 10 greater
     * than the start gives 90, and one with y 10 less gives 270.
     */
    public float getSlope() {
        double angle = Math.atan2(getEndPoint().getY() - getStartPoint().getY(),
                getEndPoint().getX() - getStartPoint().getX());
        double slope = (360 + (180 * angle / Math.PI)) % 360;
        return (float) slope;
    }

    public float getLength() {
        return FloatMath
                .sqrt((float) (Math.pow(getEndPoint().getY() - getStartPoint().getY(), 2) + Math.pow(getEndPoint().getX()
                        - getStartPoint().getX(), 2)));
    }

    /**
     * Under 10 image units the line counts as small.
     */
    public boolean isSmall() {
        return getLength() < 10.0f;
    }

    /**
     * Maps the start, end and centre to screen coordinates, then adds a 16 px circle at each end
     * that carries an arrow head. A circle of 0.6 times the label width is added at the centre
     * only when the label sits on the line rather than above it.
     */
    public Path getClipPath(Matrix matrix, Paint paintText) {
        float[] point = new float[]{getStartPoint().getX(), getStartPoint().getY(), getEndPoint().getX(),
                getEndPoint().getY(), getCenterPoint().getX(), getCenterPoint().getY()};
        matrix.mapPoints(point);
        Path p = new Path();

        if (arrow == Arrow.FIRST || arrow == Arrow.BOTH) {
            p.addCircle(point[0], point[1], 16, Path.Direction.CCW);
        }
        if (arrow == Arrow.LAST || arrow == Arrow.BOTH) {
            p.addCircle(point[2], point[3], 16, Path.Direction.CCW);
        }

        if (!TextUtils.isEmpty(getText()) && !isTextAbove(matrix, paintText)) {
            float textWidth = paintText.measureText(getText());
            p.addCircle(point[4], point[5], 0.6f * textWidth, Path.Direction.CCW);
        }
        return p;
    }

    /**
     * Returns null for an empty value; otherwise returns the value, followed by a space and the
     * unit when one is set, for example "12 cm".
     */
    public String getText() {
        String text = getValue();
        if (text.length() > 0) {
            if (text.length() > 0) {
                text = String.valueOf(text);
            } else {
                text = String.valueOf("");
            }
            if (!TextUtils.isEmpty(getUnit())) {
                text = text + " " + getUnit();
            }
        } else {
            text = null;
        }
        return text;
    }

    /**
     * A JSONException is swallowed, leaving the object with whatever keys were already put.
     */
    public JSONObject getJson() {
        JSONObject obj = new JSONObject();
        JSONArray pointArray = new JSONArray();
        for (Point point : getPoints()) {
            pointArray.put(point.getJson());
        }
        try {
            obj.put(KEY_POINTS, pointArray);
            obj.put(KEY_POINT_VALUE, getValue());
            obj.put(KEY_POINT_UNIT, getUnit());
            obj.put(KEY_ARROW, getArrow());
            obj.put(KEY_COLOR, getColor());
        } catch (JSONException e) {

        }
        return obj;
    }

    /**
     * Returns null when any required key or either point is missing; an unknown arrow name falls
     * back to BOTH.
     */
    public static Line get(JSONObject jsonObject) {
        Line line = null;
        Point pointStart = null, pointEnd = null;
        try {
            JSONArray points = jsonObject.getJSONArray(KEY_POINTS);
            if (points.length() > 0) {
                pointStart = Point.get((JSONObject) points.get(0));
            }
            if (points.length() > 1) {
                pointEnd = Point.get((JSONObject) points.get(1));
            }
            String value = jsonObject.getString(KEY_POINT_VALUE);
            String unit = jsonObject.getString(KEY_POINT_UNIT);
            // Names are matched ignoring case, so "first" selects FIRST.
            String a = jsonObject.getString(KEY_ARROW);
            Arrow arrows = Arrow.BOTH;
            if (Arrow.FIRST.toString().equalsIgnoreCase(a))
                arrows = Arrow.FIRST;
            if (Arrow.LAST.toString().equalsIgnoreCase(a))
                arrows = Arrow.LAST;
            if (Arrow.BOTH.toString().equalsIgnoreCase(a))
                arrows = Arrow.BOTH;
            int color = jsonObject.getInt(KEY_COLOR);
            // A line needs both end points for its geometry; without them none is built.
            if (pointStart != null && pointEnd != null) {
                line = new Line(pointStart, pointEnd, value, unit, arrows, color);
            }
        } catch (Exception e) {

        }
        return line;
    }

    /**
     * Selects which ends carry an arrow head; getClipPath leaves a circle free at each of those
     * ends.
     */
    public static enum Arrow {
        FIRST, LAST, BOTH;
    }
}
