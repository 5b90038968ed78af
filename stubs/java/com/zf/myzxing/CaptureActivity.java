/*
 * Stand-in for the QR scanner library's CaptureActivity (com.zf.myzxing), which can't be had here,
 * and for the camera it reads: the picture "capture.png" in the app's external files dir
 * (Context.getExternalFilesDir(null)) stands for the camera frame. Its QR code is decoded with
 * com.google.zxing:core; the text goes back as the "content" extra with RESULT_OK, or
 * RESULT_CANCELED when there is no picture or no QR code in it.
 */
package com.zf.myzxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

public class CaptureActivity extends Activity {
    private static final String FRAME_FILE = "capture.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String content = decode(new File(getExternalFilesDir(null), FRAME_FILE));
        if (content == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("content", content));
        }
        // Finishes inside onCreate without showing any screen, so the caller gets its result at
        // once; the scanner library's activity instead shows a camera preview and stays open until
        // a code is read or the user backs out.
        finish();
    }

    private static String decode(File picture) {
        Bitmap frame = picture.exists() ? BitmapFactory.decodeFile(picture.getPath()) : null;
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
