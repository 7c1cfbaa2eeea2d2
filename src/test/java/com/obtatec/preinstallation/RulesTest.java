/*
 * Checks by example, under Robolectric, the day-limit test of TimeUtils and how
 * AppDownloadManager.getDownloadInfo reads one provider-shaped row; assertInfo builds that row in
 * a MatrixCursor and compares the status, reason and package name read back.
 */
package com.obtatec.preinstallation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.database.MatrixCursor;
import android.provider.Downloads;

import com.obtatec.preinstallation.download.AppDownloadManager;
import com.obtatec.preinstallation.download.DownloadInfo;
import com.obtatec.preinstallation.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the library rests on: the check interval, and how a download's row is read. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    @Test
    public void aCheckIsDueWhenTheDaysHavePassed() {
        // Exactly two days apart counts as due; one millisecond short, as in the next line, does
        // not.
        assertTrue(TimeUtils.isExceedLimitDay(1000, 1000 + 2 * DAY_MS, 2));
        assertFalse(TimeUtils.isExceedLimitDay(1000, 999 + 2 * DAY_MS, 2));
    }

    @Test
    public void aRowGivesItsStatusReasonAndPackage() {
        assertInfo(Downloads.Impl.STATUS_PAUSED_BY_APP, DownloadManager.STATUS_PAUSED, 0);
        assertInfo(Downloads.Impl.STATUS_WAITING_FOR_NETWORK, DownloadManager.STATUS_PAUSED, 0);
        assertInfo(Downloads.Impl.STATUS_SUCCESS, DownloadManager.STATUS_SUCCESSFUL, 0);
        // A bare HTTP status such as 503 is expected to read as failed, with the code itself as
        // the reason.
        assertInfo(503, DownloadManager.STATUS_FAILED, 503);
        assertInfo(Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR, DownloadManager.STATUS_FAILED,
                DownloadManager.ERROR_INSUFFICIENT_SPACE);
    }

    private static void assertInfo(int rowStatus, int status, int reason) {
        MatrixCursor cursor = new MatrixCursor(new String[] { Downloads.Impl._ID,
                Downloads.Impl.COLUMN_FILE_NAME_HINT, Downloads.Impl.COLUMN_CURRENT_BYTES,
                Downloads.Impl.COLUMN_TOTAL_BYTES, Downloads.Impl.COLUMN_STATUS });
        // The package name is expected back without the hint's folder and its .gntmp ending.
        cursor.addRow(new Object[] { 7, "file:///sdcard/Preinstallation/com.example.one.gntmp", 10, 20, rowStatus });
        // A new cursor sits before its first row, so it must be moved onto it before being read.
        cursor.moveToFirst();
        DownloadInfo info = AppDownloadManager.getDownloadInfo(cursor);
        assertEquals(status, info.getStatus());
        assertEquals(reason, info.getReason());
        assertEquals("com.example.one", info.getPackageName());
    }
}
