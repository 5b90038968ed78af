package com.lorbemex.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.model.AudioParams;

/**
 * The talk side of a window's audio: init() starts a thread that, while a device's voice session
 * is held (DeviceController.voiceDevice), reads the microphone in frames of params.frameSize ms,
 * encodes them as G.711 A-law and sends them with DeviceController.sendVoiceData. release() stops
 * it and frees the microphone.
 */
public final class AudioDecoder implements Runnable {
    private AudioParams params;
    private volatile boolean running = false;

    public AudioDecoder() {
    }

    public final void init(AudioParams params) {
        this.params = params;
        running = true;
        new Thread(this).start();
    }

    public final void release() {
        running = false;
    }

    @Override
    public final void run() {
        int samples = params.sampleRate * params.frameSize / 1000;
        int minSize = AudioRecord.getMinBufferSize(params.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, params.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, samples * 2));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return;
        }
        short[] pcm = new short[samples];
        while (running) {
            // The microphone is open only while a voice session is held.
            if (DeviceController.voiceDevice == null) {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                try {
                    Thread.sleep(params.frameSize);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.startRecording();
            }
            int count = recorder.read(pcm, 0, samples);
            if (count > 0) {
                byte[] alaw = new byte[count];
                for (int i = 0; i < count; i++) {
                    alaw[i] = pcmToAlaw(pcm[i]);
                }
                DeviceController.sendVoiceData(AudioThread.ENCODE_G711A, alaw, count);
            }
        }
        recorder.release();
    }

    /** One 16-bit PCM sample to G.711 A-law. */
    static byte pcmToAlaw(int sample) {
        int mask = 0xD5;
        sample >>= 3;
        if (sample < 0) {
            mask = 0x55;
            sample = -sample - 1;
        }
        int segment = 0;
        while (segment < 8 && sample > (0x20 << segment) - 1) {
            segment++;
        }
        if (segment >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int value = segment << 4;
        value |= segment < 2 ? (sample >> 1) & 0x0f : (sample >> segment) & 0x0f;
        return (byte) (value ^ mask);
    }
}
