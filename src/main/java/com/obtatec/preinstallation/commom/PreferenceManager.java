/*
 * Keeps one private SharedPreferences file behind static getters and setters. init must run first,
 * because every call goes through the shared sPre, and a call made while it is still null throws
 * NullPointerException.
 */
package com.obtatec.preinstallation.commom;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences: the saved catalogue, its version and the time of the last check.
 */
public class PreferenceManager {
	private static final String PREFERENCE_NAME = "preinstallation";
	private static SharedPreferences sPre;

	public static void init(Context context) {
		sPre = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return sPre.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk before the call returns.
		sPre.edit().putString(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return sPre.getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		sPre.edit().putLong(key, value).commit();
	}
}
