/*
 * Animates a view's rotation in 3D. Each frame interpolates the angle between angleFrom and
 * angleTo, rotates a Camera about Y when axis is 0 and about X otherwise, and moves it along Z by
 * a share of depth. It then pivots the resulting matrix about (pivotX, pivotY).
 */
package com.lorbemex.suv.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Rotate3dAnimation extends Animation {
	private final float angleFrom;
	private final float angleTo;
	private final float pivotX;
	private final float pivotY;
	private final float depth;
	private final boolean reverse;
	private int axis; // 0 for rotate around Y; otherwise rotate around X.

	public Rotate3dAnimation(float fromDegrees, float toDegrees,
			float centerX, float centerY, float depthZ, boolean reverse, int axis) {
		this.angleFrom = fromDegrees;
		this.angleTo = toDegrees;
		this.pivotX = centerX;
		this.pivotY = centerY;
		this.depth = depthZ;
		this.reverse = reverse;
		this.axis = axis;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime,
			Transformation paramTransformation) {
		float fromDegrees = this.angleFrom;
		// The angle is linear in the interpolated time, e.g. 0 to 90 degrees at 0.5 gives 45.
		float degrees = fromDegrees + (this.angleTo - fromDegrees)
				* interpolatedTime;
		float centerX = this.pivotX;
		float centerY = this.pivotY;
		Camera camera = new Camera();
		Matrix matrix = paramTransformation.getMatrix();
		camera.save();

		// Without reverse the view starts depth away and comes to 0. With reverse it starts at 0
		// and ends at depth.
		camera.translate(0.0F, 0.0F, this.reverse ? this.depth
				* interpolatedTime : this.depth * (1.0F - interpolatedTime));
		if (axis == 0)
			camera.rotateY(degrees);
		else {
			camera.rotateX(degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();
		// Shifting the pivot to the origin before the rotation and back after it makes the view
		// turn about the centre rather than the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

	}
}
