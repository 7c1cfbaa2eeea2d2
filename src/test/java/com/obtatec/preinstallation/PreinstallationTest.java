/*
 * Tests the library end to end under Robolectric. For each test, setUp copies stubs/data into a
 * new temporary folder served by AppsServer and points the https proxy properties at that server,
 * so requests to the catalogue's https host reach it. Each test also gets its own external storage
 * folder, the real download provider, and cleared preferences and records. The callback turns each
 * event into a string in mEvents; waitFor and waitUntil poll that list while idling the main
 * looper, so tests assert on which callbacks came and in what order. tearDown destroys the
 * library, deletes the download rows and stops the server.
 */
package com.obtatec.preinstallation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Downloads;

import com.android.providers.downloads.DownloadProvider;
import com.obtatec.preinstallation.bitmap.BitmapManager;
import com.obtatec.preinstallation.commom.FactoryPreinstallation;
import com.obtatec.preinstallation.commom.GnPreinstallation;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.download.AppDownloadManager;
import com.obtatec.preinstallation.download.DownloadInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import server.AppsServer;

/**
 * The library through its public calls, as a calling app joins them, against the stand-ins
 * of stubs/: the apps server, the download provider and pm.
 */
@RunWith(RobolectricTestRunner.class)
public class PreinstallationTest {
    /**
     * A new folder for every test, filled from stubs/data, so a test may change or delete served
     * files without affecting another test.
     */
    @Rule
    public TemporaryFolder mServed = new TemporaryFolder();
    /**
     * Gives the running test's method name, which names its storage folder.
     */
    @Rule
    public TestName mName = new TestName();
    /** the storage of each test stays, as BitmapManager keeps the icon folder of the first, and
     * Robolectric the package of an apk path once read */
    private File mStorage;
    /**
     * The library's home folder inside this test's storage, where placed and downloaded apks are
     * checked.
     */
    private File mHome;
    /**
     * Started on a free port, because port 0 is passed; sendStatisticsReachesTheServer reads its
     * statistics list.
     */
    private AppsServer mServer;
    private Application mContext;
    private GnPreinstallation mLibrary;
    /**
     * Written from the callbacks and read by the polling loop; a copy-on-write list means a read
     * never sees a change half made.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * The list passed to the most recent onCheckDataSucc.
     */
    private ArrayList<PreinstallationArgs> mChecked;

    /**
     * Each callback appends its event name and package, plus the code for failures. The tests'
     * waitFor strings match exactly this form.
     */
    private final GnPreinstallation.Callback mCallback = new GnPreinstallation.Callback() {
        public void onDownloadStart(String packageName) { mEvents.add("downloadStart " + packageName); }
        public void onDownloadSucc(String packageName, String apk) { mEvents.add("downloadSucc " + packageName); }
        public void onDownloadFailed(String packageName, int ret) { mEvents.add("downloadFailed " + packageName + " " + ret); }
        public void onSilentInstallStart(String packageName, String apk) { mEvents.add("silentInstallStart " + packageName); }
        public void onSilentInstallSucc(String packageName) { mEvents.add("silentInstallSucc " + packageName); }
        public void onSilentInstallFailed(String packageName) { mEvents.add("silentInstallFailed " + packageName); }
        public void onStartSysInstall(String packageName, String apk) { mEvents.add("startSysInstall " + packageName); }
        public void onSysInstallSucc(String packageName) { mEvents.add("sysInstallSucc " + packageName); }
        public void onCheckDataSucc(ArrayList<PreinstallationArgs> list) { mChecked = list; mEvents.add("checkDataSucc"); }
        public void onCheckDataFailed(int ret) { mEvents.add("checkDataFailed " + ret); }
        // Only the first item's package is recorded.
        public void onDownloadProgress(ArrayList<DownloadInfo> list) { mEvents.add("downloadProgress " + list.get(0).getPackageName()); }
        public void onFileError(String packageName) { mEvents.add("fileError " + packageName); }
    };

