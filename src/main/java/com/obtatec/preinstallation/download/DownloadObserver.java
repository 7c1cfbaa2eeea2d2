/*
 * Watches the download provider and pushes this app's DownloadInfo rows to GnPreinstallationImpl's
 * handler as MSG_DOWNLOAD_PROGRESS, throttled. onChange runs on the handler passed to the
 * constructor, and it posts the provider query to GnPreinstallationImpl's loop handler. Each run
 * queries every row with this app as notification package, not only the row that changed.
 */
package com.obtatec.preinstallation.download;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.Downloads;

import com.obtatec.preinstallation.commom.GnPreinstallationImpl;
import com.obtatec.preinstallation.constant.CallBackMsg;

import java.util.ArrayList;

/**
 * Content observer on the download db; on changes it queries the downloads
 * of this package and reports their progress, at most once per
 * DELAY_TIME_MS.
 */
public class DownloadObserver extends ContentObserver {
	private static final int DELAY_TIME_MS = 1500;
	/**
	 * Zero means nothing has been reported yet, so the first change always passes.
	 */
	private long mLastTime = 0;
	private Context mContext;

	public DownloadObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		if (isExceedLimitTime()) {
			// Stamped when the run is posted, not when it finishes. Changes inside the window are
			// dropped, not deferred, so the last change of a burst is reported only if another
			// change comes after the window.
			mLastTime = System.currentTimeMillis();
			GnPreinstallationImpl.getLoopHandle().post(new ProgressRunnable());
		}

	}
	private boolean  isExceedLimitTime() {
		long curTime = System.currentTimeMillis();
		// With mLastTime 10000, a change at 11500 (difference 1500) is skipped, and one at 11501
		// passes.
		if (curTime - mLastTime <= DELAY_TIME_MS && mLastTime != 0) {
			return false;
		}
		return true;
	}

	public ArrayList<DownloadInfo> query(Context context) {
		ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
		
		// only downloads started by this package
		String selection = Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE + "=?";
		String[] selectionArgs = new String[]{context.getPackageName()};
		
		Cursor cursor = context.getContentResolver().query(
				Downloads.Impl.CONTENT_URI, null, selection, selectionArgs, null);
		
		try {
			// A null or empty cursor yields an empty list, and rows that fail to convert are
			// skipped.
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				do {
					final DownloadInfo info = AppDownloadManager.getDownloadInfo(cursor);
					
					if (info != null) {
						list.add(info);
					}
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return list;
	}

	private class ProgressRunnable implements Runnable {

		@Override
		public void run() {
			ArrayList<DownloadInfo> list = query(mContext);
			// An empty list sends nothing, so receivers never get an empty progress list.
			if (!list.isEmpty()) {
				sendMsg(list, CallBackMsg.MSG_DOWNLOAD_PROGRESS);
			}
		}

		private void sendMsg(Object obj, int whatMsg) {
			if (GnPreinstallationImpl.isActive()) {
				Message msg = Message.obtain();
				msg.obj = obj;
				msg.what = whatMsg;
				GnPreinstallationImpl.getInstance().getHandle()
						.sendMessage(msg);
			}
		}
	}
	
}
