/*
 * Captures decoded video frames as JPEG files and starts or stops MP4 recordings, all below a root
 * folder from PushPrefs. Screenshot and record paths are rebuilt from the current date on each
 * call, so output goes to that day's folder. sourceMode chooses the capture size: -1 takes the
 * decoder's size, and any other value takes this object's width and height. snapWindow keeps one
 * reusable bitmap under a lock that release() also takes.
 */
package com.lorbemex.suv.window;

import android.content.Context;
import android.graphics.Bitmap;

import com.ppyum.Hisee2.R;
import com.lorbemex.decoder.VideoDecoder;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class FileSaver
{
	private String tag = "Hisee:FileSaver";
	private String rootDir;
	private String screenshotDir;
	private String recordDir;
	private String deviceImageDir;

	/**
	 * Allocated on the first snapWindow call and reused after that; its size is fixed until
	 * release() frees it.
	 */
	Bitmap windowBitmap = null;
	Bitmap screenshotBitmap = null;
	MP4Record recorder;

	private int jpegQuality;

	private Lock lock = new ReentrantLock();
	boolean windowHasContent = false;

	String dateFolder;
	Context context;
	int sourceMode;
	int width;
	int height;
	PushPrefs paths;

	public FileSaver(Context context)
	{
		this.context = context;
		this.paths = new PushPrefs(context);
		this.rootDir = this.paths.fileManagerDir;
	}

	private String formatDate()
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1. Month 3, day 7 appends "0307" after the
		// four-digit year.
		dateFolder = String.format("%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
		return dateFolder;
	}

	public int startRecord(String fileName, int w, int h, int fps, int encodeType)
	{
		screenshotDir = rootDir + formatDate() + "/" + context.getString(R.string.save_screenshort) + "/";
		recordDir = rootDir + formatDate() + "/" + context.getString(R.string.local_record) + "/";

		File dir = new File(screenshotDir);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		File dir2 = new File(recordDir);
		if (!dir2.exists())
		{
			dir2.mkdirs();
		}

		// Each call replaces the reference, so stopRecord() reaches only the newest recorder.
		recorder = new MP4Record();

		// With no slash, index is -1 and substring(0, 0) is empty, so the recordDir folder itself
		// is used. "cam1/clip" creates the "cam1/" subfolder and records to "cam1/clip", and
		// MP4Record adds ".mp4".
		int index = fileName.lastIndexOf("/");

		String recordPathString = recordDir + fileName.substring(0, index + 1);
		File recordPath = new File(recordPathString);
		FileLogger.logError(tag, "path = " + recordPathString);
		if (!recordPath.exists())
		{
			recordPath.mkdirs();
		}

		// encodeType goes in as the recorder's option.
		return recorder.start(this.recordDir + fileName, w, h, fps, encodeType);
	}

	public int saveScreenshot(String fileName, VideoDecoder decoder, int mode)
	{

		if (decoder == null)
		{
			return -1;
		}

		int w = 0;
		int h = 0;
		OutputStream outFile = null;

		if (sourceMode == -1)
		{
			w = decoder.width;
			h = decoder.height;
		}
		else
		{
			w = this.width;
			h = this.height;
		}

		if (w <= 0 || h <= 0)
		{
			return -1;
		}

		if (screenshotBitmap != null)
		{
			screenshotBitmap.recycle();
			screenshotBitmap = null;
		}

		// Mode 1 is a fixed 300x300 image. Mode 0 uses the decoder's size when sourceMode is -1,
		// and a fixed 500x500 otherwise.
		if (mode == 1)
		{
			screenshotBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		}
		else if (mode == 0)
		{
			if (sourceMode == -1)
			{
				screenshotBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			else
			{
				screenshotBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
			}

		}

		// The copy comes first, so a failure returns before any folder or file is created.
		int ret = decoder.copyToBitmap(screenshotBitmap);
		if (ret < 0)
		{
			// A mode other than 0 or 1 has no bitmap, and the decoder reports that as a failure.
			if (screenshotBitmap != null)
			{
				screenshotBitmap.recycle();
			}
			return -1;
		}

		screenshotDir = rootDir + formatDate() + "/" + context.getString(R.string.save_screenshort) + "/";
		recordDir = rootDir + formatDate() + "/" + context.getString(R.string.local_record) + "/";

		// Mode 1 images go under baseDir, outside the dated folder.
		deviceImageDir = paths.baseDir + "/" + context.getString(R.string.show_dev_image) + "/";
		File deviceImageDirFile = new File(deviceImageDir);
		if (!deviceImageDirFile.exists())
		{
			deviceImageDirFile.mkdirs();
		}
		File dir2 = new File(recordDir);
		if (!dir2.exists())
		{
			dir2.mkdirs();
		}

		jpegQuality = 80;
		int index = fileName.lastIndexOf("/");

		String recordPathString;
		if (mode == 1)
		{
			recordPathString = deviceImageDir + fileName.substring(0, index + 1);
		}
		else
		{
			recordPathString = screenshotDir + fileName.substring(0, index + 1);
		}
		File recordPath = new File(recordPathString);
		if (!recordPath.exists())
		{
			recordPath.mkdirs();
		}

		// The output file is created before the bitmap is checked, and without a bitmap it is
		// deleted again.
		try
		{
			File file;
			if (mode == 1)
			{
				file = new File(deviceImageDir + fileName + ".jpg");
				outFile = new FileOutputStream(file);
			}
			else
			{
				file = new File(screenshotDir + fileName + ".jpg");
				outFile = new FileOutputStream(file);
			}

			if (screenshotBitmap != null)
			{
				screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outFile);

			}
			else
			{
				file.delete();

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs in finally, so it logs even after an IOException.
			FileLogger.logInfo(tag, "设备截图成功   "+fileName);
			if (outFile != null)
			{
				try
				{
					outFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (screenshotBitmap != null)
		{
			screenshotBitmap.recycle();

		}
		return -1;
	}

	public Bitmap snapWindow(VideoDecoder decoder, int mode)
	{

		if (decoder == null)
		{
			return null;
		}

		int w = 0;
		int h = 0;

		if (sourceMode == -1)
		{
			w = decoder.width;
			h = decoder.height;
		}
		else
		{
			w = this.width;
			h = this.height;
		}

		if (w <= 0 || h <= 0)
		{
			return null;
		}

		// Held from allocation through the pixel read, so release() cannot recycle the bitmap
		// mid-copy; every early return unlocks first.
		lock.lock();
		if (windowBitmap == null)
		{
			try
			{
				if (mode == 1)
				{
					// One third of each side, so 1920x1080 gives 640x360.
					windowBitmap = Bitmap.createBitmap(w / 3, h / 3, Bitmap.Config.ARGB_8888);
				}
				else if (mode == 0)
				{
					windowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					
				}

			}
			catch (Exception e)
			{
				FileLogger.logError(tag, "snapWindow cut image failed");
				lock.unlock();
				return null;
			}

		}

		// A mode other than 0 or 1 creates no bitmap, so there is nothing to capture into.
		if (windowBitmap == null)
		{
			lock.unlock();
			return null;
		}

		if (decoder != null)
		{
			decoder.copyToBitmap(windowBitmap);

		}

		// A centre pixel of zero, which is fully transparent black, counts as no picture.
		int pic = windowBitmap.getPixel(windowBitmap.getWidth() / 2, windowBitmap.getHeight() / 2);

		if (pic != 0)
		{
			windowHasContent = true;
		}
		else
		{
			windowHasContent = false;
		}

		lock.unlock();

		// The shared bitmap itself is returned, and release() recycles it.
		return windowBitmap;
	}

	public final void release()
	{
		lock.lock();
		if (windowBitmap != null)
		{
			windowBitmap.recycle();
			windowBitmap = null;
			windowHasContent = false;
		}
		if (screenshotBitmap != null)
		{
			screenshotBitmap.recycle();
			screenshotBitmap = null;
		}
		lock.unlock();
	}

	public void stopRecord()
	{
		// Null until the first startRecord().
		if (recorder != null)
		{
			recorder.stop();
		}
	}

}
