/*
 * Static helpers that pair a visibility change with a 500 ms scale animation under an accelerating
 * interpolator. Show methods grow the view from a start scale to full size and set it VISIBLE.
 * Hide methods set GONE or INVISIBLE and shrink the view from full size. Pivots are given relative
 * to the view's own size, so the pivot picks the edge the view grows from or collapses toward.
 */
package com.lorbemex.suv.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public final class ViewAnimator {
	public static int animationId = 0;

	public static void animateShow(View view) {
		// The width grows from 0 about the left edge while the height stays full.
		startReverseScaleAnimation(view, 0.0f, 0.0f, 1.0f, 0f);
		view.setVisibility(View.VISIBLE);
	}

	public static void startScaleAnimation(final View scaleView,
			float toScaleX, float pivotX, float toScaleY, final float pivotY) {
		ScaleAnimation animation = new ScaleAnimation(1.0f, toScaleX, 1.0f,
				toScaleY,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		animation.setInterpolator(new AccelerateInterpolator());
		AnimationSet localAnimationSet = new AnimationSet(true);
		localAnimationSet.addAnimation(animation);
		localAnimationSet.setDuration(500L);
		scaleView.startAnimation(localAnimationSet);
	}

	public static void animateHide(View view) {
		view.setVisibility(View.GONE);
		// The width shrinks to 0 toward the right edge (pivot 1.0), with the height unchanged.
		startScaleAnimation(view, 0f, 1.0f, 1.0f, 0f);
	}

	private static void startReverseScaleAnimation(final View scaleView,
			float fromScaleX, float pivotX, float fromScaleY, final float pivotY) {
		ScaleAnimation animation = new ScaleAnimation(fromScaleX, 1.0f,
				fromScaleY, 1.0f,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		animation.setInterpolator(new AccelerateInterpolator());
		AnimationSet localAnimationSet = new AnimationSet(true);
		localAnimationSet.addAnimation(animation);
		localAnimationSet.setDuration(500L);
		scaleView.startAnimation(localAnimationSet);
	}

	public static void animateShowFromRight(View view) {
		view.setVisibility(View.VISIBLE);
		// The width grows from 0 about the right edge.
		startReverseScaleAnimation(view, 0f, 1.0f, 1.0f, 0f);
	}

	public static void animateHideToLeft(View view) {
		view.setVisibility(View.GONE);
		// Pivot -1.0 lies one view-width left of the left edge, e.g. x = -200 for a 200-pixel-wide
		// view, so the view shrinks toward that point.
		startScaleAnimation(view, 0f, -1.0f, 1.0f, 0f);
	}

	public static void animateShowFromTop(View view) {
		// The height grows from 0 about the top edge.
		startReverseScaleAnimation(view, 1.0f, 0.0f, 0.0f, 0.0f);
		view.setVisibility(View.VISIBLE);
	}

	public static void animateHideToTop(View view) {
		view.setVisibility(View.GONE);
		// The height collapses upward to the top edge, with the width unchanged.
		startScaleAnimation(view, 1.0f, 1.0f, 0.0f, 0.0f);
	}

	/**
	 * Same collapse as animateHideToTop, but the view turns INVISIBLE, so it keeps its layout
	 * space.
	 */
	public static void animateHideInvisible(View view) {
		view.setVisibility(View.INVISIBLE);
		startScaleAnimation(view, 1.0f, 1.0f, 0.0f, 0.0f);
	}

	public static void animateShowFromBottom(View view) {
		// Pivot 1.0 on Y makes the height grow up from the bottom edge.
		startReverseScaleAnimation(view, 1.0f, 1.0f, 0.0f, 1.0f);
		view.setVisibility(View.VISIBLE);
	}
}
