/*
 * Base class for a recorder: subclasses open an output, write byte frames to it and close it. The
 * constructor starts a thread that prepares its own Looper and Handler, and messages sent to that
 * handler open the file, write frames, or close it. start() stores the size and frame rate, then
 * opens the file directly on the caller's thread. stop() quits the looper, and the thread then
 * closes the output, clears recording and nulls looper.
 */
package com.lorbemex.suv.window;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorbemex.suv.util.FileLogger;

public abstract class AbsRecordHelper
{
	String tag = "Hisee:AbsRecordHelper";
	String fileName;
	int width;
	int height;
	int fps;
	int option;
	boolean recording;

	Looper looper;
	Handler handler;

	public AbsRecordHelper()
	{
		// Defaults used until start() overwrites them; start() never assigns option, so this field
		// keeps its value here.
		this.option = 0;
		this.fps = 30;
		this.width = 30;
		this.height = 30;
		recording = false;
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Looper.prepare();

				// Assigned on the background thread, so looper and handler stay null until that
				// thread has run this far.
				looper = Looper.myLooper();
				handler = new Handler()
				{

					// 1: open the file, 2: write a frame, 3: close and stop the loop
					@Override
					public void handleMessage(Message msg)
					{
						super.handleMessage(msg);

						if (msg.what == 1)
						{
							FileLogger.logError(tag, "start recode file:" + fileName);

							// open() returns a handle, and zero means the open failed.
							recording = (0 != open(fileName, width, height, fps, option));
						}
						if (msg.what == 2)
						{
							byte[] bytes = (byte[]) msg.obj;

							// After a failed open, each frame first retries the open, and
							// writeFrame runs whatever the retry returns.
							if (!recording)
							{
								FileLogger.logError(tag, "reopen recode file");

								recording = (0 != open(fileName, width, height, fps, option));
							}
							writeFrame(bytes, msg.arg1);
						}
						if (msg.what == 3)
						{
							close();
							recording = false;
							looper.quit();
						}
					}
				};
				// Blocks until the looper quits, through message 3 or stop(), so the close below
				// runs on both paths.
				Looper.loop();
				FileLogger.logError(tag, "stop recode file");
				close();
				recording = false;
				FileLogger.logError("Record", "closed!");
				// A null looper makes a later stop() only log.
				looper = null;
			}
		}).start();
	}

	protected abstract int open(String fileName, int width, int height, int fps, int option);

	protected abstract void close();

	protected abstract void writeFrame(byte[] data, int timestamp);

	public final int start(String fileName, int width, int height, int fps, int option)
	{
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.fileName = fileName;
		FileLogger.logError(tag, "fileName:" + this.fileName);
		FileLogger.logError(tag, "w:" + String.valueOf(width));
		FileLogger.logError(tag, "h::" + String.valueOf(height));
		// Runs open() on the calling thread and always returns 0, so a failed open shows only
		// through recording.
		recording = (0 != open(this.fileName, width, height, this.fps, option));
		return 0;
	}

	public final void stop()
	{
		// Null before the thread has prepared its looper and after the loop has ended.
		if (looper != null)
		{
			// 通知关闭录像
			looper.quit();
		}
		else
		{
			FileLogger.logError(tag, "stopRecord already closed!");
		}
	}
}
