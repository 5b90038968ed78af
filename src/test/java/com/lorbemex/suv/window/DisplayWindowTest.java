package com.lorbemex.suv.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ankoclient.p2pclient.P2pClient;
import com.lorbemex.decoder.VideoDecoder;
import com.lorbemex.render.NativeGLRenderer;
import com.lorbemex.suv.TestSupport;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.PushPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** A live window on the device stand-in 192.168.1.20, channel 1, hosted as ManagerView hosts it. */
@RunWith(RobolectricTestRunner.class)
public class DisplayWindowTest {
    /**
     * The colour tests expect at the top left of the stream's pictures; the snapshot test also
     * expects its inverse at the bottom right.
     */
    private static final int DEVICE_COLOUR = 0xC04040;
    private DisplayWindow window;
    private PushPrefs prefs;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = new PushPrefs(activity);
        window = new DisplayWindow(activity, 0, 0, null);
        // The window is given 352 by 288 before it is put on screen.
        window.resizeView(1, 352, 288);
        activity.setContentView(window.rootLayout);
        // Idling the main looper lets the content view be laid out before the channel starts.
        ShadowLooper.idleMainLooper();
        DeviceInfo device = new DeviceInfo();
        device.name = "DVR";
        device.ip = "192.168.1.20";
        device.port = 6001;
        device.user = "admin";
        device.password = "admin";
        // The device reports 4 channels; the window opens channel 1 of them.
        device.channel = 4;
        device.serialKey = "001A2B3C4D01"; // a saved device keeps its MAC as key
        window.startChannel(device, 1, 1);
        // 8 s leaves time for connecting and for the first frame that creates the decoder.
        assertTrue(TestSupport.idleUntil(() -> window.decoderThread != null && window.decoderThread.decoder != null, 8000));
    }

    @After
    public void tearDown() {
        // The device controller is shared: wait until it has stopped the stream, so that the next
        // test's stream starts afresh with a key frame.
        DeviceController controller = window.channelSession.device;
        window.resetChannel();
        assertTrue(TestSupport.idleUntil(
                () -> controller.channels.get(1).status == DeviceController.ChannelStatus.CH_STATUS_STOPED, 5000));
    }

    /** The file under the album's date folder, e.g. FileManager/20240101/Snapshots/DVR CH1/a.jpg. */
    private File albumFile(String path) {
        // listFiles gives null when the folder is missing. The file "none" then has length 0, so
        // callers' idleUntil keeps waiting instead of failing on null. Only days[0] is used, so
        // the album is expected to hold a single date folder.
        File[] days = new File(prefs.fileManagerDir).listFiles();
        return days == null || days.length == 0 ? new File("none") : new File(days[0], path);
    }

    private static void assertColour(int expected, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares blue, green and red in turn, allowing 24 either way. For DEVICE_COLOUR the
            // red channel at shift 16 is 0xC0 (192), so any red from 168 to 216 passes. Alpha at
            // shift 24 is not checked.
            assertEquals(expected >> shift & 0xff, pixel >> shift & 0xff, 24);
        }
    }

    @Test
    public void liveFramesReachTheRendererQueueAndTheFirstSavesTheDeviceThumbnail() throws Exception {
        // listFrameData is private to NativeGLRenderer, so it is read by reflection.
        Field field = NativeGLRenderer.class.getDeclaredField("listFrameData");
        field.setAccessible(true);
        List<?> rendererQueue = (List<?>) field.get(window.glView.renderer);
        assertTrue(TestSupport.idleUntil(() -> !rendererQueue.isEmpty(), 5000));

        // The thumbnail is named after the serialKey set in setUp.
        File thumbnail = new File(prefs.baseDir + "DeviceImage/001A2B3C4D01.jpg");
        assertTrue(TestSupport.idleUntil(() -> thumbnail.length() > 0, 5000));
        Bitmap picture = BitmapFactory.decodeFile(thumbnail.getPath());
        // The thumbnail is expected to be 300 pixels wide, while the window was sized 352 by 288.
        assertEquals(300, picture.getWidth());
        assertColour(DEVICE_COLOUR, picture.getPixel(30, 30));
    }

    @Test
    public void snapshotWritesTheChannelsPictureIntoTheAlbum() {
        // A snapshot needs a frame in frameQueue, so the test waits for one first.
        assertTrue(TestSupport.idleUntil(() -> window.frameQueue.size() > 0, 5000));
        assertTrue(window.saveSnapshot("DVR CH1/snap"));
        assertTrue(TestSupport.idleUntil(() -> albumFile("Snapshots/DVR CH1/snap.jpg").length() > 0, 5000));
        Bitmap picture = BitmapFactory.decodeFile(albumFile("Snapshots/DVR CH1/snap.jpg").getPath());
        assertNotNull(picture);
        assertColour(DEVICE_COLOUR, picture.getPixel(50, 50));
        // XOR with 0xffffff flips every colour bit. Checking opposite corners for opposite colours
        // shows the picture is neither one flat colour nor turned around.
        assertColour(DEVICE_COLOUR ^ 0xffffff, picture.getPixel(picture.getWidth() - 50, picture.getHeight() - 50));
    }

    @Test
    public void recordingGrowsWhileFramesArriveAndIsClosedOnStop() {
        assertTrue(window.startRecording("DVR CH1/rec"));
        File file = albumFile("Records/DVR CH1/rec.mp4");
        // The file must first pass 100 bytes and then grow again, so frames keep being written
        // while recording runs.
        assertTrue(TestSupport.idleUntil(() -> file.length() > 100, 5000));
        long size = file.length();
        assertTrue(TestSupport.idleUntil(() -> file.length() > size, 5000));
        assertTrue(TestSupport.isOpen(file));

        // resetSnapshot ends the recording as well.
        window.resetSnapshot();
        assertFalse(window.isRecording());
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.isOpen(file), 5000));
        long closed = file.length();
        // The size must stay put for 500 ms after closing, so nothing writes to the file later.
        TestSupport.idleFor(500);
        assertEquals(closed, file.length());
    }

    @Test
    public void audioReachesAudioTrackOnlyWhileOn() {
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        window.toggleAudio();
        assertTrue(TestSupport.idleUntil(() -> written.size() > 2, 5000));
        // 100 ms of G.711 A-law from the stand-in, decoded to 16-bit PCM; its first byte 0xD5 is +8.
        assertEquals(1600, written.get(0).length);
        assertTrue(Arrays.equals(new byte[] {8, 0}, Arrays.copyOf(written.get(0), 2)));

        window.toggleAudio();
        // Counted right after audio is switched off; 800 ms of idling must add no more buffers.
        int count = written.size();
        TestSupport.idleFor(800);
        assertEquals(count, written.size());
    }

    @Test
    public void talkSendsTheMicrophoneToTheDevice() {
        // A microphone gives 8 kHz samples: a read of n samples takes n / 8 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with no samples.
                    return 0;
                }
                // Every sample is 1000, so the device receives a constant signal.
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // The P2pClient device for this address is shared across tests, so the count is measured
        // from its value before talk starts.
        P2pClient.Device device = P2pClient.device("192.168.1.20");
        int before = device.voiceBytes;
        window.toggleTalk();
        assertTrue(TestSupport.idleUntil(() -> device.voiceBytes >= before + 3 * 320, 5000));

        window.toggleTalk();
        // 200 ms lets data already on its way arrive before the count is taken; the next 500 ms
        // must add nothing.
        TestSupport.idleFor(200);
        int sent = device.voiceBytes;
        TestSupport.idleFor(500);
        assertEquals(sent, device.voiceBytes);
    }

    @Test
    public void snapshotsLeaveNoDecodeBacklogBehind() {
        assertTrue(TestSupport.idleUntil(() -> window.frameQueue.size() > 0, 5000));
        for (int i = 0; i < 30; i++) {
            // Thirty snapshots in a row must all be accepted.
            assertTrue(window.saveSnapshot("DVR CH1/snap"));
        }
        assertTrue(TestSupport.idleUntil(() -> albumFile("Snapshots/DVR CH1/snap.jpg").length() > 0, 5000));
        // Only the live frames still in the decoder count, one or none at a time.
        assertTrue(TestSupport.idleUntil(() -> window.decoderThread.pendingCount <= 1, 5000));
    }

    @Test
    public void stoppingTheDecodeThreadReleasesItsDecoder() {
        // The first frame's thumbnail request has gone to the decode thread.
        File thumbnail = new File(prefs.baseDir + "DeviceImage/001A2B3C4D01.jpg");
        assertTrue(TestSupport.idleUntil(() -> thumbnail.length() > 0, 5000));
        VideoDecoder decoder = window.decoderThread.decoder;
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // 0 means the decoder can still copy a picture. The same call must give -1 right after
        // quit, so quit has released the decoder by the time it returns.
        assertEquals(0, decoder.copyToBitmap(picture));
        window.decoderThread.quit();
        assertEquals(-1, decoder.copyToBitmap(picture));
    }

    @Test
    public void thumbnailTaskLetsTheWindowGoWhenTheDeviceIsDroppedDuringItsWait() {
        // Without a picture format the next frame sets the window up again and starts a thumbnail
        // task, which holds the window lock through its 900 ms wait.
        window.videoFormat = null;
        // videoFormat set again while the lock is held marks the thumbnail task as inside its
        // wait.
        assertTrue(TestSupport.idleUntil(() -> window.videoFormat != null && window.lock.isLocked(), 5000));
        // What an offline report does before it resets the window.
        window.device = null;
        // 3 s leaves room beyond the 900 ms wait.
        boolean released = TestSupport.idleUntil(() -> !window.lock.isLocked(), 3000);
        if (!released) {
            window.lock = new ReentrantLock(); // lets tearDown reset the window
        }
        assertTrue(released);
    }
}
