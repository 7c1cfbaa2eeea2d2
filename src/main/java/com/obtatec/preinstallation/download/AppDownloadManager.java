/*
 * Wraps the system DownloadManager and the downloads content provider, and keeps two private
 * SharedPreferences records beside them. download enqueues an apk into the public home dir as
 * <packageName>.gntmp; the caller then stores the args under the returned id with
 * insertLocalRecord so that getArgs can rebuild them later. DatabaseHelper reads provider rows
 * directly and turns raw status codes into DownloadManager STATUS_* and ERROR_* values inside a
 * DownloadInfo. LocalRecord keeps the download record (id to args) and the delete record (id to
 * package name); isDownloading stays true while any download record remains.
 */
package com.obtatec.preinstallation.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Downloads;

import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.utils.LogUtils;
import com.obtatec.preinstallation.utils.StorageUtils;
import com.obtatec.preinstallation.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppDownloadManager {
	
	/**
	 * The URL comes from Utils.getUrl, the same helper Download uses to look a download up by URL,
	 * so both sides match on the same string. Returns the id assigned by enqueue; no local record
	 * is written here.
	 */
	public static long download(Context context, PreinstallationArgs args, boolean isOnlyWifi) {
		DownloadManager dm = getDownloadManager(context);

		// download
		String url = Utils.getUrl(args);
		Request request = new Request(Uri.parse(url));
		request.setTitle(args.getAppName());
		request.setDescription(args.getAppName());
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
		request.setVisibleInDownloadsUi(true);

		// Without this flag any network type is allowed.
		if (isOnlyWifi) {
			request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
		}
		// The .gntmp suffix is what DatabaseHelper.getPackageName strips later to recover the
		// package name from the file name hint.
		request.setDestinationInExternalPublicDir(StorageUtils.getHomeDir(), args.getPackageName()+".gntmp");

		return dm.enqueue(request);
	}
	
	/**
	 * delete both
	 * @param context
	 * @param downId
	 */
	public static void delFromBothDB(Context context, long downId) {
		// delete from download_record
		delLocalRecord(context, downId);
		// delete from download db
		removeDownload(context, downId);
	}
	
	public static DownloadManager getDownloadManager(Context context) {
		return DatabaseHelper.getDownloadManager(context);
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor queryDownload(Context context, long... downId) {
		return DatabaseHelper.query(context, downId);
	}
	
	/**
	 * Returns the count of removed downloads as reported by DownloadManager.remove.
	 */
	public static int removeDownload(Context context, long... downId) {
		return DatabaseHelper.remove(context, downId);
	}
	
	
	/**
	 * which is used to obtain DownloadInfo from downloads, Using the url
	 * @param context
	 * @param url
	 * @return
	 */
	public static DownloadInfo getDownloadInfo(Context context, String url) {
		// Matches the URI column exactly; when several rows share a URL, only the first row the
		// provider returns is used.
		return DatabaseHelper.getDownloadInfo(context, Downloads.Impl.COLUMN_URI, url);
	}

	public static DownloadInfo getDownloadInfo(Context context, long downId) {
		// The id goes in as a string selection argument against the primary key column.
		return DatabaseHelper.getDownloadInfo(context, Downloads.Impl._ID, String.valueOf(downId));
	}

	/**
	 * create DownloadInfo
	 * @param cursor
	 * @return
	 */
	public static DownloadInfo getDownloadInfo(Cursor cursor) {
		// Reads only the row the cursor is on; the cursor must already be positioned and is not
		// closed here.
		return DatabaseHelper.createDownloadInfo(cursor);
	}
	
	/**
	 * check Url 
	 * @param context
	 * @param urls
	 */
	public static void checkDownloadUrl(Context context, ArrayList<String> urls) {
		// Changes the given list in place.
		DatabaseHelper.checkDownloadUrl(context, urls);
	}
	
	public static void clearLocalRecord(Context context) {
		// Removes every download record, so isDownloading becomes false afterwards.
		LocalRecord.clearLocalRecord(context);
	}
	
	public static void clearDeleteRecord(Context context) {
		LocalRecord.clearDeleteRecord(context);
	}
	
	public static void delLocalRecord(Context context, long downId) {
		LocalRecord.delLocalRecord(context, downId);
	}
	
	public static void delLocalRecord(Context context, String url) {
		LocalRecord.delLocalRecord(context, url);
	}
	
	public static void delDeleteRecord(Context context, long downId){
		LocalRecord.delDeleteRecord(context, downId);
	}
	
	
	public static void insertLocalRecord(Context context, long downId,
			PreinstallationArgs args) {
		LocalRecord.insertLocalRecord(context, downId, args);
	}
	
	public static void insertDeleteRecord(Context context, long downId,
			PreinstallationArgs args) {
		// Only the package name is kept, so this record can answer isIconDelete but cannot be
		// rebuilt into args by getArgs.
		LocalRecord.insertDeleteRecord(context, downId, args.getPackageName());
	}
	
	public static boolean isDownloading(Context context) {
		return LocalRecord.isDownloading(context);
	}

	public static boolean existInLocalRecord(Context context, String downUrl) {
		return LocalRecord.existInLocalRecord(context, downUrl);
	}
	
	public static PreinstallationArgs getArgs(Context context, long downId) {
		return LocalRecord.getPreinstallationArgs(context, downId);
	}
	
	public static boolean isIconDelete(Context context, long downId) {
		// True when any value is stored under this id in the delete record.
		return LocalRecord.getPackageNameOfDeletedIcon(context, downId) != null;
	}
	
	public static SharedPreferences getDownloadSharedPreferences(Context context) {
		return LocalRecord.getDownloadSharedPreferences(context);
	}
	
	/**
	 * Both preference files open lazily and stay in static fields for the life of the process, so
	 * every method calls init first. Keys are download ids written as decimal strings, and writes
	 * use commit, which returns only after the write finishes.
	 */
	private static class LocalRecord {
		// local record
		private static final String DOWNLOAD_RECORD = "preinstallation_download_record";
		private static final String DELETE_RECORD = "preinstallation_delete_record";
		private static SharedPreferences sPre;
		private static SharedPreferences sDeletePre;
		
		/**
		 * Opens each file only while its field is null, so the first Context passed in is the one
		 * used for every later call.
		 */
		private static void init(Context context) {
			if (sPre == null) {
				sPre = context.getSharedPreferences(DOWNLOAD_RECORD,
						Context.MODE_PRIVATE);
			}
			if (sDeletePre == null) {
				sDeletePre = context.getSharedPreferences(DELETE_RECORD,
						Context.MODE_PRIVATE);
			}
		} 

		private static void clearLocalRecord(Context context) {
			init(context);
			sPre.edit().clear().commit();
		}
		
		private static void delLocalRecord(Context context, long downId) {
			init(context);
			sPre.edit().remove(String.valueOf(downId)).commit();
		}
		
		private static void clearDeleteRecord(Context context) {
			init(context);
			sDeletePre.edit().clear().commit();
		}
		
		private static void delDeleteRecord(Context context, long downId) {
			init(context);
			sDeletePre.edit().remove(String.valueOf(downId)).commit();
		}

		/**
		 * <downId, 'appId|packageName|appName|appSize|appUrl|appIconUrl|appClass'>
		 * @param context
		 * @param url
		 */
		private static void delLocalRecord(Context context, String url) {
			// Removes only the first key whose stored value contains url as a substring, in the
			// key order getAll happens to give. Because the test is a plain substring match over
			// all seven fields, a url that is part of another record's field also matches. An
			// empty record returns before the scan.
			init(context);
			Map<String, ?> value = sPre.getAll();
			if (value.isEmpty()) {
				return;
			}

			Set<String> keyset = value.keySet();
			Iterator<String> iterator = keyset.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (value.get(key).toString().contains(url)) {
					sPre.edit().remove(key).commit();
					break;
				}
			}
		}

		private static boolean isDownloading(Context context) {
			init(context);
			// Any remaining entry counts, whether that download is finished or not; entries leave
			// only through the del and clear methods.
			return !sPre.getAll().isEmpty();
		}
		
		private static SharedPreferences getDownloadSharedPreferences(Context context){
			init(context);
			return sPre;
		}
		
		/**
		 * Uses the same substring test as delLocalRecord(url): true when downUrl appears anywhere
		 * inside any stored value.
		 */
		private static boolean existInLocalRecord(Context context, String downUrl) {
			init(context);
			Map<String, ?> value = sPre.getAll();
			if (value.isEmpty()) {
				return false;
			}

			Set<String> keyset = value.keySet();
			Iterator<String> iterator = keyset.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (value.get(key).toString().contains(downUrl)) {
					return true;
				}
			}

			return false;
		}

		private static PreinstallationArgs getPreinstallationArgs(Context context,
				long downId) {
			
			init(context);
			PreinstallationArgs args = null;
			// An unknown id yields the empty default, which returns null below.
			String info = sPre.getString(String.valueOf(downId), "");
			LogUtils.log("Preinstallation", LogUtils.getFunctionName() + info);

			if (info.isEmpty()) {
				return null;
			}
			String[] split;
			try {
				// Limit -1 keeps trailing empty fields, so 'a|b|c|d|e|f|' still splits into seven
				// parts with an empty appClass. A value with fewer than seven parts throws
				// ArrayIndexOutOfBoundsException, which is swallowed, so args stays null. A field
				// that contains '|' itself shifts every later field.
				split = info.split("\\|", -1);
				String appId = split[0];
				String packageName = split[1];
				String appName = split[2];
				String appSize = split[3];
				String appUrl = split[4];
				String appIconUrl = split[5];
				String appClass = split[6];
				// The stored order puts appSize before appUrl, while the constructor takes appUrl
				// first, so the arguments are swapped back here.
				args = new PreinstallationArgs(appId, packageName, appName, appUrl,
						appSize, appIconUrl, appClass);
			} catch (Exception e) {
			}
			return args;
		}

		private static String getPackageNameOfDeletedIcon(Context context, long downId) {
			init(context);
			// A null default marks an id with no delete record.
			return sDeletePre.getString(String.valueOf(downId), null);
		}

		private static void insertLocalRecord(Context context, long downId,
				PreinstallationArgs args) {
			init(context);
			StringBuilder info = new StringBuilder();
			// StringBuilder writes a null field as the text "null", so after a round trip through
			// getArgs that field comes back as the string "null" and not as null.
			info.append(args.getAppId())
				.append("|")
				.append(args.getPackageName())
				.append("|")
				.append(args.getAppName())
				.append("|")
				.append(args.getAppSize())
				.append("|")
				.append(args.getAppUrl())
				.append("|")
				.append(args.getAppIconUrl())
				.append("|")
				.append(args.getAppClass());
			// Replaces any earlier record under the same id.
			sPre.edit().putString(String.valueOf(downId), info.toString()).commit();
		}
		
		private static void insertDeleteRecord(Context context, long downId,
				String packageName) {
			init(context);
			sDeletePre.edit().putString(String.valueOf(downId), packageName)
					.commit();
		}

	}
	
	/**
	 * Queries Downloads.Impl.CONTENT_URI directly so raw status codes and columns such as the file
	 * name hint are readable. Every cursor opened here is closed in finally, including on the
	 * early returns.
	 */
	private static class DatabaseHelper { 
		private static DownloadInfo getDownloadInfo(Context context, String column, String value) {
			String selection = column + "=?";
			String[] selectionArgs = new String[] { value };
			Cursor cursor = context.getContentResolver().query(
					Downloads.Impl.CONTENT_URI, null, selection, selectionArgs, null);
			
			if (cursor == null) {
				return null;
			}

			try {
				if (cursor.getCount() == 0) {
					return null;
				}
				// The count is already known to be positive, so moveToFirst decides the result; if
				// it fails, control falls through to null.
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					return createDownloadInfo(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return null;
		}
		
		/**
		 * remove the urls that already have an entry in the download db
		 * 
		 * @param context
		 * @param urls
		 */
		private static void checkDownloadUrl(Context context,
				ArrayList<String> urls) {
			// Scans only rows whose notification package is this app.
			String selection = Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE
					+ "=?";
			String[] selectionArgs = new String[] { context.getPackageName() };

			Cursor cursor = context.getContentResolver().query(
					Downloads.Impl.CONTENT_URI, null, selection, selectionArgs, null);

			if (cursor == null) {
				return;
			}

			try {
				if (cursor.getCount() > 0) {
					// Walks from the last row back to the first. After moveToPrevious leaves the
					// first row, the cursor sits before the first row, and the isBeforeFirst test
					// ends the loop on the next pass. Each matching row removes one occurrence of
					// its URI from urls.
					cursor.moveToLast();
					String uri;
					do {
						if (cursor.isBeforeFirst()) {
							break;
						}

						uri = cursor.getString(cursor
								.getColumnIndex(Downloads.Impl.COLUMN_URI));

						if (urls.contains(uri)) {
							urls.remove(uri);
						}
						
						cursor.moveToPrevious();
					} while (true);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		/**
		 * Any exception while reading becomes null, for example a null file name hint, which makes
		 * getPackageName throw. Callers such as DownloadObserver.query skip the null.
		 */
		private static DownloadInfo createDownloadInfo(Cursor cursor) {
			DownloadInfo downloadInfo = null;

			try {
				long downId = cursor.getLong(cursor
						.getColumnIndex(Downloads.Impl._ID));
				String packageName = cursor.getString(cursor
						.getColumnIndex(Downloads.Impl.COLUMN_FILE_NAME_HINT));
				// Byte counts are read with getInt, so they hold values only up to
				// Integer.MAX_VALUE.
				int progress = cursor.getInt(cursor
						.getColumnIndex(Downloads.Impl.COLUMN_CURRENT_BYTES));
				int total = cursor.getInt(cursor
						.getColumnIndex(Downloads.Impl.COLUMN_TOTAL_BYTES));
				int status = cursor.getInt(cursor
						.getColumnIndex(Downloads.Impl.COLUMN_STATUS));
				// getReason must see the raw status, so it runs before status is replaced with the
				// translated value.
				int reason = getReason(status);
				status = translateStatus(status);
				packageName = getPackageName(packageName);
				
				downloadInfo = new DownloadInfo(downId, packageName, progress, total,
						status, reason);
			} catch (Exception exception) {
				return null;
			}

			return downloadInfo;
		}
		
		/**
		 * Only names containing .gntmp are cut, to the text after the last '/' up to the last '.'.
		 * For example, '/x/home/com.foo.bar.gntmp' becomes 'com.foo.bar'. Any other name is
		 * returned whole, path included.
		 */
		private static String getPackageName(String packageName) {
			if (!packageName.contains(".gntmp")) {
				return packageName;
			}
			return packageName.substring(
					packageName.lastIndexOf("/") + 1,
					packageName.lastIndexOf("."));
		}
		
		private static DownloadManager getDownloadManager(Context context) {
			return (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
		}

		private static Cursor query(Context context, long... downId) {
			DownloadManager.Query query = new DownloadManager.Query()
					.setFilterById(downId);
			return getDownloadManager(context).query(query);
		}

		private static int remove(Context context, long... downId) {
			return getDownloadManager(context).remove(downId);
		}
		
		/**
		 * Only rows that translate to STATUS_FAILED get an error code; every other state gives 0.
		 */
		private static int getReason(int status) {
			switch (translateStatus(status)) {
			case DownloadManager.STATUS_FAILED:
				return getErrorCode(status);

			default:
				return 0;
			}
		}
		
		private static int getErrorCode(int status) {
			// Raw statuses from STATUS_BAD_REQUEST up to MIN_ARTIFICIAL_ERROR_STATUS, and server
			// errors, are returned unchanged, so a 404 row reports 404. The rest map onto
			// DownloadManager ERROR_* constants, and unlisted codes become ERROR_UNKNOWN.
			if ((Downloads.Impl.STATUS_BAD_REQUEST <= status
					&& status < Downloads.Impl.MIN_ARTIFICIAL_ERROR_STATUS)
					|| Downloads.Impl.isStatusServerError(status)) {
				
				return status;
			}
			switch (status) {
			case Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR:
				return DownloadManager.ERROR_INSUFFICIENT_SPACE;
			case Downloads.Impl.STATUS_DEVICE_NOT_FOUND_ERROR:
				return DownloadManager.ERROR_DEVICE_NOT_FOUND;
			case Downloads.Impl.STATUS_FILE_ALREADY_EXISTS_ERROR:
				return DownloadManager.ERROR_FILE_ALREADY_EXISTS;
			case Downloads.Impl.STATUS_CANNOT_RESUME:
				return DownloadManager.ERROR_CANNOT_RESUME;
			case Downloads.Impl.STATUS_FILE_ERROR:
				return DownloadManager.ERROR_FILE_ERROR;
			// An unhandled redirect reports the same code as an unhandled HTTP code.
			case Downloads.Impl.STATUS_UNHANDLED_REDIRECT:
			case Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE:
				return DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
			case Downloads.Impl.STATUS_HTTP_DATA_ERROR:
				return DownloadManager.ERROR_HTTP_DATA_ERROR;
			case Downloads.Impl.STATUS_TOO_MANY_REDIRECTS:
				return DownloadManager.ERROR_TOO_MANY_REDIRECTS;
			default:
				break;
			}
			return DownloadManager.ERROR_UNKNOWN;
		}

		/**
		 * @param status
		 * @return
		 */
		private static int translateStatus(int status) {
			// Folds the provider's detailed states into DownloadManager's: the four waiting or
			// paused states all become STATUS_PAUSED, and any code not listed counts as failed.
			// The assert runs only when assertions are enabled; otherwise the result is simply
			// STATUS_FAILED.
			switch (status) {
			case Downloads.Impl.STATUS_PENDING:
				return DownloadManager.STATUS_PENDING;
			case Downloads.Impl.STATUS_RUNNING:
				return DownloadManager.STATUS_RUNNING;
			case Downloads.Impl.STATUS_PAUSED_BY_APP:
			case Downloads.Impl.STATUS_QUEUED_FOR_WIFI:
			case Downloads.Impl.STATUS_WAITING_FOR_NETWORK:
			case Downloads.Impl.STATUS_WAITING_TO_RETRY:
				return DownloadManager.STATUS_PAUSED;
			case Downloads.Impl.STATUS_SUCCESS:
				return DownloadManager.STATUS_SUCCESSFUL;
			default:
				assert Downloads.Impl.isStatusError(status);
				return DownloadManager.STATUS_FAILED;
			}
		}	
	}
}
