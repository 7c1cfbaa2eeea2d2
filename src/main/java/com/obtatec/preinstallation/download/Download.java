/*
 * Runs the preinstallation of one app. It installs right away when a usable apk exists; otherwise
 * it checks network and storage, then starts or reuses a system download and records it locally.
 * Results go back as messages on GnPreinstallationImpl's handler, but only while that handler is
 * active. execute starts the flow, and onDownloaded and onDownloadReset serve downloads that
 * finished or failed elsewhere. Each of the three first sets mContext and mArgs, which every
 * private step reads, so an instance handles one app per call.
 */
package com.obtatec.preinstallation.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.obtatec.preinstallation.commom.GnPreinstallationImpl;
import com.obtatec.preinstallation.constant.CallBackMsg;
import com.obtatec.preinstallation.constant.DownloadFail;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.install.InstallManager;
import com.obtatec.preinstallation.utils.StorageUtils;
import com.obtatec.preinstallation.utils.Utils;

public class Download {
	
	private Context mContext;
	private PreinstallationArgs mArgs;

	public void execute(Context context, PreinstallationArgs args) {
		mContext = context;
		mArgs = args;
		check();
	}
	
	/**
	 * Installs right away when a usable apk is already present,
	 * otherwise starts the download.
	 */
	private void check() {
		boolean downloaded;
		// With no URL, only Utils.isApkEffective decides; with a URL, isDownloaded checks the
		// <packageName>.apk file instead.
		if (mArgs.getAppUrl() == null) {
			downloaded = Utils.isApkEffective(mContext, mArgs.getPackageName());
		} else {
			downloaded = isDownloaded();
		}

		if (downloaded) {
			startInstall();
		} else {
			confirm();
		}
	}

	private void confirm() {
		if (!isDownloadable())
			return;

		startDownload();
	}

	private boolean isDownloaded() {
		// Checks the <packageName>.apk name, not the .gntmp name that AppDownloadManager.download
		// writes to.
		return Utils.isSamePackage(mContext, mArgs.getPackageName()+".apk", mArgs.getPackageName());
	}

	private boolean isDownloadable() {
		// The checks run in order, and the first failure reports its cause and stops; with neither
		// network nor SD card, only FAIL_NOT_NETWORK is sent.
		if (!Utils.hasNetwork(mContext)) {
			onDownloadReset(DownloadFail.FAIL_NOT_NETWORK);
			
			return false;
		}

		if (!StorageUtils.isSDCardMounted()) {
			onDownloadReset(DownloadFail.FAIL_SD_NOMOUNTED);
			
			return false;
		}

		if (!Utils.checkStorage()) {
			onDownloadReset(DownloadFail.FAIL_LOW_SPACE);
			
			return false;
		}

		return true;
	}

	private void onDownloadReset(int cause) {
		// The package name goes in msg.obj and the cause in arg1.
		sendMsg(mArgs.getPackageName(), CallBackMsg.MSG_DOWNLOAD_FAILED, cause);
	}

	
	private void startInstall() {
		String packageName = mArgs.getPackageName();
		String apkPackageName = Utils.getDownloadAPKPackageName(mContext, packageName);

			
		// On both paths the start message is sent before the install call.
		if (Utils.needSilentInstall()) {
			sendDownloadedMsg(packageName, apkPackageName,
					CallBackMsg.MSG_SILENTINSTALL_START, 0);
			InstallManager.silentInstall(mContext, mArgs);
		} else {
			sendDownloadedMsg(packageName, apkPackageName,
					CallBackMsg.MSG_SYSINSTALL_START, 0);
			InstallManager.sysInstall(mContext, mArgs);
		}
	}


	/**
	 * A finished download: reports it and goes on to the install.
	 */
	public void onDownloaded(Context context, PreinstallationArgs args) {
		mContext = context;
		mArgs = args;
		String packageName = args.getPackageName();
		// Sends MSG_DOWNLOAD_SUCC before startInstall, so it always arrives ahead of the install
		// start message.
		sendDownloadedMsg(packageName, Utils.getDownloadAPKPackageName(context, packageName),
				CallBackMsg.MSG_DOWNLOAD_SUCC, 0);
		startInstall();
	}

	/**
	 * A failed download: reports it with its DownloadFail code.
	 */
	public void onDownloadReset(Context context, PreinstallationArgs args, int cause) {
		mContext = context;
		mArgs = args;
		onDownloadReset(cause);
	}

	private void sendMsg(Object obj, int whatMsg, int cause) {
		// While GnPreinstallationImpl is inactive the message is dropped, not queued.
		if (GnPreinstallationImpl.isActive()) {
			Message msg = Message.obtain();
			msg.obj = obj;
			msg.what = whatMsg;
			msg.arg1 = cause;
			GnPreinstallationImpl.getInstance().getHandle().sendMessage(msg);
		}
	}
	
	private void sendDownloadedMsg(String packageName, String apkPackageName,
			int whatMsg, int cause) {
		
		if (!GnPreinstallationImpl.isActive()) 
			return;

		Bundle data = new Bundle();
		Message msg = Message.obtain();
		msg.what = whatMsg;
		msg.arg1 = cause;

		// Unlike sendMsg, the names travel in the Bundle and msg.obj stays null.
		data.putString("old_package_name", packageName);
		data.putString("apk_package_name", apkPackageName);
		msg.setData(data);

		GnPreinstallationImpl.getInstance().getHandle().sendMessage(msg);
	}

	public interface DownloadCallback {
		
		public void onDownloadReset(PreinstallationArgs args, int cause);
		
		public void onDownloaded(PreinstallationArgs args);
	}
	
	private void delTempFiles() {
		// Clears leftovers from an earlier attempt; it runs only on the path that enqueues a new
		// download.
		Utils.deleteFile(mArgs.getPackageName() + ".apk");
		Utils.deleteFile(mArgs.getPackageName() + ".gntmp");
	}
	
	private void startDownload() {
		// Without a home dir the download has no destination, so this is reported as
		// FAIL_SD_NOMOUNTED.
		if (StorageUtils.getHomeDir() == null) {
			onDownloadReset(DownloadFail.FAIL_SD_NOMOUNTED);
			
			return;
		}

		String url = Utils.getUrl(mArgs);
		boolean isDownloading = false;

		DownloadInfo downloadInfo = AppDownloadManager.getDownloadInfo(mContext,
				url);

		if (downloadInfo != null) {
			// A pending, running or paused row for the same URL is reused. A failed row is removed
			// from both the provider and the local record, and a fresh download starts. A
			// successful row also leads to a fresh download.
			isDownloading = downloadInfo.getStatus() != DownloadManager.STATUS_SUCCESSFUL;
			
			if (downloadInfo.getStatus() == DownloadManager.STATUS_FAILED) {
				isDownloading = false;
				AppDownloadManager.delFromBothDB(mContext, downloadInfo.getDownId());
			}
		}

		long downId;
		if (isDownloading) {
			downId = downloadInfo.getDownId();
		} else {
			delTempFiles();
			sendMsg(mArgs.getPackageName(), CallBackMsg.MSG_DOWNLOAD_START, 0);
			downId = AppDownloadManager.download(mContext, mArgs, false);
		}
		
		// Written for both reused and new ids, replacing any earlier entry under the same id.
		AppDownloadManager.insertLocalRecord(mContext, downId, mArgs);
	}
}
