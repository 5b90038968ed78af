/*
 * Checks FileSaver against a VideoDecoder that has no picture yet. A screenshot must leave the
 * album folder uncreated, and a capture mode other than 0 or 1 must give -1 or null without
 * keeping the saver locked. Each test sets sourceMode to -1 and finally asserts that
 * fileManagerDir does not exist.
 */
package com.lorbemex.suv.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lorbemex.decoder.VideoDecoder;
import com.lorbemex.suv.storage.PushPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileSaverTest {
    @Test
    public void noSnapshotIsWrittenBeforeTheDecoderHasAPicture() {
        Context context = RuntimeEnvironment.getApplication();
        FileSaver saver = new FileSaver(context);
        saver.sourceMode = -1;
        VideoDecoder decoder = new VideoDecoder();
        decoder.init(null, 176, 144, VideoDecoder.TYPE_AVC);
        // The four bytes are not a picture, so the decoder still has none when the screenshot is
        // asked for.
        assertEquals(0, decoder.decode(new byte[] {'P', 'F', 1, 2}));

        saver.saveScreenshot("DVR CH1/none", decoder, 0);
        decoder.release();
        assertFalse(new File(new PushPrefs(context).fileManagerDir).exists());
    }

    @Test
    public void aModeOtherThanZeroOrOneGivesNoPictureAndLeavesTheSaverFree() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        FileSaver saver = new FileSaver(context);
        saver.sourceMode = -1;
        VideoDecoder decoder = new VideoDecoder();
        decoder.init(null, 176, 144, VideoDecoder.TYPE_AVC);

        assertEquals(-1, saver.saveScreenshot("DVR CH1/other", decoder, 2));
        // Both rejected calls come before the lock check, so any lock they took must already be
        // free.
        assertNull(saver.snapWindow(decoder, 2));
        // The capture let its lock go: another thread can release the saver and capture again.
        Thread other = new Thread(() -> {
            saver.release();
            saver.snapWindow(decoder, 0);
        });
        other.start();
        // The 5 s limit on join turns a saver left locked into a failed assertion instead of a
        // hanging test.
        other.join(5000);
        assertFalse(other.isAlive());
        // snapWindow with mode 0 is expected to set windowBitmap even though the decoder has no
        // picture.
        assertNotNull(saver.windowBitmap);
        decoder.release();
        assertFalse(new File(new PushPrefs(context).fileManagerDir).exists());
    }
}
