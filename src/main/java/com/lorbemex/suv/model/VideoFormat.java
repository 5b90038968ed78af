package com.lorbemex.suv.model;

// Resolution and frame rate of a video stream.
public final class VideoFormat {
	public short width;
	public short height;
	public int frameRate;
}
