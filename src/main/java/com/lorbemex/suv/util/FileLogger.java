/*
 * Mirrors each log call to the Android log and, once openLogFile has succeeded, appends the same
 * line to a timestamp-named file under the given directory. openLogFile must run first. It fixes
 * the file path, trims the directory and opens a buffered stream, and the four log methods share
 * that stream through static state. Until the stream is open, or when msg is null, those methods
 * only write to the Android log, and they still return 0.
 */
package com.lorbemex.suv.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public final class FileLogger {
	private static String                logFilePath;
	private static FileOutputStream      logStream;
	private static BufferedOutputStream  bufferedLogStream;
	private static boolean               logOpen = false;

	public static int openLogFile(String logPath) {
		if (logPath == null) {
			logError("Hisee:Log", "log path error");
			return -1;
		}

		// The path is built only on the first call, and later calls reuse it, so the static state
		// holds one file name for as long as it lives. Any existing file with that exact name is
		// deleted.
		if (logFilePath == null) {
			Date date = new Date();
			logFilePath = logPath
					+ "/"
					+ new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date)
					+ ".log";

			File dir = new File(logPath + "/");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File logFile = new File(logFilePath);
			if (logFile.exists()) {
				logFile.delete();
			}
		}

		// Opening happens once. After success both streams are non-null, so a second call falls
		// through to the error and returns -1.
		if ((bufferedLogStream == null) && (logStream == null)) {
			// Trimming runs before the new file is created, so it only sees older logs.
			trimLogDirectory(logPath);
			try {
				logStream = new FileOutputStream(logFilePath);
			} catch (FileNotFoundException e) {
				Log.e("Hisee:Log", e.getMessage());
				return -1;
			}
			bufferedLogStream = new BufferedOutputStream(logStream);
			// logInfo writes to the file only once this flag is set, so the success line is the
			// first line in the file.
			logOpen = true;
			logInfo("Hisee:Log", "log path is ok......");
			return 0;
		}
		logError("Hisee:Log", "log file opened");
		return -1;
	}

	public static int logDebug(String tag, String msg) {
		Log.d(tag, msg);

		if ((logOpen) && (msg != null)) {
			// The line holds the timestamp, pid/tid, tag, a level letter and the message, e.g.
			// "<time> 1234/1240 Net/D:hello". getBytes uses the platform default charset.
			byte[] data = (currentTimestamp() + " "
					+ android.os.Process.myPid() + "/"
					+ android.os.Process.myTid() + " " + tag + "/D:" + msg
					+ "\n").getBytes();
			try {
				bufferedLogStream.write(data, 0, data.length);
				// Flushing every line keeps the file current without relying on a close.
				bufferedLogStream.flush();
			} catch (IOException e) {
				Log.e("Hisee:Log",
						e.getMessage());
			}
		}
		return 0;
	}

	private static String currentTimestamp() {
		Date now = new Date();
		return new SimpleDateFormat("yyyy_MM_dd HH:mm:ss.SSS").format(now);
	}

	public static int logError(String tag, String msg) {
		Log.e(tag, msg);

		if ((logOpen) && (msg != null)) {
			byte[] data = (currentTimestamp() + " "
					+ android.os.Process.myPid() + "/"
					+ android.os.Process.myTid() + " " + tag + "/E:" + msg
					+ "\n").getBytes();
			try {
				bufferedLogStream.write(data, 0, data.length);
				bufferedLogStream.flush();
			} catch (IOException e) {
				Log.e("Hisee:Log",
						e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Returns the byte total of the directory as measured before any deletion, or 0 when the path
	 * is not a directory.
	 */
	private static long trimLogDirectory(String directoryPath) {
		File directory = new File(directoryPath);
		if (!directory.isDirectory()) {
			return 0L;
		}

		File[] filesInDirectory = directory.listFiles();

		TreeMap fileMap = new TreeMap();

		int deleteLength = 0;

		long totalLength = 0L;

		if (filesInDirectory != null) {
			for (File file : filesInDirectory) {
				// Files are keyed by lastModified, so the loop below runs oldest first. Files with
				// the same timestamp share a key, and only the last one listed stays in the map,
				// though every file still counts toward the total.
				fileMap.put(new Long(file.lastModified()), file);
				totalLength += file.length();
			}
		}

		System.out.println("DGuard log total size:" + totalLength);

		// Below 31457280 bytes nothing is deleted. Otherwise files go oldest first until the
		// deleted lengths reach 20971520. For example, a 31457280 total made of 10485760-byte
		// files loses its two oldest files.
		if (totalLength < 31457280L) {
			return totalLength;
		}

		// oldest files first, until enough space has been freed
		for (Iterator it = fileMap.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			File file = (File) fileMap.get(key);
			deleteLength = (int) (deleteLength + file.length());
			System.out.println("DGuard log delete file name:" + file.getName());
			file.delete();
			if (deleteLength >= 20971520) {
				System.out.println("DGuard log deleteLength:" + deleteLength);
				break;
			}
		}

		return totalLength;
	}

	public static int logInfo(String tag, String msg) {
		Log.i(tag, msg);

		if ((logOpen) && (msg != null)) {
			byte[] data = (currentTimestamp() + " "
					+ android.os.Process.myPid() + "/"
					+ android.os.Process.myTid() + " " + tag + "/I:" + msg
					+ "\n").getBytes();
			try {
				bufferedLogStream.write(data, 0, data.length);
				bufferedLogStream.flush();
			} catch (IOException e) {
				Log.e("Hisee:Log",
						e.getMessage());
			}
		}
		return 0;
	}

	public static int logWarning(String tag, String msg) {
		Log.w(tag, msg);

		if ((logOpen) && (msg != null)) {
			byte[] data = (currentTimestamp() + " "
					+ android.os.Process.myPid() + "/"
					+ android.os.Process.myTid() + " " + tag + "/W:" + msg
					+ "\n").getBytes();
			try {
				bufferedLogStream.write(data, 0, data.length);
				bufferedLogStream.flush();
			} catch (IOException e) {
				Log.e("Hisee:Log",
						e.getMessage());
			}
		}
		return 0;
	}
}
