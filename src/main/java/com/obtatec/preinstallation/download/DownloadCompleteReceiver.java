/*
 * Reacts to a download-complete broadcast for a download id. It looks up both the library's record
 * and the download's current state for that id, then takes one of three branches. The only state
 * it relies on is what AppDownloadManager keeps for the id. The install, or the failure report, is
 * handed to a fresh Download.
 */
package com.obtatec.preinstallation.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtatec.preinstallation.constant.DownloadFail;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.utils.StorageUtils;
import com.obtatec.preinstallation.utils.Utils;

import java.io.File;

/**
 * Handles the end of a download that the library recorded: a finished file becomes the
 * packageName.apk and goes on to the install, a failed one is reported with its DownloadFail code,
 * and a task that deleteDownloadTask marked is dropped with its file.
 * The local record goes before the download's row, or the check loop takes it for cancelled.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra gives -1. When either lookup below comes back null, the
		// broadcast is ignored.
		long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		PreinstallationArgs args = AppDownloadManager.getArgs(context, downId);
		DownloadInfo info = AppDownloadManager.getDownloadInfo(context, downId);
		if (args == null || info == null) {
			return;
		}
		String packageName = args.getPackageName();
		// The delete mark is checked before the status, so a marked download loses its partial
		// file even if it has already finished.
		if (AppDownloadManager.isIconDelete(context, downId)) {
			AppDownloadManager.delFromBothDB(context, downId);
			AppDownloadManager.delDeleteRecord(context, downId);
			Utils.deleteFile(packageName + ".gntmp");
		} else if (info.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
			File home = new File(StorageUtils.getHomeDirAbsolute());
			// The download was written to packageName.gntmp. Renaming it gives the packageName.apk
			// name that InstallManager and Utils look for in the home folder.
			new File(home, packageName + ".gntmp").renameTo(new File(home, packageName + ".apk"));
			// Only the local record is dropped here, while the delete and failure branches remove
			// the record from both stores.
			AppDownloadManager.delLocalRecord(context, downId);
			new Download().onDownloaded(context, args);
		} else if (info.getStatus() == DownloadManager.STATUS_FAILED) {
			// Only STATUS_SUCCESSFUL and STATUS_FAILED get this far; any other status leaves both
			// records as they are.
			AppDownloadManager.delFromBothDB(context, downId);
			new Download().onDownloadReset(context, args, getFailCode(info.getReason()));
		}
	}

	/**
	 * @param reason a DownloadManager ERROR_ code, or the HTTP status of a server error
	 */
	private static int getFailCode(int reason) {
		switch (reason) {
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			return DownloadFail.FAIL_LOW_SPACE;
		case DownloadManager.ERROR_FILE_ERROR:
			return DownloadFail.FAIL_FILE_ERROR;
		case DownloadManager.ERROR_CANNOT_RESUME:
			return DownloadFail.FAIL_CANNOT_RESUME;
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			return DownloadFail.FAIL_NO_DEVICE;
		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			return DownloadFail.FAIL_HTTP_ERROR;
		default:
			// DownloadManager's ERROR_ codes start at ERROR_UNKNOWN (1000), and a server error
			// arrives as its plain HTTP status. So any other value below 1000 counts as an HTTP
			// error: 404 gives FAIL_HTTP_ERROR, while 1000 gives FAIL_UNKNOWN.
			return reason < DownloadManager.ERROR_UNKNOWN ? DownloadFail.FAIL_HTTP_ERROR
					: DownloadFail.FAIL_UNKNOWN;
		}
	}
}
