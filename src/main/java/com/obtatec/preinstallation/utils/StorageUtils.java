/*
 * Resolves the Preinstallation folder in the external public storage and its .icon subfolder. Only
 * init and getHomeDir look at the mount state; the absolute getters build their paths even when
 * storage is not mounted.
 */
package com.obtatec.preinstallation.utils;

import android.os.Environment;

import java.io.File;

/**
 * The library's home folder on the external storage: the downloads and the icon cache live there.
 */
public class StorageUtils {
	private static final String HOME_DIR = "Preinstallation";
	private static final String APP_ICON_DIR = ".icon";

	public static void init() {
		if (isSDCardMounted()) {
			// mkdirs also creates missing parents. It returns false when the folder already
			// exists, and that result is ignored here.
			new File(getHomeDirAbsolute()).mkdirs();
		}
	}

	/**
	 * @return the home folder's name under the external storage, null when it is not mounted
	 */
	public static String getHomeDir() {
		return isSDCardMounted() ? HOME_DIR : null;
	}

	public static String getHomeDirAbsolute() {
		return Environment.getExternalStoragePublicDirectory(HOME_DIR).getAbsolutePath();
	}

	public static String getAppIconDirAbsolute() {
		return getHomeDirAbsolute() + "/" + APP_ICON_DIR;
	}

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
