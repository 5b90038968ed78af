/*
 * Keeps a queue of native frame handles that enqueueFrame fills and onDrawFrame drains, one per
 * call. Each handle is drawn through a native render object created in onSurfaceCreated and
 * resized in onSurfaceChanged. The list is locked on itself because GLSurfaceView calls the
 * renderer on its own render thread while frames arrive from the caller's thread.
 */
package com.lorbemex.render;

import android.opengl.GLSurfaceView;

import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeGLRenderer implements GLSurfaceView.Renderer {
	private ArrayList<Long> listFrameData = new ArrayList<Long>();
	private long nativeRender;
	boolean ready = false;
	private String tag = "NativeGLRenderer";
	static {
        System.loadLibrary("myffmpeg");
    }
	public static native long CreateYUVRenderFrame(long originFrame);
	public static native void FreeYUVRenderFrame(long newFrame);
	private native long createRender();

	private native void changeRect(long render, int width, int height);

	private native void draw(long render, long frame,int mode);

	private native void releaseRender(long render);

	// -1 clears the queue; otherwise the frame is queued, dropping the oldest when more than 6 are waiting
	protected final void enqueueFrame(long data) {
		synchronized (listFrameData) {
			if (data == -1) {

				while (listFrameData.size()>0 ) {
					FreeYUVRenderFrame(listFrameData.get(0));
					listFrameData.remove(0);
				}

			}else{
				// The check runs before the add, so up to seven entries remain: with seven queued,
				// the oldest is freed and removed, and the new one makes seven again.
				if(listFrameData.size()>6){
					FreeYUVRenderFrame(listFrameData.get(0));
					listFrameData.remove(0);
				}
				listFrameData.add(data);

			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		long data = 0;
		synchronized (listFrameData) {
			if (listFrameData.size() > 0) {
				data = listFrameData.get(0);
				listFrameData.remove(0);

			} else {
				data = 0;
			}
		}
		if (data == 0) {
			return;
		} else if (data == -1) {
			synchronized (listFrameData) {
				while (listFrameData.size() > 0) {
					FreeYUVRenderFrame(listFrameData.get(0));
					listFrameData.remove(0);
				}
			}
			return;
		}

		// The mode is read from PushPrefs.tileOrDraw at every frame.
		draw(nativeRender, data,PushPrefs.tileOrDraw);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		FileLogger.logError(tag, "changeRect   " + width + "   " + height);
		changeRect(nativeRender, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
		FileLogger.logError(tag, "create  " + "mNativeRender="
				+ nativeRender);
		// An earlier render object is released before a new one replaces the handle, so the old
		// one is not simply overwritten.
		if (nativeRender != 0) {
			FileLogger.logError(tag, "release");
			releaseRender(nativeRender);
			nativeRender = 0;
		}
		nativeRender = createRender();

	}

}
