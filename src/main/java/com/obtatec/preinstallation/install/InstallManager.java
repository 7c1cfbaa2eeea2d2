/*
 * Hands the downloaded packageName.apk from the home folder to one of two installers. The silent
 * path runs the pm command on a new thread and reports the outcome as a Message to the library's
 * handler. The other path opens the system installer through an intent; its success is reported
 * later by InstallReceiver, which uses sendMsg.
 */
package com.obtatec.preinstallation.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.obtatec.preinstallation.commom.GnPreinstallationImpl;
import com.obtatec.preinstallation.constant.CallBackMsg;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.utils.LogUtils;
import com.obtatec.preinstallation.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Installs the packageName.apk of the home folder.
 */
public class InstallManager {
	private static final String TAG = "Preinstallation";

	/**
	 * install without asking, through the package manager command, on a thread of its own.
	 */
	public static void silentInstall(Context context, final PreinstallationArgs args) {
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				try {
					java.lang.Process process = Runtime.getRuntime().exec(new String[] {
							"pm", "install", "-r", getApkFile(args).getAbsolutePath() });
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						// Any output line that starts with Success marks the install as done, and
						// the flag stays set once seen. An exception, or output with no such line,
						// leaves it false.
						success |= line.startsWith("Success");
					}
					// Only the printed line decides the outcome; the exit code is not read.
					process.waitFor();
				} catch (Exception e) {
					LogUtils.loge(TAG, "silent install error", e);
				}
				sendMsg(args.getPackageName(), success ? CallBackMsg.MSG_SILENTINSTALL_SUCC
						: CallBackMsg.MSG_SILENTINSTALL_FAILED);
			}
		}).start();
	}

	/**
	 * start the system installer on the apk.
	 */
	public static void sysInstall(Context context, PreinstallationArgs args) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getApkFile(args)), "application/vnd.android.package-archive");
		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static File getApkFile(PreinstallationArgs args) {
		return new File(StorageUtils.getHomeDirAbsolute(), args.getPackageName() + ".apk");
	}

	static void sendMsg(Object obj, int whatMsg) {
		// While the library is not active, the result is dropped instead of being sent, so nothing
		// reaches the callback.
		if (GnPreinstallationImpl.isActive()) {
			Message msg = Message.obtain();
			msg.obj = obj;
			msg.what = whatMsg;
			GnPreinstallationImpl.getInstance().getHandle().sendMessage(msg);
		}
	}
}
