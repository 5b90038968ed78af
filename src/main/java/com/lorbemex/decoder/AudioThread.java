package com.lorbemex.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorbemex.suv.model.AudioParams;

/**
 * Plays a channel's sound. init() starts the thread; once looper is set, handler takes messages
 * whose obj is one encoded audio frame and arg1 its encode type, decodes it to 16-bit PCM and
 * writes it to an AudioTrack.
 */
public final class AudioThread extends Thread {
    /** Encode type of G.711 A-law frames; any other type is taken as 16-bit little-endian PCM. */
    public static final int ENCODE_G711A = 1;

    public AudioParams params;
    public volatile Looper looper;
    public volatile Handler handler;
    private volatile boolean released = false;
    private AudioTrack track;

    public AudioThread() {
    }

    public final void init(AudioParams params) {
        this.params = params;
        start();
    }

    @Override
    public final void run() {
        Looper.prepare();
        int minSize = AudioTrack.getMinBufferSize(params.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, params.bufferSize), AudioTrack.MODE_STREAM);
        track.play();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                byte[] data = (byte[]) msg.obj;
                if (data == null) {
                    return;
                }
                byte[] pcm = msg.arg1 == ENCODE_G711A ? alawToPcm(data) : data;
                track.write(pcm, 0, pcm.length);
            }
        };
        // The looper is published last: a non-null looper means the handler is ready.
        looper = Looper.myLooper();
        if (released) {
            looper.quit();
        }
        Looper.loop();
        track.stop();
        track.release();
    }

    public final void release() {
        released = true;
        Looper l = looper;
        if (l != null) {
            l.quit();
        }
    }

    /** G.711 A-law to 16-bit little-endian PCM. */
    static byte[] alawToPcm(byte[] alaw) {
        byte[] pcm = new byte[alaw.length * 2];
        for (int i = 0; i < alaw.length; i++) {
            int v = (alaw[i] ^ 0x55) & 0xff;
            int segment = (v & 0x70) >> 4;
            int sample = ((v & 0x0f) << 4) + (segment == 0 ? 8 : 0x108);
            if (segment > 1) {
                sample <<= segment - 1;
            }
            if ((v & 0x80) == 0) {
                sample = -sample;
            }
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
