/*
 * Models an angle measurement as three points, with the vertex in the middle, and derives the arm
 * directions, the angle, the label text and the screen shapes used to draw it. Slopes and the
 * angle are computed in image coordinates. getArcRect, getArcRadius and getClipPath map through
 * the supplied matrix into screen coordinates, and the delete-button points turn a fixed screen
 * offset back into image units. getText and getClipPath both depend on getAngle. getJson and get
 * write and read the same three keys, so a saved arc can be rebuilt.
 */
package de.veldalin.bosch.measuringcamera.dto;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.veldalin.bosch.measuringcamera.view.MeasureImageView;

/**
 * Every derived value reads the points list live, so moving or editing a Point returned by
 * getPoints changes the slopes, the angle and the label.
 */
public class Arc extends JSONObject implements MeasureObjectInterfaces.Movable, MeasureObjectInterfaces.Deletable,
        MeasureObjectInterfaces.Selectable {
    public static final String KEY_COLOR = "color";

    private static final String KEY_POINTS = "points";
    private static final String KEY_POINT_VALUE = "value";

    /**
     * Holds exactly three points in the order start, vertex, end; the index-based getters rely on
     * that size and order.
     */
    private List<Point> points = new ArrayList<Point>(3);
    private String value;
    private int color;

    public Arc(Point pointStart, Point pointMiddle, Point pointEnd) {
        this(pointStart, pointMiddle, pointEnd, "");
    }

    public Arc(Point pointStart, Point pointMiddle, Point pointEnd, String value) {
        this(pointStart, pointMiddle, pointEnd, value, MeasureImageView.DEFAULT_COLOR);
    }

    /**
     * Keeps the given Point objects themselves, so moving those objects elsewhere also moves this
     * arc.
     */
    public Arc(Point pointStart, Point pointMiddle, Point pointEnd, String value, int color) {
        this.points.add(pointStart);
        this.points.add(pointMiddle);
        this.points.add(pointEnd);
        setValue(value);
        setColor(color);
    }

    public List<Point> getPoints() {
        return points;
    }

    public Point getStartPoint() {
        return points.get(0);
    }

    public Point getMiddlePoint() {
        return points.get(1);
    }

    public Point getEndPoint() {
        return points.get(2);
    }

    public Point getTextPoint() {
        // The label sits on the bisector at slope1 plus half the angle, converted to radians, at
        // half the shorter arm's length from the vertex; slope1 = 0 and angle = 90 give a bisector
        // of 45 degrees.
        float textSlope = (float) (((getSlope1() + (getAngle() / 2)) * Math.PI) / 180);
        Line line1 = new Line(getStartPoint(), getMiddlePoint());
        Line line2 = new Line(getMiddlePoint(), getEndPoint());
        float l1 = line1.getLength();
        float l2 = line2.getLength();
        float length = Math.min(l1, l2) / 2;
        // For reflex angles the label goes to the side of the smaller angle it shows, as the clip
        // circle of getClipPath does.
        if (getAngle() > 180) {
            length = -length;
        }
        return new Point(getMiddlePoint().getX() + (FloatMath.cos(textSlope) * length), getMiddlePoint().getY() + (FloatMath.sin(textSlope) * length));
    }

    @Override
    public Point getDeleteButtonPoint1(Matrix matrix) {
        // Places the button 80 screen pixels past the start point, along the direction from the
        // vertex to the start; dividing by the X scale turns pixels into image units, so at scale
        // 2 the offset is 40 units.
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        Point p = getStartPoint();
        float slope = (float) ((getSlope1() * Math.PI) / 180);
        return new Point(p.getX() + (FloatMath.cos(slope) * 80.0f / scale), p.getY() + (FloatMath.sin(slope) * 80.0f / scale));
    }

    @Override
    public Point getDeleteButtonPoint2(Matrix matrix) {
        float[] eckpunktMatrixValues = new float[9];
        matrix.getValues(eckpunktMatrixValues);
        float eckpunktScale = eckpunktMatrixValues[Matrix.MSCALE_X];
        Point p = getEndPoint();
        float slope = (float) ((getSlope2() * Math.PI) / 180);
        return new Point(p.getX() + (FloatMath.cos(slope) * 80.0f / eckpunktScale), p.getY() + (FloatMath.sin(slope) * 80.0f / eckpunktScale));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getSlope1() {
        // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps this
        // direction from the vertex to the start into [0, 360), so -90 becomes 270.
        double angle = Math.atan2(getStartPoint().getY() - getMiddlePoint().getY(),
                getStartPoint().getX() - getMiddlePoint().getX());
        float slope = (float) ((360 + (180 * angle / Math.PI)) % 360);
        return slope;
    }

    public float getSlope2() {
        double angle = Math.atan2(getEndPoint().getY() - getMiddlePoint().getY(),
                getEndPoint().getX() - getMiddlePoint().getX());
        float slope = (float) ((360 + (180 * angle / Math.PI)) % 360);
        return slope;
    }

    /**
     * Sweep from the start arm to the end arm in the direction of increasing slope, kept in [0,
     * 360); slope1 = 350 and slope2 = 10 give 20, and swapping them gives 340.
     */
    public float getAngle() {
        return (getSlope2() - getSlope1() + 360) % 360;
    }

    /**
     * Returns a square in screen coordinates centred on the mapped vertex; its half-side is half
     * the shorter arm times the X scale, so arms of 100 and 60 at scale 2 give 60.
     */
    public RectF getArcRect(Matrix matrix) {
        Point m = getMiddlePoint();
        float[] mPt = new float[]{m.getX(), m.getY()};
        matrix.mapPoints(mPt);
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        Line line1 = new Line(getStartPoint(), getMiddlePoint());
        Line line2 = new Line(getMiddlePoint(), getEndPoint());
        float l1 = line1.getLength();
        float l2 = line2.getLength();
        float radius = Math.min(l1, l2) / 2 * scale;
        return new RectF(mPt[0] - radius, mPt[1] - radius, mPt[0] + radius, mPt[1] + radius);
    }

    /**
     * Same radius as getArcRect, returned without building the rectangle.
     */
    public float getArcRadius(Matrix matrix) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        Line line1 = new Line(getStartPoint(), getMiddlePoint());
        Line line2 = new Line(getMiddlePoint(), getEndPoint());
        float l1 = line1.getLength();
        float l2 = line2.getLength();
        float radius = Math.min(l1, l2) / 2 * scale;

        return radius;
    }

    public Path getClipPath(Matrix matrix, Paint paintText) {
        // Recomputes the label position of getTextPoint, with the else branch flipping the
        // direction for reflex angles, then maps it to screen coordinates so the clip circle
        // matches the drawn label.
        float textSlope = (float) (((getSlope1() + (getAngle() / 2)) * Math.PI) / 180);
        float[] textPoint;
        Line line1 = new Line(getStartPoint(), getMiddlePoint());
        Line line2 = new Line(getMiddlePoint(), getEndPoint());
        float l1 = line1.getLength();
        float l2 = line2.getLength();
        float length = Math.min(l1, l2) / 2;
        if (getAngle() <= 180) {
            textPoint = new float[]{getMiddlePoint().getX() + (FloatMath.cos(textSlope) * length),
                    getMiddlePoint().getY() + (FloatMath.sin(textSlope) * length)};
        } else {
            textPoint = new float[]{getMiddlePoint().getX() - (FloatMath.cos(textSlope) * length),
                    getMiddlePoint().getY() - (FloatMath.sin(textSlope) * length)};
        }
        matrix.mapPoints(textPoint);
        float textWidth = paintText.measureText(getText());
        Path p = new Path();
        // The radius is 0.6 of the label's measured width, so a 50 px label clears a 30 px circle
        // around its centre.
        p.addCircle(textPoint[0], textPoint[1], 0.6f * textWidth, Path.Direction.CCW);
        return p;
    }

    /**
     * An empty value shows the computed angle rounded to whole degrees; a reflex angle shows its
     * complement, because angle - 360 is negative and the minus sign is stripped, so 270 becomes
     * "90 °".
     */
    public String getText() {
        String text = getValue();
        if (text.length() == 0) {
            if (getAngle() <= 180) {
                text = Math.round(getAngle()) + " \u00B0";
            } else if (getAngle() > 180) {
                text = Math.round(getAngle() - 360) + " \u00B0";
                text = text.replace("-", "");
            }
        } else {
            try {
                // A value that parses as a number is rounded to an integer, so "12.6" shows 13; a
                // value that does not parse is shown unchanged.
                text = String.valueOf(Math.round(Float.valueOf(text)));
            } catch (Exception e) {
            }
        }
        return text;
    }

    /**
     * Moves the existing end Point in place to half the start-to-vertex distance from the vertex;
     * the line's slope points toward the vertex, so slope - 90 equals slope1 + 90 and getAngle
     * then reads 90.
     */
    public void initialSetEndPoint() {
        Line line1 = new Line(getStartPoint(), getMiddlePoint());
        float slope = (float) ((line1.getSlope() - (90)) * Math.PI / 180);
        float length = line1.getLength() / 2;
        Point middlePoint = getMiddlePoint();
        Point endPoint = getEndPoint();
        endPoint.setXY(middlePoint.getX() + FloatMath.cos(slope) * length,
                middlePoint.getY() + FloatMath.sin(slope) * length);
    }

    /**
     * Shifts all three points by the same offset, so the angle and the arm lengths stay unchanged.
     */
    @Override
    public void moveX(float x) {
        getStartPoint().moveX(x);
        getMiddlePoint().moveX(x);
        getEndPoint().moveX(x);
    }

    @Override
    public void moveY(float y) {
        getStartPoint().moveY(y);
        getMiddlePoint().moveY(y);
        getEndPoint().moveY(y);
    }

    @Override
    public Path getFocusPath() {
        Line line1 = new Line(getStartPoint(), getMiddlePoint());
        Line line2 = new Line(getMiddlePoint(), getEndPoint());
        Path p = new Path();
        p.addPath(line1.getFocusPath());
        p.addPath(line2.getFocusPath());
        return p;
    }

    @Override
    public Point[] getPointArray() {
        return new Point[]{getStartPoint(), getMiddlePoint(), getEndPoint()};
    }

    /**
     * Only the start arm is checked: the arc counts as small when its start lies within 10 image
     * units of the vertex.
     */
    public boolean isSmall() {
        Line line = new Line(getStartPoint(), getMiddlePoint());
        return line.getLength() < 10.0f;
    }

    /**
     * A JSONException is swallowed, so the returned object may lack the keys after the failing
     * put.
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
            obj.put(KEY_COLOR, getColor());
        } catch (JSONException e) {

        }
        return obj;
    }

    /**
     * A missing key, a wrong type or a failed cast lands in the catch and yields null, as do fewer
     * than three points; any points beyond the third are ignored.
     */
    public static Arc get(JSONObject jsonObject) {
        Arc arc = null;
        Point pointStart = null, pointMiddle = null, pointEnd = null;
        try {
            JSONArray points = jsonObject.getJSONArray(KEY_POINTS);
            if (points.length() > 0) {
                pointStart = Point.get((JSONObject) points.get(0));
            }
            if (points.length() > 1) {
                pointMiddle = Point.get((JSONObject) points.get(1));
            }
            if (points.length() > 2) {
                pointEnd = Point.get((JSONObject) points.get(2));
            }
            String value = jsonObject.getString(KEY_POINT_VALUE);
            int color = jsonObject.getInt(KEY_COLOR);
            // An arc needs all three points for its geometry; without them none is built.
            if (pointStart != null && pointMiddle != null && pointEnd != null) {
                arc = new Arc(pointStart, pointMiddle, pointEnd, value, color);
            }
        } catch (Exception e) {

        }
        return arc;
    }
}
