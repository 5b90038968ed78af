package com.lorbemex.suv.model;

// Audio format of a channel; DisplayWindow fills in 8000 Hz, 16-bit, 40 ms frames.
public final class AudioParams {
	public int codecId;
	public int frameSize; // milliseconds per frame
	public int bufferSize;
	public int sampleRate;
	public int bitsPerSample;
	public short encodeType; // encode type of the device's audio frames
}
