/*
 * Feeds native frame handles to a NativeGLRenderer: drawFrame queues a handle and clearScreen
 * queues -1 to flush the queue. Each then calls requestRender so that onDrawFrame runs.
 */
package com.lorbemex.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.lorbemex.suv.util.FileLogger;

public class BasicGLSurfaceView extends GLSurfaceView {
	public NativeGLRenderer renderer;
	private String tag = "BasicGLSurfaceView";

	public BasicGLSurfaceView(Context context) {
		super(context);
		renderer = new NativeGLRenderer();
	}

	public BasicGLSurfaceView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public final void clearScreen() {
		FileLogger.logError(tag, "clearScreen");
		renderer.enqueueFrame(-1);
		this.requestRender();
	}

	public final void drawFrame(long data) {
		// Zero is dropped, because onDrawFrame treats zero as nothing to draw.
		if (data != 0) {
			renderer.enqueueFrame(data);
			this.requestRender();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FileLogger.logError(tag, "GLSurfaceView destoryed");
	}
}
