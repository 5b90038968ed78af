package com.lorbemex.suv.model;

// 帧信息类
public final class FrameInfo{
	public byte[] pixels; // 图像数据矩阵
	public int height; // 高度
	public int width; // 宽度
	public int stride;
	/**
	 * offset starts at 0 and is package-private, unlike the other fields.
	 */
	int offset=0;
	
}