    @Before
    public void setUp() throws Exception {
        copy(new File("stubs/data"), mServed.getRoot());
        mServer = new AppsServer(0, mServed.getRoot());
        // Sends https requests through AppsServer as a proxy, so the catalogue's https URLs reach
        // the local server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mServer.getPort()));
        // Named after the test, so files from one test never show up in another.
        mStorage = new File("target/storage", mName.getMethodName()).getAbsoluteFile();
        mHome = new File(mStorage, "Preinstallation");
        // Removes what an earlier run left, including mStorage itself.
        deleteAll(mStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(mStorage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(DownloadProvider.class, Downloads.Impl.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        // The same file name PreferenceManager uses, so the saved catalogue and the last check
        // time from any earlier test are gone.
        mContext.getSharedPreferences("preinstallation", Context.MODE_PRIVATE).edit().clear().commit();
        // The download and delete records are kept apart from the preferences and are cleared
        // separately.
        AppDownloadManager.clearLocalRecord(mContext);
        AppDownloadManager.clearDeleteRecord(mContext);
        mLibrary = FactoryPreinstallation.getGnPreinstallation();
        // init comes last, because it acts on records already present, as
        // aRecordedDownloadThatVanishedIsReportedCancelled shows.
        mLibrary.init(mContext, mCallback);
    }

    @After
    public void tearDown() throws Exception {
        // Destroy comes first, so no callback runs during the rest of the cleanup.
        FactoryPreinstallation.destoryGnPreinstallation();
        // ends the downloads that are still running
        mContext.getContentResolver().delete(Downloads.Impl.CONTENT_URI, null, null);
        mServer.stop();
    }

    @Test
    public void initRefusesNullsAndOtherThreadsAndWorksAgainAfterDestroy() throws Exception {
        // A null context or a null callback throws NullPointerException.
        assertThrows(NullPointerException.class, () -> mLibrary.init(null, mCallback));
        assertThrows(NullPointerException.class, () -> mLibrary.init(mContext, null));
        Throwable[] offMain = new Throwable[1];
        // init called from a thread other than main must throw.
        Thread other = new Thread(() -> {
            try {
                mLibrary.init(mContext, mCallback);
            } catch (Throwable e) {
                offMain[0] = e;
            }
        });
        other.start();
        other.join();
        // Had the other thread not thrown, offMain[0] would be null, and this line would fail with
        // NullPointerException.
        assertEquals("not run in main thread", offMain[0].getMessage());

        // After destroy, the factory hands out an instance that can be initialised and used again.
        FactoryPreinstallation.destoryGnPreinstallation();
        FactoryPreinstallation.getGnPreinstallation().init(mContext, mCallback);
        FactoryPreinstallation.getGnPreinstallation().checkData(1);
        waitFor("checkDataSucc");
    }

    @Test
    public void checkDataKeepsNewAppsThatThisSdkRunsAndCachesTheirIcons() throws Exception {
        mLibrary.checkData(1);
        waitFor("checkDataSucc");
        // The first check returns these two packages in this order, and the first one's icon is
        // already loaded.
        assertEquals(Arrays.asList("com.example.one", "com.example.two"), packages(mChecked));
        assertNotNull(mChecked.get(0).getAppIcon());

        // A second check while preinstall_last_updated is still saved fails with 301.
        mLibrary.checkData(1);
        waitFor("checkDataFailed 301");

        // With the last check time removed, the unchanged catalogue fails with 303.
        allowCheck();
        mLibrary.checkData(1);
        waitFor("checkDataFailed 303");

        String catalogue = Files.readString(new File(mServed.getRoot(), "catalogue.json").toPath());
        // Adds a fourth app before the list's closing brackets, so it is the only app new to the
        // next check.
        Files.writeString(new File(mServed.getRoot(), "catalogue.json").toPath(), catalogue.replace("]}",
                ",{\"appId\": \"4\", \"packageName\": \"com.example.four\", \"appName\": \"Four\", \"appUrl\": "
                + "\"https://apps.example/apk/four.apk\", \"appSize\": \"1\", \"appIconUrl\": "
                + "\"https://apps.example/icon.png\", \"appClass\": \"tools\", \"sdkVersion\": \"21\"}]}"));
        allowCheck();
        // Cleared so that the waitFor below cannot match the first test's earlier checkDataSucc.
        mEvents.clear();
        mLibrary.checkData(1);
        waitFor("checkDataSucc");
        assertEquals(Arrays.asList("com.example.four"), packages(mChecked));
    }

    @Test
    public void checkDataFailsOnABadAnswerOrNoNetwork() throws Exception {
        // Without catalogue.json on the server, the check fails with 302.
        new File(mServed.getRoot(), "catalogue.json").delete();
        mLibrary.checkData(1);
        waitFor("checkDataFailed 302");

        ShadowConnectivityManager connectivity = shadowOf(
                (android.net.ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network, the check fails with 300.
        connectivity.setActiveNetworkInfo(null);
        mLibrary.checkData(1);
        waitFor("checkDataFailed 300");
    }

    @Test
    public void getAppInfoListReadsTheSavedCatalogue() throws Exception {
        // null before any check, because no catalogue has been saved yet.
        assertNull(mLibrary.getAppInfoList());
        mLibrary.checkData(1);
        waitFor("checkDataSucc");
        assertEquals(Arrays.asList("com.example.one", "com.example.two"), packages(mLibrary.getAppInfoList()));
    }

    @Test
    public void downlaodAppIconFetchesTheServedIconAndCachesNoCutOffOne() throws Exception {
        // An icon from the served host comes back non-null.
        assertNotNull(mLibrary.downlaodAppIcon("https://apps.example/icon.png"));

        // a server that sends the start of an icon and then nothing more
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts the request but sends only 4 of the 79 promised bytes and then
            // nothing, so the fetch can only end by giving up on its own.
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/icon.png";
            Thread fetch = new Thread(() -> mLibrary.downlaodAppIcon(url));
            fetch.start();
            try (Socket client = stalled.accept()) {
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 79\r\n\r\n\u0089PNG"
                        .getBytes(StandardCharsets.ISO_8859_1));
                // Allows up to 15 seconds for the fetch thread to finish; it must not hang.
                fetch.join(15000);
                assertFalse(fetch.isAlive());
            }
            // The cut-off image must not be left in the icon cache.
            assertFalse(BitmapManager.isImageExist(url));
        }
    }

    @Test
    public void downloadRunsThroughToTheInstall() throws Exception {
        PreinstallationArgs one = app("apk/com.example.one.apk");
        mLibrary.download(one);
        // The uid here is not the system's, so the finished download goes to the system installer.
        waitFor("startSysInstall com.example.one");
        waitFor("downloadProgress com.example.one");
        // downloadStart must be the very first event.
        assertEquals(0, mEvents.indexOf("downloadStart com.example.one"));
        assertTrue(mEvents.contains("downloadSucc com.example.one"));
        assertTrue(new File(mHome, "com.example.one.apk").isFile());
        // Nothing is left marked as downloading once the install has started.
        assertFalse(AppDownloadManager.isDownloading(mContext));
        // Robolectric records the started installer intent instead of running it.
        Intent installer = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The intent points at the renamed packageName.apk in the home folder.
        assertEquals(new File(mHome, "com.example.one.apk").getPath(), installer.getData().getPath());

        // an app whose last field is empty
        mLibrary.download(new PreinstallationArgs("2", "com.example.two", "Two",
                "https://apps.example/apk/com.example.two.apk", "1", "https://apps.example/icon.png", ""));
        // The download of that app must still reach the system installer.
        waitFor("startSysInstall com.example.two");
    }

    @Test
    public void downloadFailuresAreReportedWithTheirCode() throws Exception {
        // A path the server does not have fails the download with 108, and leaves nothing marked
        // as downloading.
        mLibrary.download(app("apk/missing.apk"));
        waitFor("downloadFailed com.example.one 108");
        assertFalse(AppDownloadManager.isDownloading(mContext));

        // With storage removed, the download fails with 101.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mLibrary.download(app("apk/com.example.one.apk"));
        waitFor("downloadFailed com.example.one 101");

        // With no network, the download fails with 100.
        shadowOf((android.net.ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        mLibrary.download(app("apk/com.example.one.apk"));
        waitFor("downloadFailed com.example.one 100");
    }

    @Test
    public void downloadOfAnApkInPlaceInstallsItSilentlyForTheSystem() throws Exception {
        // With the system uid and the right apk already placed in the home folder, download
        // installs silently and never reports downloadStart.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        place("com.example.one.apk", "com.example.one.apk");
        mLibrary.download(app("apk/com.example.one.apk"));
        waitFor("silentInstallSucc com.example.one");
        assertTrue(mEvents.contains("silentInstallStart com.example.one"));
        assertFalse(mEvents.contains("downloadStart com.example.one"));
    }

    @Test
    public void queryDownloadItemsListsARunningDownload() throws Exception {
        // The 32 MiB file is still downloading when the query runs right away.
        mLibrary.download(app(bigFile()));
        List<DownloadInfo> items = mLibrary.queryDownloadItems();
        assertEquals(1, items.size());
        assertEquals("com.example.one", items.get(0).getPackageName());
        // Waits for the end, so no download is still running when tearDown comes.
        waitFor("downloadSucc com.example.one");
    }

    @Test
    public void downloadPauseStopsAndDownloadRestartGoesOn() throws Exception {
        mLibrary.download(app(bigFile()));
        long id = mLibrary.queryDownloadItems().get(0).getDownId();
        // After the pause, the status must be paused and the progress unchanged 300 ms later.
        mLibrary.downloadPause(id);
        int progress = mLibrary.queryDownloadItems().get(0).getProgress();
        Thread.sleep(300);
        DownloadInfo paused = mLibrary.queryDownloadItems().get(0);
        assertEquals(DownloadManager.STATUS_PAUSED, paused.getStatus());
        assertEquals(progress, paused.getProgress());

        // A restart continues the same id through to success.
        mLibrary.downloadRestart(id);
        waitFor("downloadSucc com.example.one");
    }

    @Test
    public void deleteDownloadTaskDropsARunningDownload() throws Exception {
        PreinstallationArgs one = app(bigFile());
        mLibrary.download(one);
        long id = mLibrary.queryDownloadItems().get(0).getDownId();
        // Marks the running download. The receiver then drops its records and the partial file, so
        // no apk appears and downloadSucc never comes.
        mLibrary.deleteDownloadTask(one);
        waitUntil(() -> AppDownloadManager.isIconDelete(mContext, id));
        waitUntil(() -> mLibrary.queryDownloadItems().isEmpty());
        // Extra time for any late callback to show up before the negative checks.
        idle(300);
        assertFalse(mEvents.contains("downloadSucc com.example.one"));
        assertFalse(new File(mHome, "com.example.one.gntmp").exists());
        assertFalse(new File(mHome, "com.example.one.apk").exists());
        assertFalse(AppDownloadManager.isDownloading(mContext));
    }

    @Test
    public void silentInstallInstallsTheApkOfThatPackageOnly() throws Exception {
        // An apk holding the same package installs silently.
        place("com.example.one.apk", "com.example.one.apk");
        mLibrary.silentInstall(app("apk/com.example.one.apk"));
        waitFor("silentInstallSucc com.example.one");

        // com.example.two.apk holds com.example.one's package, so installing com.example.two
        // reports fileError.
        place("com.example.one.apk", "com.example.two.apk");
        mLibrary.silentInstall(new PreinstallationArgs("2", "com.example.two", "Two", null, "1", null, null));
        waitFor("fileError com.example.two");
    }

    @Test
    public void sysInstallStartsTheInstallerAndReportsTheAddedPackage() throws Exception {
        // With no apk in place, sysInstall reports fileError and starts no activity.
        mLibrary.sysInstall(app("apk/com.example.one.apk"));
        waitFor("fileError com.example.one");
        assertNull(shadowOf(mContext).getNextStartedActivity());

        place("com.example.one.apk", "com.example.one.apk");
        mLibrary.sysInstall(app("apk/com.example.one.apk"));
        Intent installer = shadowOf(mContext).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // A package-added broadcast for com.example.one; the placed apk holds that package, so
        // sysInstallSucc follows.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.one", null)));
        waitFor("sysInstallSucc com.example.one");
    }

    @Test
    public void sendStatisticsReachesTheServer() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("appId", "1");
        map.put("event", "installed");
        mLibrary.sendStatistics(map);
        // The server stores each form pair as key=value. The map's order is not fixed, so the test
        // counts the entries and uses containsAll.
        waitUntil(() -> mServer.statistics.size() == 2);
        assertTrue(mServer.statistics.containsAll(Arrays.asList("appId=1", "event=installed")));
    }

    @Test
    public void destroyEndsTheCallbacks() throws Exception {
        place("com.example.one.apk", "com.example.one.apk");
        mLibrary.silentInstall(app("apk/com.example.one.apk"));
        // its onFileError is still queued on the main thread when destroy comes
        mLibrary.silentInstall(new PreinstallationArgs("2", "com.example.two", "Two", null, "1", null, null));
        // After destroy, neither the silent install result nor the queued fileError may reach the
        // callback, so mEvents stays empty.
        FactoryPreinstallation.destoryGnPreinstallation();
        idle(1000);
        assertEquals(new ArrayList<String>(), mEvents);
    }

    @Test
    public void aRecordedDownloadThatVanishedIsReportedCancelled() throws Exception {
        FactoryPreinstallation.destoryGnPreinstallation();
        // Writes a local record for id 42, which the download provider does not have; the next
        // init reports downloadFailed 105 for it.
        AppDownloadManager.insertLocalRecord(mContext, 42, app("apk/com.example.one.apk"));
        FactoryPreinstallation.getGnPreinstallation().init(mContext, mCallback);
        waitFor("downloadFailed com.example.one 105");
        // The vanished record is also gone afterwards, so nothing stays marked as downloading.
        assertFalse(AppDownloadManager.isDownloading(mContext));
    }

    private PreinstallationArgs app(String path) {
        // The fixed com.example.one app, with its URL on the served host at the given path.
        return new PreinstallationArgs("1", "com.example.one", "One", "https://apps.example/" + path, "1",
                "https://apps.example/icon.png", "tools");
    }

    /** a file big enough that its download still runs while the test acts on it */
    private String bigFile() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(mServed.getRoot(), "big.apk"), "rw")) {
            // Extends the file to 32 MiB without writing each byte.
            file.setLength(32 * 1024 * 1024);
        }
        return "big.apk";
    }

    /**
     * Copies a served apk into the home folder under any name, so the file name and the package
     * inside it can differ.
     */
    private void place(String served, String name) throws Exception {
        mHome.mkdirs();
        Files.copy(new File(mServed.getRoot(), "apk/" + served).toPath(), new File(mHome, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private void allowCheck() {
        // Removes the saved last check time, so the next checkData reaches the server instead of
        // failing with 301.
        mContext.getSharedPreferences("preinstallation", Context.MODE_PRIVATE).edit()
                .remove("preinstall_last_updated").commit();
    }

    private void waitFor(String event) throws InterruptedException {
        // Matches a whole event string exactly, not a prefix.
        waitUntil(() -> mEvents.contains(event));
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of 20 ms plus idling. On timeout the assertion message lists
        // every event so far.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(mEvents.toString(), condition.getAsBoolean());
    }

    private void idle(long ms) throws InterruptedException {
        // The sleep lets background threads progress; the idle then runs everything queued on the
        // paused main looper.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> packages(List<PreinstallationArgs> list) {
        List<String> packages = new ArrayList<>();
        list.forEach(args -> packages.add(args.getPackageName()));
        return packages;
    }

    private static void copy(File from, File to) throws Exception {
        // Copies recursively. Files.copy throws if a target already exists, which cannot happen in
        // a new temporary folder.
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    private static void deleteAll(File file) {
        // Children are deleted first, because File.delete fails on a non-empty folder; a missing
        // file simply returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
