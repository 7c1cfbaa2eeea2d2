/*
 * Runs the library's whole path once under Robolectric, as a calling app would. It registers the
 * download provider, mounts storage and takes the system uid, then checks the catalogue, downloads
 * the first app and waits for the silent install result. A dynamic proxy implements every Callback
 * method at once: it stores the last method's name in sLast and prints its arguments. waitFor
 * polls that name while draining the main looper, so messages queued there get delivered.
 */
package com.obtatec.preinstallation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Downloads;

import com.android.providers.downloads.DownloadProvider;
import com.obtatec.preinstallation.commom.FactoryPreinstallation;
import com.obtatec.preinstallation.commom.GnPreinstallation;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.download.DownloadInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The example: plays the calling app, on Robolectric, against the apps server of stubs/ (see the
 * README), and prints every callback it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Written by the proxy and read by the polling loop. volatile makes each write visible to the
     * loop even when a callback runs on another thread.
     */
    private static volatile String sLast = "";

    @Test
    public void run() throws Exception {
        // the host's part: the phone's download provider, its storage, and a system app's uid
        Robolectric.setupContentProvider(DownloadProvider.class, Downloads.Impl.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the system uid, Utils.needSilentInstall is true, so the download is expected to end
        // in onSilentInstallSucc or onSilentInstallFailed.
        ShadowProcess.setUid(Process.SYSTEM_UID);

        GnPreinstallation library = FactoryPreinstallation.getGnPreinstallation();
        library.init(RuntimeEnvironment.getApplication(), (GnPreinstallation.Callback) Proxy.newProxyInstance(
                Example.class.getClassLoader(), new Class<?>[] { GnPreinstallation.Callback.class },
                (proxy, method, args) -> {
                    // Only the method name is matched later, so a callback's arguments never
                    // affect the waiting.
                    sLast = method.getName();
                    System.out.println(sLast + " " + describe(Arrays.asList(args)));
                    // Every Callback method returns void, so null is the only result the proxy
                    // needs.
                    return null;
                }));
        library.checkData(1);
        // The pattern accepts either check outcome, success or failure.
        waitFor("onCheckData.*");
        ArrayList<PreinstallationArgs> apps = library.getAppInfoList();
        System.out.println("getAppInfoList " + describe(apps));
        // Downloads the first app of the saved catalogue.
        library.download(apps.get(0));
        System.out.println("queryDownloadItems " + describe(library.queryDownloadItems()));
        waitFor("onSilentInstall(Succ|Failed)");
        FactoryPreinstallation.destoryGnPreinstallation();
    }

    private static void waitFor(String callbacks) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds in all. On timeout the loop simply ends
        // and the run carries on.
        for (int i = 0; i < 200 && !sLast.matches(callbacks); i++) {
            Thread.sleep(50);
            // Robolectric's main looper is paused, so queued messages run only when it is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Renders lists item by item and the library's two data types by their key fields; anything
     * else falls back to String.valueOf, which also covers null.
     */
    private static String describe(Object arg) {
        if (arg instanceof List) {
            List<String> described = new ArrayList<>();
            ((List<?>) arg).forEach(item -> described.add(describe(item)));
            return described.toString();
        } else if (arg instanceof PreinstallationArgs) {
            PreinstallationArgs app = (PreinstallationArgs) arg;
            return app.getPackageName() + " (" + app.getAppName() + ", " + app.getAppUrl() + ")";
        } else if (arg instanceof DownloadInfo) {
            DownloadInfo info = (DownloadInfo) arg;
            return info.getPackageName() + " " + info.getProgress() + "/" + info.getTotal() + " status " + info.getStatus();
        }
        return String.valueOf(arg);
    }
}
