/*
 * Decodes video frames on a background thread that runs its own Looper. Callers post messages to
 * the handler built in run(): an open message creates a decoder from DecodeParams, decode and seek
 * messages feed frame data to it and pass non-zero timestamps to the DecodeCallback, and
 * screenshot and snapshot messages hand the decoder to the file saver. The handler exists only
 * once run() has started, so nothing may be sent before then. pendingCount tracks queued requests
 * and limits when more input is asked for, and quit() releases the decoder and ends the loop.
 */
package com.lorbemex.suv.window;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorbemex.decoder.DecodeCallback;
import com.lorbemex.decoder.VideoDecoder;
import com.lorbemex.suv.model.FrameInfo;
import com.lorbemex.suv.util.FileLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs its own Looper: open, decode, screenshot and snapshot messages are handled on this thread,
 * while seek decodes run on a single-thread executor. The lock serialises every use of the decoder
 * across both threads.
 */
public final class VideoDecodeThread extends Thread
{
	/**
	 * Message codes; the handler's switch matches the same values 0 to 4 written as literals.
	 */
	private final int cmdOpen, cmdDecode, cmdScreenshot, cmdSnapshot, cmdSeek;

	/**
	 * Requests queued but not yet handled; every handler branch except open subtracts one, and a
	 * decode asks the callback for more input only while this is below 30.
	 */
	int pendingCount;
	Lock lock;

	/**
	 * Timestamp returned by the latest decode message; zero is treated as no frame produced.
	 */
	public long lastTimestamp;
	boolean stopped;
	Handler handler;

	VideoDecoder decoder;

	/**
	 * Writes the decoder's current picture for screenshot and snapshot messages; it is not
	 * assigned in this class, so it must be set before either message is handled.
	 */
	FileSaver mediaSaver;

	private Looper looper;
	private DecodeCallback callback;
	/**
	 * Set once a seek decode yields a frame; snapshots are skipped until then, and quit() clears
	 * it.
	 */
	private boolean frameReady;
	/**
	 * One worker thread for seek decodes, so a seek does not hold up the messages queued on the
	 * looper.
	 */
	private ExecutorService executor;

	public VideoDecodeThread(DecodeCallback callback)
	{
		super();

		this.cmdOpen = 0;
		this.cmdDecode = 1;
		this.cmdScreenshot = 2;
		this.cmdSnapshot = 3;
		this.cmdSeek = 4;
		this.lastTimestamp = 0;
		this.stopped = false;
		this.frameReady = false;
		this.executor = Executors.newSingleThreadExecutor();
		this.lock = new ReentrantLock();
		this.pendingCount = 0;

		this.callback = callback;
		this.decoder = null;
	}

	/**
	 * Stops the thread: once the decoder is gone the handler and callback are dropped, and
	 * quitting the looper lets run() return from Looper.loop().
	 */
	public final void quit()
	{
		// The decoder is released and cleared under the lock, so a decode already running finishes
		// first and later ones see null and drop their frame.
		lock.lock();
		if (decoder != null)
		{
			decoder.release();
		}
		decoder = null;
		lock.unlock();

		handler = null;
		callback = null;
		frameReady = false;
		if (looper != null)
		{
			looper.quit();
			looper = null;
		}
	}

	/**
	 * Queues a screenshot to the named file and counts it as pending; it throws if run() has not
	 * yet created the handler.
	 */
	public final void requestScreenshot(String filename)
	{
		Message msg = new Message();
		msg.what = cmdScreenshot;
		msg.obj = filename;
		handler.sendMessage(msg);
		pendingCount++;
	}

	@Override
	public final void run()
	{
		// prepare() must come before the Handler is built, because the no-argument Handler binds
		// to the current thread's looper.
		Looper.prepare();

		looper = Looper.myLooper();

		handler = new Handler()
		{
			@Override
			public final void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					// Open: releases any earlier decoder and initialises a new one with the data,
					// size and codec type carried in DecodeParams.
					case 0:
					{
						lock.lock();
						if (decoder != null)
						{
							decoder.release();
						}

						decoder = new VideoDecoder();
						DecodeParams params = (DecodeParams) msg.obj;
						decoder.init(params.data, params.width, params.height, params.codecType);
						lock.unlock();
						break;
					}
					case 1:
					{
						FrameInfo frame = ((FrameInfo) msg.obj);
						// More input is requested before decoding, so data keeps arriving while
						// this frame is decoded, but only while fewer than 30 requests are
						// pending.
						if (pendingCount < 30 && callback != null)
						{
							callback.requestMoreData();
						}

						lock.lock();
						// A decode after quit() finds no decoder; the frame is dropped but still
						// uncounted.
						if (decoder == null)
						{
							pendingCount -= 1;
							lock.unlock();
							return;
						}
						lastTimestamp = decoder.decode(frame.data);
						pendingCount -= 1;
						lock.unlock();

						// The callback runs after the lock is released, so it can queue more work
						// without waiting on the decoder.
						if (lastTimestamp != 0)
						{
							if (callback != null)
							{
								callback.onFrameDecoded(lastTimestamp);
							}
						}

						break;
					}
					case 2:
					{
						String fileName = (String) msg.obj;
						FileLogger.logError("Hisee:VideoThread", "filename " + String.valueOf(fileName));
						lock.lock();
						// The request was counted when it was queued, so it is uncounted here.
						pendingCount -= 1;
						if (fileName == null || fileName.equals("") || decoder == null)
						{
							lock.unlock();
							return;
						}

						mediaSaver.saveScreenshot(fileName, decoder, 0);
						lock.unlock();
						break;
					}
					// Snapshot: the same as a screenshot but with mode 1, and only after a seek
					// decode has set frameReady.
					case 3:
					{
						String fileName = (String) msg.obj;
						FileLogger.logError("snap_dev", "filename " + String.valueOf(fileName));
						lock.lock();
						pendingCount -= 1;
						if (fileName == null || fileName.equals("") || !frameReady || decoder == null)
						{
							lock.unlock();
							return;
						}
						mediaSaver.saveScreenshot(fileName, decoder, 1);// 1 is from snapshot
						lock.unlock();
						break;
					}
					case 4:
					{
						final FrameInfo frame = ((FrameInfo) msg.obj);
						// The decode runs on the executor thread; the lock keeps it from
						// overlapping an open, decode or quit on the looper thread.
						executor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								lock.lock();
								if (decoder == null || frame == null)
								{
									pendingCount -= 1;
									lock.unlock();
									return;
								}

								long timestamp = decoder.decode(frame.data);
								lock.unlock();

								if (timestamp != 0)
								{
									if (callback != null)
									{
										// frameReady is only set when a callback is present, so
										// without one snapshots stay disabled.
										frameReady = true;
										callback.onFrameDecoded(timestamp);
									}
								}

								pendingCount -= 1;
							}
						});


						break;
					}
				}
			}
		};

		// Handles messages until quit() stops the looper; the release after it frees any decoder
		// still held when the loop ends.
		Looper.loop();

		lock.lock();

		if (decoder != null)
		{
			decoder.release();
			decoder = null;
		}

		lock.unlock();
	}

	/**
	 * Arguments for the open message, carried as the message object.
	 */
	final class DecodeParams
	{
		byte[] data;
		int width, height, codecType;

		DecodeParams() {}
	}
}
