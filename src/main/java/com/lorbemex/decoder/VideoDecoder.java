package com.lorbemex.decoder;

import android.graphics.Bitmap;

/**
 * Video decoder over libmyffmpeg. decode() returns the decoder's current picture as a native
 * handle (valid until the next decode or release), which NativeGLRenderer.CreateYUVRenderFrame
 * copies; copyToBitmap copies the same picture into a bitmap.
 */
public final class VideoDecoder {
    // H.264 and H.265 by their codec ids in the native library; also MP4Record's option.
    public static final int TYPE_AVC = 27;
    public static final int TYPE_HEVC = 173;

    static {
        System.loadLibrary("myffmpeg");
    }

    public int width;
    public int height;
    private long handle;

    private native long open(byte[] extra, int width, int height, int codecType);

    private native long decodeFrame(long handle, byte[] data);

    private native int copyPicture(long handle, int[] pixels, int width, int height);

    private native void close(long handle);

    public VideoDecoder() {
    }

    public final synchronized void init(byte[] extra, int width, int height, int codecType) {
        this.width = width;
        this.height = height;
        handle = open(extra, width, height, codecType);
    }

    /**
     * Returns the decoded frame's handle, or 0 when the data gives no picture.
     */
    public final synchronized long decode(byte[] data) {
        if (handle == 0 || data == null) {
            return 0;
        }
        return decodeFrame(handle, data);
    }

    /**
     * Copies the current picture into dst, scaled to its size. Returns 0, or -1 when there is no
     * picture yet.
     */
    public final synchronized int copyToBitmap(Bitmap dst) {
        if (handle == 0 || dst == null) {
            return -1;
        }
        int w = dst.getWidth();
        int h = dst.getHeight();
        int[] pixels = new int[w * h];
        int result = copyPicture(handle, pixels, w, h);
        if (result < 0) {
            return result;
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return 0;
    }

    public final synchronized void release() {
        if (handle != 0) {
            close(handle);
            handle = 0;
        }
    }
}
