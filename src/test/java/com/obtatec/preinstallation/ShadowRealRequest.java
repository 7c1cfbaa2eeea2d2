package com.obtatec.preinstallation;

import android.app.DownloadManager;

import org.robolectric.annotation.Implements;

/** Empty: the framework's own DownloadManager.Request runs. */
@Implements(DownloadManager.Request.class)
public class ShadowRealRequest {
}
