/*
 * Runs app preinstallation on Android: downloads through the system download provider, silent or
 * system installs, and relaying of progress and results to one Callback. init must run first, on
 * the main thread. It starts the worker threads, registers a download content observer and
 * receivers for download completion and package installs, and caches the encoded IMEI and client
 * version. Messages sent to mMainHandler are unpacked into Callback calls, and sendMsg drops them
 * once sActive is false. Each download starts a polling runnable on the download thread that
 * reports recorded downloads the provider no longer lists as user-cancelled failures; clear()
 * undoes init and drops the callback.
 */
package com.obtatec.preinstallation.commom;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Downloads;
import android.util.Log;

import com.android.providers.downloads.GnDownloadManagerTools;
import com.obtatec.preinstallation.bitmap.BitmapManager;
import com.obtatec.preinstallation.constant.CallBackMsg;
import com.obtatec.preinstallation.constant.CheckFail;
import com.obtatec.preinstallation.constant.DownloadFail;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.download.AppDownloadManager;
import com.obtatec.preinstallation.download.Download;
import com.obtatec.preinstallation.download.DownloadCompleteReceiver;
import com.obtatec.preinstallation.download.DownloadInfo;
import com.obtatec.preinstallation.download.DownloadObserver;
import com.obtatec.preinstallation.install.InstallManager;
import com.obtatec.preinstallation.install.InstallReceiver;
import com.obtatec.preinstallation.utils.StorageUtils;
import com.obtatec.preinstallation.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class GnPreinstallationImpl extends GnPreinstallation {
	private final String TAG = "GnPreinstallationImpl";
	/**
	 * Volatile because init and clear write it while the polling loop on the download thread reads
	 * it as its exit condition.
	 */
	private static volatile boolean sActive = false;
	/**
	 * Empty until init fills it, and it stays static, so later instances see the last value.
	 */
	private static String sClientVersion ="";
	private static String sImei = "";
	private Context mContext;
	private Callback mCallBack;
	/**
	 * Also reached from the polling runnable through getInstance, so every part works on the same
	 * instance.
	 */
	private static GnPreinstallationImpl sPreinstallationImpl;
	/**
	 * Shared statically through getLoopHandle; both are null before init and after clear.
	 */
	private static HandlerThread sHandlerThread;
	private static Handler sLoopHandler;
	/**
	 * Runs the past-records check and the download polling runnable one after the other, never at
	 * the same time.
	 */
	private HandlerThread mDownloadHandlerThread;
	private Handler mDownloadLoopHandler;
	private DownloadObserver mObserver;
	private DownloadCompleteReceiver mDownloadReceiver;
	private InstallReceiver mInstallReceiver;
	private CheckDownloadRunnable mCheckDownloadRunnable;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this instance, so
	 * Callback methods run on that thread.
	 */
	private Handler mMainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String oldPackageName = null;
			String apkPackageName = null;
			// A message sent while clear() runs goes nowhere.
			if (mCallBack == null) {
				return;
			}
			// Start and success events carry old and new package names in the message Bundle;
			// other events carry a package name or list in obj, or a reason code in arg1. Unlisted
			// what values are ignored.
			switch (msg.what) {
			case CallBackMsg.MSG_DOWNLOAD_PROGRESS:
				mCallBack.onDownloadProgress((ArrayList<DownloadInfo>) msg.obj);
				break;
			case CallBackMsg.MSG_DOWNLOAD_FAILED:
				mCallBack.onDownloadFailed((String) msg.obj, msg.arg1);
				break;
			case CallBackMsg.MSG_DOWNLOAD_START:
				mCallBack.onDownloadStart((String) msg.obj);
				break;
			case CallBackMsg.MSG_DOWNLOAD_SUCC:
				oldPackageName = msg.getData().getString("old_package_name");
				apkPackageName = msg.getData().getString("apk_package_name");
				mCallBack.onDownloadSucc(oldPackageName, apkPackageName);
				break;
			case CallBackMsg.MSG_SYSINSTALL_START:
				oldPackageName = msg.getData().getString("old_package_name");
				apkPackageName = msg.getData().getString("apk_package_name");
				mCallBack.onStartSysInstall(oldPackageName, apkPackageName);
				break;
			case CallBackMsg.MSG_SILENTINSTALL_SUCC:
				mCallBack.onSilentInstallSucc((String) msg.obj);
				break;
			case CallBackMsg.MSG_SILENTINSTALL_FAILED:
				mCallBack.onSilentInstallFailed((String) msg.obj);
				break;
			case CallBackMsg.MSG_SILENTINSTALL_START:
				oldPackageName = msg.getData().getString("old_package_name");
				apkPackageName = msg.getData().getString("apk_package_name");
				mCallBack.onSilentInstallStart(oldPackageName, apkPackageName);
				break;
			case CallBackMsg.MSG_SYSINSTALL_SUCC:
				mCallBack.onSysInstallSucc((String) msg.obj);
				break;
			case CallBackMsg.MSG_CHECKDATA_SUCC:
				mCallBack.onCheckDataSucc((ArrayList<PreinstallationArgs>) msg.obj);
				break;
			case CallBackMsg.MSG_CHECKDATA_FAIL:
				mCallBack.onCheckDataFailed(msg.arg1);
				break;
			case CallBackMsg.MSG_FILE_ERROR:
				mCallBack.onFileError((String) msg.obj);
				break;
			}
		}

	};

	public static boolean isActive() {
		return sActive;
	}
	
	public static String getClientVersion() {
		return sClientVersion;
	}
	
	public static String getImei() {
		return sImei;
	}

	/**
	 * Returns null before init and after clear.
	 */
	public static Handler getLoopHandle() {
		return sLoopHandler;
	}

	public static GnPreinstallationImpl getInstance() {
		if (sPreinstallationImpl == null) {
			sPreinstallationImpl = new GnPreinstallationImpl();
		}
		return sPreinstallationImpl;
	}

	@Override
	public void init(Context context, Callback callBack) {
		if (callBack == null || context == null) {
			throw new NullPointerException();
		}
		mContext = context.getApplicationContext();
		mCallBack = callBack;
		// Thread ids are compared, so a call from any other thread throws after mContext and
		// mCallBack are already set.
		if (Thread.currentThread().getId() != mContext.getMainLooper().getThread().getId()) {
			throw new RuntimeException("not run in main thread");
		}
		// Set before the observer and receivers register, so their events pass sendMsg's active
		// check right away.
		sActive = true;
		sHandlerThread = new HandlerThread("HandlerThread");
		sHandlerThread.start();
		sLoopHandler = new Handler(sHandlerThread.getLooper());
		PreferenceManager.init(mContext);
		mObserver = new DownloadObserver(mContext, mMainHandler);
		// Passing true also delivers changes on URIs below the downloads URI, such as single
		// download rows.
		mContext.getContentResolver().registerContentObserver(Downloads.Impl.CONTENT_URI, true, mObserver);
		mDownloadReceiver = new DownloadCompleteReceiver();
		mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		mInstallReceiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package-added broadcasts carry a package: data URI, so without this scheme the filter
		// would match none of them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mInstallReceiver, filter);
		StorageUtils.init();
		sImei = Utils.getEncodeIMEI(mContext);
		sClientVersion = Utils.getClientVersion(mContext);
		BitmapManager.checkCacheSize();
		mDownloadHandlerThread = new HandlerThread("DownloadHandlerThread");
		mDownloadHandlerThread.start();
		mDownloadLoopHandler = new Handler(mDownloadHandlerThread.getLooper());
		// Resumes polling for downloads recorded by an earlier run, since the shared preferences
		// survive a restart.
		mDownloadLoopHandler.post(new CheckDownloadPastRecords());
	}

	public Handler getHandle() {
		return mMainHandler;
	}
	
	/**
	 * When inactive the message is silently dropped rather than queued.
	 */
	private void sendMsg(Object object, int what, int arg1) {
		if (GnPreinstallationImpl.isActive()) {
			Message msg = Message.obtain();
			msg.obj = object;
			msg.what = what;
			msg.arg1 = arg1;
			getHandle().sendMessage(msg);
		}
	}

	@Override
	public void download(PreinstallationArgs args) {
		if (args == null) {
			return;
		}
		new Download().execute(mContext, args);
		// Posts the poller only if it is not already looping, so repeated downloads share one
		// loop.
		startCheckDownloadTask();
	}

	@Override
	public void downloadPause(long downId) {
		GnDownloadManagerTools.pause(mContext.getContentResolver(), downId);
	}

	@Override
	public void downloadRestart(long downId) {
		GnDownloadManagerTools.restart(mContext.getContentResolver(), downId);
	}

    @Override
    public Bitmap downlaodAppIcon(String url) {
        if (Utils.hasNetwork(mContext)) {
            return BitmapManager.getFromNet(url);
        }
        return null;
    }

	@Override
	public void checkData(int limitDays) {
	    if (Utils.hasNetwork(mContext)) {
	        AppInfoManager.check(limitDays);
	    } else {
	        // obj is null and arg1 holds the reason, which the handler passes to
	        // onCheckDataFailed.
	        sendMsg(null, CallBackMsg.MSG_CHECKDATA_FAIL, CheckFail.FAIL_UNNETWORK);
	    }
	}

	@SuppressWarnings("javadoc")
	@Override
	public void sendStatistics(Map<String, String> map) {
		AppInfoManager.sendStatistics(map);
	}

	@Override
	public ArrayList<PreinstallationArgs> getAppInfoList() {
		return AppInfoManager.getAppInfoList();
	}

	@Override
	public void silentInstall(PreinstallationArgs args) {
		// Checks that the file named package plus ".apk" belongs to that package; on a mismatch
		// the callback gets onFileError with the package name.
		if (Utils.isSamePackage(mContext, 
				args.getPackageName() + ".apk", args.getPackageName())) {
			InstallManager.silentInstall(mContext, args);
		} else {
			sendMsg(args.getPackageName(), CallBackMsg.MSG_FILE_ERROR, 0);
		}
	}
	
	@Override
	public void sysInstall(PreinstallationArgs args) {
		// Same guard as silentInstall, but uses the effective-APK check before the system install.
		if (Utils.isApkEffective(mContext, args.getPackageName())) {
			InstallManager.sysInstall(mContext, args);
		} else {
			sendMsg(args.getPackageName(), CallBackMsg.MSG_FILE_ERROR, 0);
		}
	}
	
	@Override
	public ArrayList<DownloadInfo> queryDownloadItems() {
		// The observer exists only between init and clear, so callers get null outside that
		// window.
		if (mObserver != null) {
			return mObserver.query(mContext);
		}
		return null;
	}

	@SuppressWarnings("javadoc")
	@Override
	protected void clear() {
		Log.i(TAG, "clear while process is destory");
		// Cleared first so the polling loop exits at its next check and sendMsg stops queuing
		// messages.
		sActive = false;
		// The observer and both receivers were registered together in init, so one null check
		// guards all three and makes a second clear harmless.
		if (mObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
			mContext.unregisterReceiver(mDownloadReceiver);
			mContext.unregisterReceiver(mInstallReceiver);
		}
		if (sLoopHandler != null) {
			// quit drops any runnables still queued on the looper.
			sHandlerThread.quit();
			sLoopHandler = null;
		}
		if (mDownloadLoopHandler != null) {
			mDownloadHandlerThread.quit();
			mDownloadLoopHandler = null;
			// A fresh runnable is created the next time polling starts, so its running flag begins
			// false.
			mCheckDownloadRunnable = null;
		}
		// Queued messages and observer changes go with the callback.
		mMainHandler.removeCallbacksAndMessages(null);
		mCallBack = null;
	}
	
	// Reports "timing" until the interval since the last accepted check has passed.
	private class ClickTimer {
		private final long INTERVAL_TIME = 1500L;
		private long mStartTime = 0;
		
		/**
		 * With a start of 0 ms, a call at 1000 ms returns true, and a call at 1600 ms returns
		 * false and moves the start to 1600 ms.
		 */
		public boolean isTiming() {
			if (mStartTime == 0) {
				mStartTime = System.currentTimeMillis();
				return false;
			}
			long totalTime = System.currentTimeMillis() - mStartTime;
			if (totalTime < INTERVAL_TIME) {
				return true;
			}
			mStartTime = System.currentTimeMillis();
			return false;
		}
	}
	
	private class CheckDownloadRunnable implements Runnable {
	    private boolean running = false;
		private ClickTimer clickTimer = new ClickTimer();
		private ArrayList<String> itemList = new ArrayList<String>();
		public void run() {
		    running = true;
			// The loop does not sleep: it keeps calling isTiming, so the provider is queried at
			// most once every 1500 ms while records remain.
			while (GnPreinstallationImpl.sActive) {
				if (clickTimer.isTiming()) {
					continue;
				}
				ArrayList<DownloadInfo> infos = GnPreinstallationImpl.getInstance().queryDownloadItems();
				downloadTaskCancelAbnormal(infos, itemList);
				if (itemList.size() != 0) {
					for (String removeItem : itemList) {
						Log.i(TAG, "find the cancel download item ----> " + removeItem);
						sendMsg(removeItem, CallBackMsg.MSG_DOWNLOAD_FAILED, DownloadFail.FAIL_USER_CANCEL);
					}
				}
				itemList.clear();
				// Polling stops once the download shared preferences hold no records;
				// startCheckDownloadTask restarts it later.
				if (getPreDownloadCount() == 0) {
					break;
				}
			}
			// Lets startCheckDownloadTask post the same runnable again once this loop has ended.
			running = false;
		}
		
		/**
		 * Same as the outer sendMsg, but it reaches the handler through the shared instance.
		 */
		private void sendMsg(Object object, int what, int arg1) {
			if (GnPreinstallationImpl.isActive()) {
				Message msg = Message.obtain();
				msg.obj = object;
				msg.what = what;
				msg.arg1 = arg1;
				getInstance().getHandle().sendMessage(msg);
			}
		}

        public boolean isRunning() {
            return running;
        }
	}
	
	// Collects recorded downloads that are no longer known to the download provider and removes their records.
	private void downloadTaskCancelAbnormal(ArrayList<DownloadInfo> infos, ArrayList<String> itemList) {
	    // Preference keys are download ids stored as decimal strings; a non-numeric key would make
	    // Long.valueOf throw.
	    Map<String, ?> map = getDownloadItems();
		if (infos == null || map == null) {
			return;
		}
		for (String k : map.keySet()) {
			long cacheId = Long.valueOf(k);
			boolean isRunning = false;
			// With keys "5" and "7" and the provider listing only id 5, id 7 is added as its
			// package name and deleted from both stores.
			for (DownloadInfo info : infos) {
				if (cacheId == info.getDownId()) {
					isRunning = true;
				}
			}
			if (isRunning) {
				continue;
			}
			itemList.add(AppDownloadManager.getArgs(mContext, cacheId).getPackageName());
			AppDownloadManager.delFromBothDB(mContext, cacheId);
		}
		map.clear();
	}
	
	private Map<String, ?> getDownloadItems() {
		return AppDownloadManager.getDownloadSharedPreferences(mContext).getAll();
	}
	
	/**
	 * Counts the records in the download shared preferences, which stand for downloads still
	 * tracked.
	 */
	private int getPreDownloadCount() {
	    Map<String, ?> map = getDownloadItems();
	    int count = map.size();
	    map.clear();
	    return count;
	}
	
	private void startCheckDownloadTask() {
	    if (mCheckDownloadRunnable == null) {
            mCheckDownloadRunnable = new CheckDownloadRunnable();
        }
        // running is set only inside run, so this check stops a second post only while the loop is
        // active.
        if (sActive && (!mCheckDownloadRunnable.isRunning())) {
            mDownloadLoopHandler.post(mCheckDownloadRunnable);
        }
	}
	
	private class CheckDownloadPastRecords implements Runnable {
	    @Override
	    public void run() {
	        // Polling starts only if records are still present, for example after a download in an
	        // earlier session.
	        int downloadCount = getPreDownloadCount();
	        Log.i(TAG, "check download past pecords ---> " + downloadCount);
	        if (0 < downloadCount) {
	            startCheckDownloadTask();
	        }
	    }
	}

    @Override
    public void deleteDownloadTask(final PreinstallationArgs args) {
        // Runs on a new thread so the provider lookup stays off the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                boolean isDownloading = false;
                String downloadUrl = Utils.getUrl(args);
                DownloadInfo info = AppDownloadManager.getDownloadInfo(mContext, downloadUrl);
                if (info != null) {
                    // A delete record is written only for a download that exists and is neither
                    // successful nor failed, such as one that is running or paused.
                    isDownloading = (info.getStatus() != DownloadManager.STATUS_SUCCESSFUL);
                    if (info.getStatus() == DownloadManager.STATUS_FAILED) {
                        isDownloading = false;
                    }
                }
                if (isDownloading) {
                    AppDownloadManager.insertDeleteRecord(mContext, info.getDownId(), args);
                }
            }
        }).start();
    }
}
