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
	
	public PreinstallationArgs(String mAppId, String mPackageName,
			String mAppName, String mAppUrl, String mAppSize,
			String mAppIconUrl, String mAppClass) {
		super();
		this.mAppId = mAppId;
		this.mPackageName = mPackageName;
		this.mAppName = mAppName;
		this.mAppUrl = mAppUrl;
		this.mAppSize = mAppSize;
		this.mAppIconUrl = mAppIconUrl;
		this.mAppClass = mAppClass;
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
	
	public Bitmap getAppIcon(){
		return BitmapManager.getFromCache(mAppIconUrl);
	}
	
	public String getAppIconPath(String mAppIconUrl) {
		int code = mAppIconUrl.hashCode();
		return StorageUtils.getAppIconDirAbsolute() + "/" + code + ".png";
	}
}
