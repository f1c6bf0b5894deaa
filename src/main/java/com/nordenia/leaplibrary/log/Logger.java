package com.nordenia.leaplibrary.log;

import android.util.Log;

import com.nordenia.leaplibrary.impl.dao.LogDAO;
import com.nordenia.leaplibrary.impl.dao.LogDAOImp;

/**
 * The library's log. Every entry goes to android.util.Log; while the server has switched logging
 * on (IsloggingEnabled at device login), entries are also kept in the Logs table, which holds at
 * most maxLogQueveSize of the newest ones.
 * Levels: 0 = DEBUG, 1 = ERROR, 2 = INFO.
 */
public class Logger {

	private static boolean logEnable = false;
	private static int maxLogQueveSize = 20;
	private static int maxLogBatchSize = 50;

	public static void log(int level, Object source, String message) {
		String className = source == null ? "" : source.getClass().getName();
		com.nordenia.leaplibrary.impl.entities.Log entry =
				new com.nordenia.leaplibrary.impl.entities.Log(message, className, level);
		write(entry);
	}

	public static void log(Exception exception) {
		write(new com.nordenia.leaplibrary.impl.entities.Log(exception));
	}

	private static void write(com.nordenia.leaplibrary.impl.entities.Log entry) {
		String tag = entry.className.substring(entry.className.lastIndexOf('.') + 1);
		if (tag.length() == 0) {
			tag = "LeapMobileLibrary";
		}
		String message = String.valueOf(entry.message);
		if (entry.level == 1) {
			Log.e(tag, message);
		} else if (entry.level == 2) {
			Log.i(tag, message);
		} else {
			Log.d(tag, message);
		}
		if (logEnable) {
			try {
				LogDAO logDAO = new LogDAOImp();
				logDAO.save(entry.toString());
				int size = logDAO.getLogSize();
				if (size > maxLogQueveSize) {
					logDAO.cleanLogs(size - maxLogQueveSize);
				}
			} catch (Exception e) {
				Log.e("Logger", String.valueOf(e));
			}
		}
	}

	public static void setLogEnable(boolean enable) {
		logEnable = enable;
	}

	public static void setMaxLogQueveSize(int size) {
		maxLogQueveSize = size;
	}

	public static void setMaxLogBatchSize(int size) {
		maxLogBatchSize = size;
	}
}
