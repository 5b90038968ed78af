package com.lorbemex.suv.model;

// 帧信息类
public final class FrameInfo{
	public byte[] data; // encoded frame
	public int timestamp; // milliseconds
	public int frameNo;
	public int frameType;
	/**
	 * offset starts at 0 and is package-private, unlike the other fields.
	 */
	int offset=0;
	
}
