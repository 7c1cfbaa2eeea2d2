/*
 * On a package-added broadcast, takes the package name from the intent's data. It reports a system
 * install only when packageName.apk in the home folder holds that same package, so installs of
 * other apps pass without a report.
 */
package com.obtatec.preinstallation.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtatec.preinstallation.constant.CallBackMsg;
import com.obtatec.preinstallation.utils.Utils;

/**
 * Tells the caller when the system has added a package whose apk the library keeps in its home folder.
 */
public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getData().getSchemeSpecificPart();
		if (Utils.isSamePackage(context, packageName + ".apk", packageName)) {
			InstallManager.sendMsg(packageName, CallBackMsg.MSG_SYSINSTALL_SUCC);
		}
	}
}
