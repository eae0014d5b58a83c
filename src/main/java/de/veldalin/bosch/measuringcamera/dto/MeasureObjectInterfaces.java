/*
 * Groups three small interfaces for drawn measure objects: Selectable gives points and a focus
 * path, Movable takes x and y moves, Deletable places delete-button points through a matrix.
 */
package de.veldalin.bosch.measuringcamera.dto;

import android.graphics.Matrix;
import android.graphics.Path;

public class MeasureObjectInterfaces {
	public interface Selectable {
		Point[] getPointArray();
		Path getFocusPath();
	}
	
	public interface Movable {
		void moveX(float x);
		void moveY(float y);
	}
	
	public interface Deletable {
		Point getDeleteButtonPoint1(Matrix transferMatrix);
		Point getDeleteButtonPoint2(Matrix transferMatrix);
	}
}
