/*
 * Sends debug messages to Android's Log.d while enabled is set.
 */
package com.pelverex.musicsearch.util;

import android.util.Log;

/**
 * Log输出
 */
public class Logger {

	private static boolean enabled = true;

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

}
