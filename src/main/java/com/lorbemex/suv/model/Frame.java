/*
 * Carries a byte array together with a separate int length.
 */
package com.lorbemex.suv.model;

public final class Frame {
	public byte[] payload;
	public int length;

	public Frame() {
	}
}
