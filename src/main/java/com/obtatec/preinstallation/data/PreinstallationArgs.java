/*
 * Holds the data for one app to preinstall as plain strings, set once in the constructor and never
 * changed. AppDownloadManager joins these fields into one pipe-separated string keyed by download
 * id and rebuilds the object from it. Download reads the package name to name its apk and temp
 * files.
 */
package com.obtatec.preinstallation.data;

import android.graphics.Bitmap;

import com.obtatec.preinstallation.bitmap.BitmapManager;
import com.obtatec.preinstallation.utils.StorageUtils;

/**
 * The params for the preinstallation
 * 
 */

public class PreinstallationArgs {
	
	private String mAppId;
	private String mPackageName;
	private String mAppName;
	private String mAppUrl;
	private String mAppSize;
	private String mAppIconUrl;
	private String mAppClass;
	
	public PreinstallationArgs(String appId, String packageName,
			String appName, String appUrl, String appSize,
			String appIconUrl, String appClass) {
		super();
		this.mAppId = appId;
		this.mPackageName = packageName;
		this.mAppName = appName;
		this.mAppUrl = appUrl;
		this.mAppSize = appSize;
		this.mAppIconUrl = appIconUrl;
		this.mAppClass = appClass;
	}
	
	public String getAppId() {
		return mAppId;
	}
	public String getPackageName() {
		return mPackageName;
	}
	public String getAppName() {
		return mAppName;
	}
	public String getAppUrl() {
		return mAppUrl;
	}
	public String getAppSize() {
		return mAppSize;
	}
	public String getAppIconUrl() {
		return mAppIconUrl;
	}
	public String getAppClass() {
		return mAppClass;
	}
	
	/**
	 * Returns whatever BitmapManager has cached under the icon URL.
	 */
	public Bitmap getAppIcon(){
		return BitmapManager.getFromCache(mAppIconUrl);
	}
	
	/**
	 * Uses the argument, not mAppIconUrl, and names the file by its hash, which may be negative: a
	 * URL hashing to -42 gives <iconDir>/-42.png. Different URLs with equal hashes share one path,
	 * and a null argument throws NullPointerException.
	 */
	public String getAppIconPath(String appIconUrl) {
		int code = appIconUrl.hashCode();
		return StorageUtils.getAppIconDirAbsolute() + "/" + code + ".png";
	}
}
