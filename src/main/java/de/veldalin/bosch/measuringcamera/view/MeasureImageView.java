/*
 * Shows a photo through an image matrix and draws measurement annotations from a Measure on top of
 * it: lines with arrows and labels, angle arcs, and text, audio and video pins. Each annotation's
 * image-pixel coordinates are mapped through that matrix. Every touch goes to two detectors. The
 * scale listener zooms and pans the matrix within computed bounds. The gesture listener selects,
 * drags, deletes or creates objects according to the current Mode and reports through
 * ObjectListener. While one finger drags a point on a canvas that is not hardware accelerated, a
 * 2x magnifier lens is drawn in a top corner. The static drawing routine is also used by getImage
 * to render annotations onto a copy of a bitmap.
 */
package de.veldalin.bosch.measuringcamera.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.dto.Arc;
import de.veldalin.bosch.measuringcamera.dto.Line;
import de.veldalin.bosch.measuringcamera.dto.Line.Arrow;
import de.veldalin.bosch.measuringcamera.dto.Measure;
import de.veldalin.bosch.measuringcamera.dto.MeasureObjectInterfaces.Deletable;
import de.veldalin.bosch.measuringcamera.dto.MeasureObjectInterfaces.Movable;
import de.veldalin.bosch.measuringcamera.dto.MeasureObjectInterfaces.Selectable;
import de.veldalin.bosch.measuringcamera.dto.Pin;
import de.veldalin.bosch.measuringcamera.dto.PinAudio;
import de.veldalin.bosch.measuringcamera.dto.PinText;
import de.veldalin.bosch.measuringcamera.dto.PinVideo;
import de.veldalin.bosch.measuringcamera.dto.Point;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public class MeasureImageView extends ImageView {
	public static final int DEFAULT_COLOR = 0xFF0032B8;
	public static final int DEFAULT_TOUCH_CIRCLE_COLOR = 0x99FFFFFF;

	/**
	 * The largest zoom is this many times the fit-to-view zoom computed in layoutViews.
	 */
	private static final float MIN_MAX_SCALE_RATIO = 5f;
	/**
	 * These sizes are in density-independent units; the constructor multiplies them by display
	 * density (at density 2 the touch radius becomes 48 px).
	 */
	private static final int TOUCH_RADIUS = 24;
	private static final int CIRCLE_RADIUS = 12;
	private static final int STROKE_WIDTH = 3;
	private static final int TEXT_SIZE = 16;

	private ObjectListener listener;

	private Paint paintLine;
	private Paint paintArc;
	private Paint paintArrow;
	private Paint paintText;
	private Path arrowPath;
	private float circleRadius;
	private Paint paintCircle;
	private float textSize;
	private float touchRadius;
	private GestureDetector gestureDetector;
	private Measure measure;
	/**
	 * Object whose handles and delete button are drawn; for a Line or Arc the setters below edit
	 * it.
	 */
	private Object selectedObject;
	/**
	 * Point of the selected object that a drag moves. When it is null with an object selected, a
	 * drag moves the whole object if it is Movable.
	 */
	private Point selectedPoint;
	/**
	 * Object created by the current gesture. It is kept so it can be dropped again if it stays too
	 * small, or announced through onObjectAdded when the finger lifts.
	 */
	private Object newObject;
	private Point newPoint;
	private Mode mode;
	/**
	 * Last ten drag positions while an arc is being drawn; onScroll uses them to detect the bend
	 * that marks the arc's vertex.
	 */
	private ArrayBlockingQueue<PointF> pointQueue;
	/**
	 * True between scale begin and end; it hides the magnifier lens during a pinch.
	 */
	private boolean doubleTouching;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Zoom that fits the whole image in the view, capped at 1, so small images are never enlarged
	 * beyond their pixels.
	 */
	private float minScale;
	/**
	 * Set once on the first draw; when true, clip paths are skipped and the magnifier lens is not
	 * drawn.
	 */
	private boolean isHardwareAccelerated = false;
	private float maxScale;
	private boolean hardwareAccelerationChecked = false;

	private Bitmap pinTextBitmap;
	private Bitmap pinAudioBitmap;
	private Bitmap pinVideoBitmap;
	private Bitmap deleteBitmap;
	private static final int ZOOM_PADDING = 10;
	/**
	 * Which top corner the magnifier lens occupies; onScroll flips it when the finger enters that
	 * corner.
	 */
	private boolean zoomIsOnLeft = true;
	/**
	 * Last finger position in view coordinates; it is the centre of the magnified area.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Padding from the top edge, also used as the horizontal margin of the lens.
	 */
	private float zoomPaddingTop;
	/**
	 * Circle of the lens size at the origin. onDraw offsets it into place and back for each draw,
	 * so the offsets never accumulate.
	 */
	private Path zoomClipPath;

	private static final int ZOOM_RADIUS = 72;

	private float zoomRadius;
	private boolean touching;
	private Paint paintZoomPath;

	/**
	 * Animates the lens's left edge between the left margin and the right margin; start moves it
	 * right, reverse moves it back.
	 */
	private ValueAnimator zoomPaddingLeftAnimator;

	public MeasureImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MeasureImageView(Context context) {
		this(context, null);
	}

	public MeasureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Converts the dp constants to pixels for this display.
		float scale = getContext().getResources().getDisplayMetrics().density;
		circleRadius = CIRCLE_RADIUS * scale;
		textSize = TEXT_SIZE * scale;
		touchRadius = TOUCH_RADIUS * scale;
		zoomRadius = ZOOM_RADIUS * scale;
		zoomPaddingTop = ZOOM_PADDING * scale;

		paintLine = getPaintLine(scale);
		paintArrow = getPaintArrow(scale);
		paintArc = getPaintArc(scale);
		paintText = getPaintText(textSize);

		arrowPath = getPathArrow(scale);

		paintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintCircle.setColor(DEFAULT_TOUCH_CIRCLE_COLOR);
		paintCircle.setStyle(Paint.Style.FILL);

		paintZoomPath = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintZoomPath.setColor(Color.GRAY);
		paintZoomPath.setStyle(Paint.Style.STROKE);
		// This stroke width is in raw pixels, not multiplied by density.
		paintZoomPath.setStrokeWidth(ZOOM_PADDING);

		Resources resources = getResources();
		pinTextBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.ic_note_text);
		pinAudioBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.ic_note_audio);
		pinVideoBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.ic_note_video);
		deleteBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.ic_object_delete);

		// Taps, drags and long presses go to MeasureGestureListener; pinches go to
		// MeasureScaleGestureListener.
		gestureDetector = new GestureDetector(getContext(),
				new MeasureGestureListener());
		scaleGestureDetector = new ScaleGestureDetector(getContext(),
				new MeasureScaleGestureListener());

		zoomClipPath = new Path();
		zoomClipPath.addCircle(zoomRadius, zoomRadius, zoomRadius,
				Path.Direction.CCW);

		// The view starts with an empty Measure, so drawing never meets a null one.
		measure = new Measure();
		mode = Mode.PANZOOM;

		setWillNotDraw(false);
		// MATRIX scale type makes the image draw through getImageMatrix, which every zoom, pan and
		// coordinate mapping here relies on.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Layout is only recomputed when bounds change; onMeasure also triggers it.
		if (changed) {
			layoutViews();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		layoutViews();
	}

	/**
	 * Computes the fit scale and zoom limits and rebuilds the lens animator for the current width.
	 * If the image matrix still has scale 1, it applies the fit scale and centres the image.
	 */
	private void layoutViews() {
		minScale = 1f;
		maxScale = 1f;
		if (getDrawable() != null) {
			int imageWidth = getDrawable().getIntrinsicWidth();
			int imageHeight = getDrawable().getIntrinsicHeight();
			int width = getWidth();
			int height = getHeight();
			if (imageWidth > 0 && imageHeight > 0 && width > 0 && height > 0) {
				float imageRatio = (float) imageWidth / (float) imageHeight;
				float ratio = (float) width / (float) height;
				// Example: a 1080x1920 view and a 4000x3000 image give a view ratio of 0.5625,
				// below the image ratio of 1.33. The width limits the fit, so minScale is
				// 1080/4000 = 0.27 and maxScale is 1.35.
				if (ratio >= imageRatio) {
					minScale = (float) height / (float) imageHeight;
				} else {
					minScale = (float) width / (float) imageWidth;
				}
			} else {
				minScale = 1f;
			}
		}
		// Images smaller than the view stay at 1:1 rather than being enlarged.
		if (minScale > 1f) {
			minScale = 1f;
		}
		maxScale = MIN_MAX_SCALE_RATIO * minScale;

        // create the animator
        zoomPaddingLeftAnimator = ValueAnimator.ofFloat(zoomPaddingTop, getWidth() - zoomRadius * 2f - zoomPaddingTop);
        zoomPaddingLeftAnimator.setDuration(250);

		Matrix matrix = getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		// A scale of exactly 1 is taken to mean no zoom has been applied yet, so the fit scale is
		// applied only then and a user's zoom is not reset on relayout.
		if (values[Matrix.MSCALE_X] == 1f) {
			matrix.postScale(minScale, minScale);
			// Continuing the example, the image is 810 px tall at 0.27, so it is centred with a
			// vertical offset of (1920 - 810) / 2 = 555.
			fixImageBoundsMatrix(matrix);
			setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (isEnabled()) {
			// both detectors must always receive the event
			result = gestureDetector.onTouchEvent(event)
					| scaleGestureDetector.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * Keeps the image covering the view. An axis where the scaled image is smaller than the view
	 * is centred. Otherwise the offset is clamped so no gap shows at either edge. Example: view
	 * width 1080, scaled width 2000: an x of 100 becomes 0, and an x of -1000 becomes -920. Only
	 * MSCALE_X is read, because every scale applied here is uniform.
	 */
	private void fixImageBoundsMatrix(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		float scaleX = values[Matrix.MSCALE_X];
		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];
		float realImageWidth = getDrawable().getIntrinsicWidth() * scaleX;
		float realImageHeight = getDrawable().getIntrinsicHeight() * scaleX;
		if (getWidth() > realImageWidth) {
			values[Matrix.MTRANS_X] = (getWidth() - realImageWidth) / 2;
		} else {
			if (x > 0) {
				values[Matrix.MTRANS_X] = 0f;
			} else if (x < getWidth() - realImageWidth) {
				values[Matrix.MTRANS_X] = getWidth() - realImageWidth;
			}
		}
		if (getHeight() > realImageHeight) {
			values[Matrix.MTRANS_Y] = (getHeight() - realImageHeight) / 2;
		} else {
			if (y > 0) {
				values[Matrix.MTRANS_Y] = 0f;
			} else if (y < getHeight() - realImageHeight) {
				values[Matrix.MTRANS_Y] = getHeight() - realImageHeight;
			}
		}
		matrix.setValues(values);
	}

	/**
	 * Opacity of the magnifier lens. Each draw pass moves it by 32 toward 255 while a point is
	 * dragged with one finger, or toward 0 otherwise, so a full fade takes eight draws.
	 */
	int zoomAlpha = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Canvas.isHardwareAccelerated is looked up by reflection, and only once. Any failure
		// leaves the flag false, so the software path with clipping and the lens is used.
		if (!hardwareAccelerationChecked) {
			try {
				Method isHardwareAcceleratedMethod = Canvas.class
						.getMethod("isHardwareAccelerated");
				Object result = isHardwareAcceleratedMethod.invoke(canvas,
						(Object[]) null);
				if (result instanceof Boolean) {
					isHardwareAccelerated = (Boolean) result;
					if (isHardwareAccelerated) {
						Log.w(getClass().getName(),
								"Disable hardware acceleration");
					}
				}
			} catch (NoSuchMethodException e) {
				// It is normal behaviour
			} catch (IllegalArgumentException e) {
				// treated as not hardware accelerated
			} catch (IllegalAccessException e) {
				// treated as not hardware accelerated
			} catch (InvocationTargetException e) {
				// treated as not hardware accelerated
			}
			hardwareAccelerationChecked = true;
		}

		// The main pass uses full opacity, the selection circles and the delete button, and passes
		// the view size so off-screen delete buttons can be moved.
		drawMeasureLayer(canvas, measure, getImageMatrix(), paintLine,
				paintArc, paintArrow, paintText, paintCircle, arrowPath,
				circleRadius, pinTextBitmap, pinAudioBitmap, pinVideoBitmap,
				deleteBitmap, selectedObject, isHardwareAccelerated, 255,
				getWidth(), getHeight());

		if (!isHardwareAccelerated) {
			if (touching && !doubleTouching && selectedPoint != null) {
				if (zoomAlpha < 255)
					zoomAlpha += 32;
				else
					zoomAlpha = 255;
				if (zoomAlpha > 255)
					zoomAlpha = 255;
			} else {
				if (zoomAlpha > 0)
					zoomAlpha -= 32;
				else
					zoomAlpha = 0;
				if (zoomAlpha < 0)
					zoomAlpha = 0;
			}
			// The lens draws the image and annotations again under a circular clip. The scale by 2
			// about the touch point keeps that point fixed, and the translation then moves it to
			// the lens centre. ImageView's setAlpha fades the redrawn image with the lens.
			if (zoomAlpha > 0) {
                setAlpha(zoomAlpha);
                paintZoomPath.setAlpha(zoomAlpha);
                canvas.save();
                float left = (Float) zoomPaddingLeftAnimator.getAnimatedValue();
                // A zero animated value is treated as the left position, so the lens keeps its
                // left margin.
                if (left == 0f) {
                    left = zoomPaddingTop;
                }
                zoomClipPath.offset(left, zoomPaddingTop);
                canvas.clipPath(zoomClipPath);
                canvas.translate(-touchX + zoomRadius + left,
                        -touchY + zoomRadius + zoomPaddingTop);
                canvas.scale(2f, 2f, touchX, touchY);

                super.onDraw(canvas);

                // The lens pass omits selection circles and the delete button by passing null
                // paint and bitmap.
                drawMeasureLayer(canvas, measure, getImageMatrix(), paintLine,
                        paintArc, paintArrow, paintText, null, arrowPath,
                        circleRadius, pinTextBitmap, pinAudioBitmap,
                        pinVideoBitmap, null, selectedObject, isHardwareAccelerated, zoomAlpha, 0, 0);
                zoomClipPath.offset(-left, -zoomPaddingTop);
                canvas.restore();
                canvas.drawCircle(zoomRadius + left, zoomPaddingTop + zoomRadius, zoomRadius,
                        paintZoomPath);
            }
			// Resets the image and ring alpha after a faded lens, so the next main pass draws the
			// photo fully opaque.
			if (zoomAlpha < 255) {
				paintZoomPath.setAlpha(255);
				setAlpha(255);
			}
		}
	}

	/**
	 * Draws the annotations in image coordinates mapped through matrix. It is static so getImage
	 * can render off-screen with its own paints. A null paintCircle disables handles, and a null
	 * deleteBitmap disables the delete button. A null pin bitmap skips that pin type. The width
	 * and height bound the primary delete button position. Paint colours and alphas are
	 * overwritten for each object.
	 */
	private static void drawMeasureLayer(Canvas canvas, Measure measure,
			Matrix matrix, Paint paintLine, Paint paintArc, Paint paintArrow,
			Paint paintText, Paint paintCircle, Path arrowPath,
			float circleRadius, Bitmap pinTextBitmap, Bitmap pinAudioBitmap,
			Bitmap pinVideoBitmap, Bitmap deleteBitmap, Object selectedObject,
			boolean isHardwareAccelerated, int alpha, int width, int height) {
		if (matrix == null) {
			matrix = new Matrix();
		}

		// Handles are drawn at half the layer's alpha.
		if (paintCircle != null) {
			paintCircle.setAlpha(alpha / 2);
		}

		Iterator<Line> iLine = measure.getLines().iterator();
		while (iLine.hasNext()) {
			Line line = iLine.next();

			Point p0 = line.getStartPoint();
			Point p1 = line.getEndPoint();
			Point pText = line.getTextPoint(matrix, paintText);
			Point pDeleteButton = line.getDeleteButtonPoint1(matrix);

			// The layout is [start, end, text anchor, delete button] as x,y pairs, all mapped to
			// view coordinates in one call.
			float[] pts = new float[8];
			pts[0] = p0.getX();
			pts[1] = p0.getY();
			pts[2] = p1.getX();
			pts[3] = p1.getY();
			pts[4] = pText.getX();
			pts[5] = pText.getY();
			pts[6] = pDeleteButton.getX();
			pts[7] = pDeleteButton.getY();
			matrix.mapPoints(pts);

			int color = line.getColor();
			paintLine.setColor(color);
			paintArrow.setColor(color);
			paintText.setColor(color);

			paintLine.setAlpha(alpha);
			paintArrow.setAlpha(alpha);
			paintText.setAlpha(alpha);

			Arrow arrow = line.getArrow();

			canvas.save();
			// The DIFFERENCE clip cuts the line out where the Line's clip path lies, so the line
			// does not run through its label.
			if (!isHardwareAccelerated) {
				canvas.clipPath(line.getClipPath(matrix, paintText),
						Region.Op.DIFFERENCE);
			}
			canvas.drawLine(pts[0], pts[1], pts[2], pts[3], paintLine);
			canvas.restore();

			if (!TextUtils.isEmpty(line.getText())) {
				canvas.save();
				float slope = line.getSlope();
				// Labels on lines pointing leftwards are turned a further 180 degrees so they read
				// upright; for example, a slope of 120 is drawn at 300 degrees.
				if (slope > 90f && slope < 270f) {
					canvas.rotate(180f + slope, pts[4], pts[5]);
				} else {
					canvas.rotate(slope, pts[4], pts[5]);
				}
				canvas.drawText(line.getText(), pts[4], pts[5]
						+ paintText.getTextSize() * 0.3f, paintText);
				canvas.restore();
			}
			// The arrow path points along +x with its tip at the origin; the start arrow is turned
			// to face backwards along the line.
			if (arrow == Arrow.FIRST || arrow == Arrow.BOTH) {
				canvas.save();
				canvas.translate(pts[0], pts[1]);
				canvas.rotate(180f + line.getSlope());
				canvas.drawPath(arrowPath, paintArrow);
				canvas.restore();
			}
			if (arrow == Arrow.LAST || arrow == Arrow.BOTH) {
				canvas.save();
				canvas.translate(pts[2], pts[3]);
				canvas.rotate(line.getSlope());
				canvas.drawPath(arrowPath, paintArrow);
				canvas.restore();
			}

			if (line == selectedObject && paintCircle != null) {
				canvas.drawCircle(pts[0], pts[1], circleRadius, paintCircle);
				canvas.drawCircle(pts[2], pts[3], circleRadius, paintCircle);
				if (deleteBitmap != null) {
					// If the primary delete button position falls outside the view, the Line's
					// second position is used instead; onDown applies the same rule so taps hit
					// where the button is drawn.
					if (pts[6] < 0 || pts[6] > width || pts[7] < 0
							|| pts[7] > height) {
						pDeleteButton = line.getDeleteButtonPoint2(matrix);
						pts = new float[2];
						pts[0] = pDeleteButton.getX();
						pts[1] = pDeleteButton.getY();
						matrix.mapPoints(pts);
						canvas.drawBitmap(deleteBitmap, pts[0]
								- deleteBitmap.getWidth() / 2,
								pts[1]
										- deleteBitmap.getHeight() / 2,
								paintLine);
					} else {
						canvas.drawBitmap(deleteBitmap, pts[6]
								- deleteBitmap.getWidth() / 2,
								pts[7]
										- deleteBitmap.getHeight() / 2,
								paintLine);
					}
				}
			}
		}

		Iterator<Arc> iArc = measure.getArcs().iterator();
		while (iArc.hasNext()) {
			Arc arc = iArc.next();

			Point p0 = arc.getStartPoint();
			Point p1 = arc.getMiddlePoint();
			Point p2 = arc.getEndPoint();
			Point pText = arc.getTextPoint();
			Point pDeleteButton = arc.getDeleteButtonPoint1(matrix);

			// The layout is [start, vertex, end, text, delete button] as x,y pairs; the vertex is
			// the arc's middle point.
			float[] pts = new float[10];
			pts[0] = p0.getX();
			pts[1] = p0.getY();
			pts[2] = p1.getX();
			pts[3] = p1.getY();
			pts[4] = p2.getX();
			pts[5] = p2.getY();
			pts[6] = pText.getX();
			pts[7] = pText.getY();
			pts[8] = pDeleteButton.getX();
			pts[9] = pDeleteButton.getY();
			matrix.mapPoints(pts);

			int color = arc.getColor();
			paintLine.setColor(color);
			paintArc.setColor(color);
			paintText.setColor(color);

			paintLine.setAlpha(alpha);
			paintArc.setAlpha(alpha);
			paintText.setAlpha(alpha);

			// Both legs of the angle are drawn solid from the vertex; only the arc itself is
			// dashed.
			canvas.drawLine(pts[0], pts[1], pts[2], pts[3], paintLine);
			canvas.drawLine(pts[2], pts[3], pts[4], pts[5], paintLine);

			canvas.save();
			if (!isHardwareAccelerated) {
				canvas.clipPath(arc.getClipPath(matrix, paintText),
						Region.Op.DIFFERENCE);
			}
			// Angles above 180 are swept the other way with a negative sweep; for example, 270
			// degrees is drawn as -90 from slope1.
			if (arc.getAngle() <= 180f) {
				canvas.drawArc(arc.getArcRect(matrix), arc.getSlope1(),
						arc.getAngle(), false, paintArc);
			} else if (arc.getAngle() > 180f) {
				canvas.drawArc(arc.getArcRect(matrix), arc.getSlope1(),
						arc.getAngle() - 360f, false, paintArc);
			}
			canvas.restore();
			// The label sits on the angle's bisector at the arc radius from the vertex, lowered by
			// half the text size. For 270 degrees the bisector is slope1 - 45.
			if (arc.getAngle() <= 180f) {
				float radianSlope = (float) (((arc.getSlope1() + arc.getAngle()
						/ 2f) * Math.PI) / 180.0);
				float arcRadius = arc.getArcRadius(matrix);
				String text = arc.getText();
				canvas.drawText(text, pts[2]
						+ android.util.FloatMath.cos(radianSlope) * arcRadius,
						pts[3] + android.util.FloatMath.sin(radianSlope)
								* arcRadius + paintText.getTextSize() / 2,
						paintText);
			} else if (arc.getAngle() > 180f) {
				float radianSlope = (float) (((arc.getSlope1() + (arc
						.getAngle() - 360f) / 2f) * Math.PI) / 180.0);
				float arcRadius = arc.getArcRadius(matrix);
				String text = arc.getText();
				canvas.drawText(text, pts[2]
						+ android.util.FloatMath.cos(radianSlope) * arcRadius,
						pts[3] + android.util.FloatMath.sin(radianSlope)
								* arcRadius + paintText.getTextSize() / 2,
						paintText);
			}

			if (arc == selectedObject && paintCircle != null) {
				canvas.drawCircle(pts[0], pts[1], circleRadius, paintCircle);
				canvas.drawCircle(pts[2], pts[3], circleRadius, paintCircle);
				canvas.drawCircle(pts[4], pts[5], circleRadius, paintCircle);
				if (deleteBitmap != null) {
					if (pts[8] < 0 || pts[8] > width || pts[9] < 0
							|| pts[9] > height) {
						pDeleteButton = arc.getDeleteButtonPoint2(matrix);
						pts = new float[2];
						pts[0] = pDeleteButton.getX();
						pts[1] = pDeleteButton.getY();
						matrix.mapPoints(pts);
						canvas.drawBitmap(deleteBitmap, pts[0]
								- deleteBitmap.getWidth() / 2,
								pts[1]
										- deleteBitmap.getHeight() / 2,
								paintLine);
					} else {
						canvas.drawBitmap(deleteBitmap, pts[8]
								- deleteBitmap.getWidth() / 2,
								pts[9]
										- deleteBitmap.getHeight() / 2,
								paintLine);
					}
				}
			}
		}

		// Each pin icon is centred on the pin's mapped position.
		if (pinTextBitmap != null) {
			Iterator<PinText> iText = measure.getTextPins().iterator();
			while (iText.hasNext()) {
				PinText pinText = iText.next();

				float[] pts = new float[2];
				pts[0] = pinText.getX();
				pts[1] = pinText.getY();
				matrix.mapPoints(pts);
				canvas.drawBitmap(pinTextBitmap,
						pts[0] - pinTextBitmap.getWidth() / 2, pts[1]
								- pinTextBitmap.getHeight() / 2,
						paintLine);
			}
		}

		if (pinAudioBitmap != null) {
			Iterator<PinAudio> iAudio = measure.getAudioPins().iterator();
			while (iAudio.hasNext()) {
				PinAudio pinAudio = iAudio.next();

				float[] pts = new float[2];
				pts[0] = pinAudio.getX();
				pts[1] = pinAudio.getY();
				matrix.mapPoints(pts);
				canvas.drawBitmap(pinAudioBitmap, pts[0]
						- pinAudioBitmap.getWidth() / 2, pts[1]
						- pinAudioBitmap.getHeight() / 2, paintLine);
			}
		}

		if (pinVideoBitmap != null) {
			Iterator<PinVideo> iVideo = measure.getVideoPins().iterator();
			while (iVideo.hasNext()) {
				PinVideo pinVideo = iVideo.next();

				float[] pts = new float[2];
				pts[0] = pinVideo.getX();
				pts[1] = pinVideo.getY();
				matrix.mapPoints(pts);
				canvas.drawBitmap(pinVideoBitmap, pts[0]
						- pinVideoBitmap.getWidth() / 2, pts[1]
						- pinVideoBitmap.getHeight() / 2, paintLine);
			}
		}
	}

	/**
	 * Renders the annotations onto a copy of the bitmap with an identity matrix, so Measure
	 * coordinates are taken as pixels of that bitmap.
	 */
	public static Bitmap getImage(Resources resources,
			final Bitmap measureBitmap, Measure measure) {
		return getImage(resources, measureBitmap, measure, new Matrix());
	}

	public static Bitmap getImage(Resources resources,
			final Bitmap measureBitmap, Measure measure, Matrix matrix) {
		// Labels use double the on-screen text size. The pin bitmaps, handles and delete button
		// are passed as null, so only lines, arcs and their labels appear in the output. The
		// output uses RGB_565, which has no alpha channel.
		float scale = resources.getDisplayMetrics().density;
		Paint paintLine = getPaintLine(scale);
		Paint paintArc = getPaintArc(scale);
		Paint paintArrow = getPaintArrow(scale);
		Paint paintText = getPaintText(getTextSize(scale) * 2f);
		Path arrowPath = getPathArrow(scale);
		float circleRadius = getCircleRadius(scale);
		Bitmap bitmap = Bitmap.createBitmap(measureBitmap.getWidth(),
				measureBitmap.getHeight(), Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(measureBitmap, 0, 0, null);
		drawMeasureLayer(canvas, measure, matrix, paintLine, paintArc,
				paintArrow, paintText, null, arrowPath, circleRadius, null,
				null, null, null, null, false, 255, 0,0);
		return bitmap;
	}

	private static Paint getPaintLine(float scale) {
		Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintLine.setStrokeWidth(STROKE_WIDTH * scale);
		paintLine.setColor(Color.WHITE);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setStrokeCap(Cap.ROUND);
		return paintLine;
	}

	private static Paint getPaintArc(float scale) {
		Paint paintArc = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintArc.setStrokeWidth(STROKE_WIDTH * scale);
		paintArc.setColor(Color.WHITE);
		paintArc.setStyle(Paint.Style.STROKE);
		paintArc.setStrokeCap(Cap.ROUND);
		// The arc stroke is dashed: 8 dp drawn, 8 dp gap.
		paintArc.setPathEffect(new DashPathEffect(
				new float[] { 8f * scale, 8f * scale }, 0f));
		return paintArc;
	}

	private static Paint getPaintArrow(float scale) {
		Paint paintArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintArrow.setStrokeWidth(0f);
		paintArrow.setColor(Color.WHITE);
		paintArrow.setStyle(Paint.Style.FILL);
		return paintArrow;
	}

	private static Paint getPaintText(float textSize) {
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.WHITE);
		paintText.setTextAlign(Align.CENTER);
		paintText.setTextSize(textSize);
		paintText.setFakeBoldText(true);
		return paintText;
	}

	/**
	 * A filled triangle with its tip at the origin and its base 16 dp behind at a half-width of 4
	 * dp. drawMeasureLayer translates and rotates it onto a line end.
	 */
	private static Path getPathArrow(float scale) {
		Path arrowPath = new Path();
		arrowPath.moveTo(0f, 0f);
		arrowPath.lineTo(-16f * scale, +4f * scale);
		arrowPath.lineTo(-16f * scale, -4f * scale);
		arrowPath.lineTo(0f, 0f);
		return arrowPath;
	}

	private static float getCircleRadius(float scale) {
		return CIRCLE_RADIUS * scale;
	}

	private static float getTextSize(float scale) {
		return TEXT_SIZE * scale;
	}

	public void setListener(ObjectListener listener) {
		this.listener = listener;
	}

	public Object getSelectedObject() {
		return selectedObject;
	}

	public Measure getMeasure() {
		return measure;
	}

	/**
	 * Null is replaced by an empty Measure so drawing and hit tests can iterate it.
	 */
	public void setMeasure(Measure measure) {
		this.measure = measure;
		if (this.measure == null) {
			this.measure = new Measure();
		}
		invalidate();
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Only a Line or an Arc takes a colour; for any other selection, or none, it returns false and
	 * nothing is redrawn.
	 */
	public boolean setSelectedObjectColor(int color) {
		if (selectedObject != null) {
			if (selectedObject instanceof Line) {
				((Line) selectedObject).setColor(color);
				invalidate();
				return true;
			} else if (selectedObject instanceof Arc) {
				((Arc) selectedObject).setColor(color);
				invalidate();
				return true;
			}
		}
		return false;
	}

	public boolean setSelectedObjectValue(String value) {
		if (selectedObject != null) {
			if (selectedObject instanceof Line) {
				((Line) selectedObject).setValue(value);
				invalidate();
				return true;
			} else if (selectedObject instanceof Arc) {
				((Arc) selectedObject).setValue(value);
				invalidate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a Line has a unit; an Arc returns false here.
	 */
	public boolean setSelectedObjectUnit(String unit) {
		boolean result = false;
		if (selectedObject != null) {
			if (selectedObject instanceof Line) {
				((Line) selectedObject).setUnit(unit);
				invalidate();
				result = true;
			}
		}
		return result;
	}

	/**
	 * The view does not draw pin text, so no redraw is requested.
	 */
	public boolean setSelectedObjectText(String text) {
		boolean result = false;
		if (selectedObject != null) {
			if (selectedObject instanceof PinText) {
				((PinText) selectedObject).setText(text);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Tells the listener that nothing is selected only if the Measure actually removed the object.
	 * selectedObject itself is left set, so callers clear it; onDown does.
	 */
	public boolean removeSelected() {
		boolean result = false;
		if (measure.remove(selectedObject)) {
			if (listener != null) {
				listener.onObjectSelected(null);
			}
			invalidate();
			result = true;
		}
		return result;
	}

	/**
	 * Unlike removeSelected, this sends no listener notification.
	 */
	public boolean remove(Object object) {
		boolean result = false;
		if (measure.remove(object)) {
			invalidate();
			result = true;
		}
		return result;
	}

	public boolean isTouching() {
		return touching;
	}

	/**
	 * PANZOOM is the only mode in which a drag on empty space pans. The line and arc modes create
	 * an object on touch-down, and the pin modes create one on a single tap.
	 */
	public static enum Mode {
		PANZOOM, ADD_LINE_SINGLE_ARROW, ADD_LINE_DOUBLE_ARROW, ADD_ARC, ADD_TEXT, ADD_AUDIO, ADD_VIDEO
	}

	public interface ObjectListener {
		public void onObjectAdded(Object object);

		public void onObjectSelected(Object object);

		public void onObjectTapped(Object object);
	}

	/**
	 * Pinch zoom, clamped to minScale..maxScale and anchored at the pinch focus, with the focus
	 * movement also panning the image.
	 */
	private class MeasureScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float prevFocusX;
		private float prevFocusY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			doubleTouching = true;
			// A focus of (0,0) marks that there is no previous focus, so the first onScale does
			// not pan.
			prevFocusX = 0f;
			prevFocusY = 0f;
			// Starting a pinch clears the selection shown by the listener.
			if (listener != null) {
				listener.onObjectSelected(null);
			}
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// A pinch that follows a touch-down which just created an object discards that object
			// if it is still small. A pin created in the same gesture is always discarded.
			if (newObject != null && newPoint != null) {
				if (newObject instanceof Line) {
					Line l = (Line) newObject;
					if (l.isSmall()) {
						measure.remove(newObject);
						newObject = null;
						newPoint = null;
					}
				}
				if (newObject instanceof Arc) {
					Arc a = (Arc) newObject;
					if (a.isSmall()) {
						measure.remove(newObject);
						newObject = null;
						newPoint = null;
					}
				}
				if (newObject instanceof Pin) {
					measure.remove(newObject);
					newObject = null;
					newPoint = null;
				}
			}
			Matrix matrix = new Matrix(getImageMatrix());
			float[] values = new float[9];
			matrix.getValues(values);
			float scaleX = values[Matrix.MSCALE_X];
			float scaleFactor = detector.getScaleFactor();
			// The scale that would result is clamped by scaling exactly to the limit. Example: at
			// a current scale of 1.2 with maxScale 1.35, a factor of 1.25 would reach 1.5, so the
			// matrix is scaled by 1.35/1.2 = 1.125 instead.
			if (scaleX * scaleFactor < minScale) {
				matrix.postScale(minScale / scaleX, minScale / scaleX,
						detector.getFocusX(), detector.getFocusY());
			} else if (scaleX * scaleFactor > maxScale) {
				matrix.postScale(maxScale / scaleX, maxScale / scaleX,
						detector.getFocusX(), detector.getFocusY());
			} else {
				matrix.postScale(detector.getScaleFactor(),
						detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
			}
			// Moving the pinch focus pans by the same distance, so two fingers can zoom and drag
			// together.
			if (detector.isInProgress()
					&& (prevFocusX != 0f || prevFocusY != 0f)) {
				float focusDistX = detector.getFocusX() - prevFocusX;
				float focusDistY = detector.getFocusY() - prevFocusY;
				matrix.postTranslate(focusDistX, focusDistY);
			}
			prevFocusX = detector.getFocusX();
			prevFocusY = detector.getFocusY();
			fixImageBoundsMatrix(matrix);
			setImageMatrix(matrix);
			invalidate();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			// Clearing the new object here means onUp neither removes it nor reports it as added.
			newObject = null;
			newPoint = null;
			doubleTouching = false;
		}
	}

	/**
	 * Single-finger handling: touch-down hit tests and object creation, drag, lift, tap and long
	 * press. They all share the selection and new-object fields of the view.
	 */
	private class MeasureGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// The order of checks is: delete button of the selected object, then its handles, then
			// its body, then creation of a new object in the line and arc modes.
			touching = true;
			boolean result = false;

			float x = event.getX();
			float y = event.getY();

			Matrix matrix = getImageMatrix();

			if (selectedObject != null) {
				if (selectedObject instanceof Deletable) {
					Point pointDeletable = ((Deletable) selectedObject)
							.getDeleteButtonPoint1(matrix);
					float[] pointsDeletable = new float[2];
					pointsDeletable[0] = pointDeletable.getX();
					pointsDeletable[1] = pointDeletable.getY();
					matrix.mapPoints(pointsDeletable);
					if (pointsDeletable[0] < 0
							|| pointsDeletable[0] > getWidth()
							|| pointsDeletable[1] < 0
							|| pointsDeletable[1] > getHeight()) {
						pointDeletable = ((Deletable) selectedObject)
								.getDeleteButtonPoint2(matrix);
						pointsDeletable = new float[2];
						pointsDeletable[0] = pointDeletable.getX();
						pointsDeletable[1] = pointDeletable.getY();
						matrix.mapPoints(pointsDeletable);
					}
					// The delete button hit is a circle of touchRadius around its mapped centre,
					// whereas handle hits below use a square of the same half-size.
					if (Math.sqrt(Math.pow(pointsDeletable[0] - x, 2.0)
							+ Math.pow(pointsDeletable[1] - y, 2.0)) < touchRadius) {
						removeSelected();
						result = true;
						selectedPoint = null;
						selectedObject = null;
						if (listener != null) {
							listener.onObjectSelected(null);
						}
						return result;
					}
				}
			}

			// The new-object state from any earlier gesture is cleared, so only an object created
			// in this gesture can be dropped or announced later.
			newPoint = null;
			newObject = null;

			if (selectedObject != null) {
				selectedPoint = null;
				if (selectedObject instanceof Selectable) {
					for (Point point : ((Selectable) selectedObject)
							.getPointArray()) {
						float[] points = new float[2];
						points[0] = point.getX();
						points[1] = point.getY();
						matrix.mapPoints(points);
						if (Math.abs(points[0] - x) < touchRadius
								&& Math.abs(points[1] - y) < touchRadius) {
							selectedPoint = point;
							result = true;
							break;
						}
					}
					// Touching outside the selected object's focus region deselects it; a touch
					// inside keeps it selected without a point, so a drag moves the whole object.
					if (selectedPoint == null) {
						Path path = ((Selectable) selectedObject).getFocusPath();
						if (path != null) {
							path.transform(matrix);
							Region r = new Region();
							r.setPath(path, new Region(0, 0, getWidth(), getHeight()));
							if (!r.contains((int) x, (int) y)) {
								selectedObject = null;
							}
						}
					}
				}
			}

			// The touch is mapped back into image coordinates through the inverse matrix, because
			// Measure stores image pixels.
			if (selectedPoint == null && selectedObject == null) {
				float[] points = new float[2];
				points[0] = x;
				points[1] = y;
				Matrix imageTransformMatrix = new Matrix();
				getImageMatrix().invert(imageTransformMatrix);
				imageTransformMatrix.mapPoints(points);
				if (mode == Mode.ADD_LINE_SINGLE_ARROW) {
					// The line starts with both ends at the touch, and its end becomes the dragged
					// point, so the drag stretches the line from where the finger went down.
					Point pSelectedPoint1 = new Point((int) points[0],
							(int) points[1]);
					Point pSelectedPoint2 = new Point((int) points[0],
							(int) points[1]);
					Line line = new Line(pSelectedPoint1, pSelectedPoint2);
					line.setArrows(Arrow.LAST);
					measure.addLine(line);
					selectedObject = line;
					selectedPoint = pSelectedPoint2;
					newObject = line;
					newPoint = pSelectedPoint2;
					result = true;
				} else if (mode == Mode.ADD_LINE_DOUBLE_ARROW) {
					Point pSelectedPoint1 = new Point((int) points[0],
							(int) points[1]);
					Point pSelectedPoint2 = new Point((int) points[0],
							(int) points[1]);
					Line line = new Line(pSelectedPoint1, pSelectedPoint2);
					measure.addLine(line);
					selectedObject = line;
					selectedPoint = pSelectedPoint2;
					newObject = line;
					newPoint = pSelectedPoint2;
					result = true;
				} else if (mode == Mode.ADD_ARC) {
					// All three arc points start at the touch, and the middle point (vertex) is
					// dragged first. onScroll switches the drag to the end point once it detects a
					// bend.
					Point pSelectedPoint1 = new Point((int) points[0],
							(int) points[1]);
					Point pSelectedPoint2 = new Point((int) points[0],
							(int) points[1]);
					Point pSelectedPoint3 = new Point((int) points[0],
							(int) points[1]);
					Arc arc = new Arc(pSelectedPoint1, pSelectedPoint2,
							pSelectedPoint3);
					measure.addArc(arc);
					selectedObject = arc;
					selectedPoint = pSelectedPoint2;
					newObject = arc;
					newPoint = pSelectedPoint2;
					pointQueue = new ArrayBlockingQueue<PointF>(10);
					result = true;
				}
			} else {
				result = true;
			}

			return result;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			touchX = e2.getX();
			touchY = e2.getY();
			boolean result = false;
			// A drag that leaves the view is consumed without moving anything.
			if (touchX < 0 || touchX > getWidth() || touchY < 0
					|| touchY > getHeight()) {
				result = true;
			} else {
                // move the zoom circle away from the finger
                if (zoomIsOnLeft && touchX < zoomRadius * 2f + zoomPaddingTop && touchY < zoomRadius * 2f + zoomPaddingTop) {
                    zoomPaddingLeftAnimator.start();
					zoomIsOnLeft = false;
                } else if (!zoomIsOnLeft && touchX > getWidth() - zoomRadius * 2f - zoomPaddingTop && touchY < zoomRadius * 2f + zoomPaddingTop) {
                    zoomPaddingLeftAnimator.reverse();
                    zoomIsOnLeft = true;
                }
				// Moves the whole selected object. The screen distance is scaled by the inverse
				// matrix scale to get image units; at a view scale of 0.27 a 10 px drag moves it
				// about 37 image pixels. distanceX is the previous position minus the current one,
				// hence the negation.
				if (selectedPoint == null && selectedObject != null) {
					Matrix imageTransformMatrix = new Matrix();
					getImageMatrix().invert(imageTransformMatrix);
					float[] values = new float[9];
					imageTransformMatrix.getValues(values);
					float scaleX = values[Matrix.MSCALE_X];
					float scaleY = values[Matrix.MSCALE_Y];
					if (selectedObject instanceof Movable) {
						((Movable) selectedObject).moveX(-distanceX * scaleX);
						((Movable) selectedObject).moveY(-distanceY * scaleY);
					}
					invalidate();
					result = true;
				} else if (selectedPoint != null) {
					float[] points = { e2.getX(), e2.getY() };
					Matrix imageTransformMatrix = new Matrix();
					getImageMatrix().invert(imageTransformMatrix);
					imageTransformMatrix.mapPoints(points);
					selectedPoint.setXY(points[0], points[1]);
					if (mode == Mode.ADD_ARC && newObject != null
							&& newObject instanceof Arc) {
						Point p1 = ((Arc) newObject).getStartPoint();
						Point p3 = ((Arc) newObject).getEndPoint();
						// While the arc's start and end still coincide, the vertex is being
						// dragged. The last ten samples are compared: the direction from sample 0
						// to 4 and from 4 to 9. A turn over 45 degrees makes sample 4 the vertex
						// and moves the drag to the end point. For example, heading 0 degrees and
						// then 90 degrees gives a turn of 90.
						if (p1.getX() == p3.getX() && p1.getY() == p3.getY()) {
							// The queue is full at ten entries, and add on a full
							// ArrayBlockingQueue throws, so the oldest sample is dropped first.
							if (pointQueue.remainingCapacity() == 0) {
								pointQueue.poll();
							}
							pointQueue.add(new PointF(points[0], points[1]));
							Object[] a = pointQueue.toArray();
							if (a.length >= 10) {
								PointF p1a = (PointF) a[0];
								PointF p2a = (PointF) a[4];
								PointF p3a = (PointF) a[9];

								double rad1 = Math.atan2(p2a.y - p1a.y, p2a.x
										- p1a.x);
								float degree1 = (float) ((rad1 * 180) / Math.PI);

								double rad2 = Math.atan2(p3a.y - p2a.y, p3a.x
										- p2a.x);
								float degree2 = (float) ((rad2 * 180) / Math.PI);

								float degreeDiff = degree2 - degree1;
								// Wrapped into -180..180, so a drag along the ±180 direction
								// counts only its real turn.
								if (degreeDiff > 180f) {
									degreeDiff -= 360f;
								} else if (degreeDiff < -180f) {
									degreeDiff += 360f;
								}
								if (Math.abs(degreeDiff) > 45f) {
									selectedPoint.setXY(p2a.x, p2a.y);
									Point pTmp3 = ((Arc) newObject)
											.getEndPoint();
									selectedPoint = pTmp3;
									newPoint = pTmp3;
								}
							}
						}
					}
					invalidate();
					result = true;
				} else {
					if (mode == Mode.PANZOOM) {
						Matrix matrix = new Matrix(getImageMatrix());
						matrix.postTranslate(-distanceX, -distanceY);
						fixImageBoundsMatrix(matrix);
						setImageMatrix(matrix);
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		public boolean onUp(MotionEvent event) {
			touching = false;
			if (mode != Mode.PANZOOM) {
				if (mode == Mode.ADD_ARC && newObject != null
						&& newObject instanceof Arc) {
					Arc a = (Arc) newObject;
					if (a.isSmall()) {
						measure.remove(newObject);
						newObject = null;
					} else {
						Point p1 = a.getStartPoint();
						Point p3 = a.getEndPoint();
						if (p1.getX() == p3.getX() && p1.getY() == p3.getY()) {
							a.initialSetEndPoint();
						}
					}
				}
				if ((mode == Mode.ADD_LINE_SINGLE_ARROW || mode == Mode.ADD_LINE_DOUBLE_ARROW)
						&& newObject != null
						&& newObject instanceof Line
						&& ((Line) newObject).isSmall()) {
					measure.remove(newObject);
					newObject = null;
				}
				if ((mode == Mode.ADD_LINE_SINGLE_ARROW
						|| mode == Mode.ADD_LINE_DOUBLE_ARROW || mode == Mode.ADD_ARC)
						&& newObject != null) {
					if (listener != null) {
						listener.onObjectAdded(newObject);
					}
				}
			} else {
				if (newObject != null) {
					newObject = null;
					if (listener != null) {
						listener.onObjectSelected(null);
					}
				}
			}
			invalidate();
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			boolean result = false;
			float x = event.getX();
			float y = event.getY();
			touchX = x;
			touchY = y;
			touching = false;
			result = tap(x, y);
			if (selectedObject == null) {
				float[] points = new float[2];
				points[0] = x;
				points[1] = y;
				Matrix imageTransformMatrix = new Matrix();
				getImageMatrix().invert(imageTransformMatrix);
				imageTransformMatrix.mapPoints(points);
				if (mode == Mode.ADD_TEXT) {
					PinText pinText = new PinText((int) points[0],
							(int) points[1]);
					measure.addTextPin(pinText);
					selectedObject = pinText;
					selectedPoint = pinText;
					newObject = pinText;
					newPoint = pinText;
					result = true;

					invalidate();
					if (listener != null && newObject != null) {
						listener.onObjectAdded(newObject);
					}
					return result;
				} else if (mode == Mode.ADD_AUDIO) {
					PinAudio pinAudio = new PinAudio((int) points[0],
							(int) points[1]);
					measure.addAudioPin(pinAudio);
					selectedObject = pinAudio;
					selectedPoint = pinAudio;
					newObject = pinAudio;
					newPoint = pinAudio;
					result = true;

					invalidate();
					if (listener != null && newObject != null) {
						listener.onObjectAdded(newObject);
					}
					return result;
				} else if (mode == Mode.ADD_VIDEO) {
					PinVideo pinVideo = new PinVideo((int) points[0],
							(int) points[1]);
					measure.addVideoPin(pinVideo);
					selectedObject = pinVideo;
					selectedPoint = pinVideo;
					newObject = pinVideo;
					newPoint = pinVideo;
					result = true;

					invalidate();
					if (listener != null && newObject != null) {
						listener.onObjectAdded(newObject);
					}
					return result;
				}
			}

			if (listener != null) {
				listener.onObjectSelected(selectedObject);
				// onObjectTapped is sent only for an existing object, not for one created in this
				// same gesture, such as the tiny line a line-mode touch-down adds under the
				// finger.
				if (selectedObject != null && selectedObject != newObject) {
					listener.onObjectTapped(selectedObject);
				}
			}
			invalidate();
			return result;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			touchX = event.getX();
			touchY = event.getY();
			tap(touchX, touchY);
			if (listener != null) {
				listener.onObjectSelected(selectedObject);
			}
			invalidate();
		}

		/**
		 * Resets the selection, then hit-tests in two passes. The first pass looks for the first
		 * point of any selectable within the touch square, which also sets selectedPoint. The
		 * second looks for the first focus region containing the touch, clipped to the view
		 * bounds. It returns true on any hit.
		 */
		private boolean tap(float x, float y) {
			boolean result = false;
			Matrix matrix = getImageMatrix();
			selectedPoint = null;
			selectedObject = null;
			for (Selectable o : measure.getSelectables()) {
				for (Point point : o.getPointArray()) {
					float[] points = { point.getX(), point.getY() };
					matrix.mapPoints(points);
					if (Math.abs(points[0] - x) < touchRadius
							&& Math.abs(points[1] - y) < touchRadius) {
						selectedPoint = point;
						selectedObject = o;
						result = true;
						return result;
					}
				}
			}
			if (selectedObject == null) {
				for (Selectable o : measure.getSelectables()) {
					Path path = o.getFocusPath();
					if (path != null) {
						path.transform(matrix);
						Region r = new Region();
						r.setPath(path,
								new Region(0, 0, getWidth(), getHeight()));
						if (r.contains((int) x, (int) y)) {
							selectedObject = o;
							result = true;
							break;
						}
					}
				}
			}
			return result;
		}
	}
}
