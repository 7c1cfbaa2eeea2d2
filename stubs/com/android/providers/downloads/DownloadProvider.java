/*
 * Stand-in for the phone's download provider (authority "downloads"), not the library's code. It
 * keeps the download rows in a database in memory and downloads each inserted uri over HTTP into the
 * file of its hint, with current_bytes, total_bytes and status (Downloads.Impl codes, the HTTP status
 * for a server error). A row set to paused stops, one set back to run starts over; a deleted row
 * loses its file. At the end of a download it sends ACTION_DOWNLOAD_COMPLETE to the row's
 * notificationpackage. Every change is notified on Downloads.Impl.CONTENT_URI.
 */
package com.android.providers.downloads;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
                + " hint TEXT, _data TEXT, notificationpackage TEXT, title TEXT, description TEXT,"
                + " mimetype TEXT, destination INTEGER, scanned INTEGER, visibility INTEGER,"
                + " allowed_network_types INTEGER, allow_roaming INTEGER, allow_metered INTEGER,"
                + " flags INTEGER, is_public_api INTEGER, is_visible_in_downloads_ui INTEGER,"
                + " control INTEGER DEFAULT 0, status INTEGER DEFAULT 190,"
                + " current_bytes INTEGER DEFAULT 0, total_bytes INTEGER DEFAULT -1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The uri is not used, so a uri ending in an id does not narrow the rows, unlike the
        // platform's download provider, which adds that id to the selection; update and delete
        // here do the same.
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values go into the table as given, with no check of the caller or of the columns,
        // unlike the platform's provider, which checks permissions and copies only the columns it
        // allows.
        long id = mDb.insert(TABLE, null, values);
        notifyChange();
        start(id);
        return ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(TABLE, values, selection, selectionArgs);
        notifyChange();
        if (Integer.valueOf(Downloads.Impl.CONTROL_RUN).equals(values.getAsInteger(Downloads.Impl.COLUMN_CONTROL))) {
            try (Cursor cursor = query(uri, new String[] { Downloads.Impl._ID }, selection, selectionArgs, null)) {
                while (cursor.moveToNext()) {
                    start(cursor.getLong(0));
                }
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[] { Downloads.Impl.COLUMN_FILE_NAME_HINT }, selection,
                selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(Uri.parse(cursor.getString(0)).getPath()).delete();
            }
        }
        int count = mDb.delete(TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (Downloads.CALL_CREATE_EXTERNAL_PUBLIC_DIR.equals(method)) {
            Environment.getExternalStoragePublicDirectory(extras.getString(Downloads.DIR_TYPE)).mkdirs();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike the platform's provider, which gives the download list type for
        // the table and a row's mime type for one download.
        return null;
    }

    private void start(final long id) {
        new Thread(new Runnable() {
            public void run() {
                download(id);
            }
        }).start();
    }

    private void download(long id) {
        String url;
        File file;
        String packageName;
        try (Cursor cursor = getRow(id)) {
            cursor.moveToFirst();
            url = cursor.getString(0);
            file = new File(Uri.parse(cursor.getString(1)).getPath());
            packageName = cursor.getString(2);
        }
        int status;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                ContentValues values = new ContentValues();
                values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_RUNNING);
                values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, con.getContentLengthLong());
                values.put(Downloads.Impl._DATA, file.getPath());
                setRow(id, values);
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int size;
                    while ((size = in.read(buffer)) != -1) {
                        if (!isRunning(id)) {
                            return;
                        }
                        out.write(buffer, 0, size);
                        done += size;
                        values = new ContentValues();
                        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, done);
                        setRow(id, values);
                    }
                }
                status = Downloads.Impl.STATUS_SUCCESS;
            }
        } catch (IOException e) {
            status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        setRow(id, values);
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intent.setPackage(packageName);
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        getContext().sendBroadcast(intent);
    }

    private Cursor getRow(long id) {
        return query(Downloads.Impl.CONTENT_URI, new String[] { Downloads.Impl.COLUMN_URI,
                Downloads.Impl.COLUMN_FILE_NAME_HINT, Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE,
                Downloads.Impl.COLUMN_CONTROL }, Downloads.Impl._ID + "=?", new String[] { String.valueOf(id) }, null);
    }

    /** a deleted row, or one set to paused, stops its download */
    private boolean isRunning(long id) {
        try (Cursor cursor = getRow(id)) {
            return cursor.moveToFirst() && cursor.getInt(3) == Downloads.Impl.CONTROL_RUN;
        }
    }

    /** changes the row while it is set to run: a pause wins over the download's own changes */
    private void setRow(long id, ContentValues values) {
        mDb.update(TABLE, values, Downloads.Impl._ID + "=? AND " + Downloads.Impl.COLUMN_CONTROL + "=?",
                new String[] { String.valueOf(id), String.valueOf(Downloads.Impl.CONTROL_RUN) });
        notifyChange();
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Downloads.Impl.CONTENT_URI, null);
    }
}
