package com.lorbemex.suv.model;

// Video stream parameters; the format is created with them.
public final class VideoParams {
	public VideoFormat format;

	public VideoParams() {
		format = new VideoFormat();
	}
}
