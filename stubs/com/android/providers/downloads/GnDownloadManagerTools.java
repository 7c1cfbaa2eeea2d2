/*
 * Stand-in for the tool of the phone's own download provider, not the library's code: sets a
 * download's row in Downloads.Impl.CONTENT_URI to paused by the app, and back to run.
 */
package com.android.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.Downloads;

public class GnDownloadManagerTools {

    public static void pause(ContentResolver resolver, long id) {
        setControl(resolver, id, Downloads.Impl.CONTROL_PAUSED, Downloads.Impl.STATUS_PAUSED_BY_APP);
    }

    public static void restart(ContentResolver resolver, long id) {
        setControl(resolver, id, Downloads.Impl.CONTROL_RUN, Downloads.Impl.STATUS_PENDING);
    }

    private static void setControl(ContentResolver resolver, long id, int control, int status) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_CONTROL, control);
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        resolver.update(Downloads.Impl.CONTENT_URI, values, Downloads.Impl._ID + "=?",
                new String[] { String.valueOf(id) });
    }
}
