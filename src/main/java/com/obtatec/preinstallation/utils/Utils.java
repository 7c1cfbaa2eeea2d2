/*
 * Collects device and environment checks: build type, SDK level, network, free space and the
 * process uid. It also reads the package out of an apk through
 * PackageManager.getPackageArchiveInfo. The apk helpers resolve a bare file name against
 * StorageUtils.getHomeDirAbsolute, so they only ever see files in that folder.
 */
package com.obtatec.preinstallation.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.obtatec.preinstallation.data.PreinstallationArgs;

import java.io.File;
import java.util.Random;

public class Utils {
	private static final int RANDOM_TIME_MS = 60 * 60 * 1000;
	/**
	 * 10 MiB, compared in bytes against getUsableSpace.
	 */
	private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

	/**
	 * A build that is not a user build talks to the test server.
	 */
	public static boolean isTestEnv() {
		return !"user".equals(Build.TYPE);
	}

	/**
	 * @return a random spread of up to an hour, so that devices do not all check at once
	 */
	public static long getRandomTimeMs() {
		// nextInt gives 0 up to RANDOM_TIME_MS minus one, that is, 0 to 3599999 ms.
		return new Random().nextInt(RANDOM_TIME_MS);
	}

	/**
	 * @return whether this device runs the given SDK version or a newer one
	 */
	public static boolean checkSdkVersion(String sdkVersion) {
		// sdkVersion must be a decimal integer such as 21. Any other text, or null, throws
		// NumberFormatException.
		return Build.VERSION.SDK_INT >= Integer.parseInt(sdkVersion);
	}

	public static String getEncodeIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException without the phone-state permission. That case
			// and a null id both give an empty string. getBytes uses the platform charset, so an
			// id of 12 encodes to MTI=.
			String imei = tm.getDeviceId();
			return imei == null ? "" : Base64.encodeToString(imei.getBytes(), Base64.NO_WRAP);
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getClientVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network the active info is null, which reads as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return whether the file of that name in the home folder is an apk of that package
	 */
	public static boolean isSamePackage(Context context, String fileName, String packageName) {
		PackageInfo info = getArchiveInfo(context, fileName);
		// getPackageArchiveInfo gives null for a missing or unreadable file, so either case counts
		// as a different package.
		return info != null && info.packageName.equals(packageName);
	}

	/**
	 * @return whether packageName.apk in the home folder is a readable apk
	 */
	public static boolean isApkEffective(Context context, String packageName) {
		return getArchiveInfo(context, packageName + ".apk") != null;
	}

	/**
	 * @return the package that the downloaded packageName.apk holds, null when it holds none
	 */
	public static String getDownloadAPKPackageName(Context context, String packageName) {
		PackageInfo info = getArchiveInfo(context, packageName + ".apk");
		return info == null ? null : info.packageName;
	}

	private static PackageInfo getArchiveInfo(Context context, String fileName) {
		String path = StorageUtils.getHomeDirAbsolute() + "/" + fileName;
		return context.getPackageManager().getPackageArchiveInfo(path, 0);
	}

	public static String getUrl(PreinstallationArgs args) {
		return args.getAppUrl();
	}

	/**
	 * @return whether the external storage has room for a download
	 */
	public static boolean checkStorage() {
		// Measures the external storage root rather than the home folder; more than 10 MiB must be
		// free.
		return Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_SPACE;
	}

	/**
	 * A process of the system's uid may install without asking.
	 */
	public static boolean needSilentInstall() {
		// Only the exact system uid, 1000, qualifies.
		return Process.myUid() == Process.SYSTEM_UID;
	}

	public static boolean deleteFile(String fileName) {
		// The name is taken relative to the home folder. The result is false when the file is not
		// there.
		return new File(StorageUtils.getHomeDirAbsolute(), fileName).delete();
	}
}
