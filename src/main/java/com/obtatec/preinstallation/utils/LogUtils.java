/*
 * Thin static wrappers over android.util.Log at debug and error levels, plus a helper that names
 * the calling method.
 */
package com.obtatec.preinstallation.utils;

import android.util.Log;

public class LogUtils {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void loge(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void loge(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	/**
	 * @return the name of the method that calls this one, to put in front of a log message
	 */
	public static String getFunctionName() {
		// In the stack trace, index 0 is getStackTrace, index 1 is this method and index 2 is its
		// caller.
		return "[" + Thread.currentThread().getStackTrace()[2].getMethodName() + "] ";
	}
}
