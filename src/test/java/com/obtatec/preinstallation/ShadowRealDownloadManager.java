package com.obtatec.preinstallation;

import android.app.DownloadManager;

import org.robolectric.annotation.Implements;

/** Empty: the framework's own DownloadManager runs, against the provider stand-in of stubs/. */
@Implements(DownloadManager.class)
public class ShadowRealDownloadManager {
}
