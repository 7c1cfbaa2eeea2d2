/*
 * Declares the public API of the preinstallation feature. init must come first; callers can then
 * refresh the app list, manage downloads, install apps, send statistics and fetch icons. Most
 * operations return immediately and report later through the Callback passed to init, whose
 * methods are marked with the thread they arrive on. Instances come from FactoryPreinstallation,
 * which returns GnPreinstallationImpl and calls the protected clear when destroying it.
 */
package com.obtatec.preinstallation.commom;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.download.DownloadInfo;

import java.util.ArrayList;
import java.util.Map;

public abstract class GnPreinstallation {

    /***
     * init this pre-installation.
     * this method must be invoked firstly.
     * @param context
     * @param listener
     */
    public abstract void init(Context context, Callback listener);

    /**
     * whether should refresh data according to the current time.
     * all of the operations will be executed on the asynchronism thread.
     * some of the operation result would be noticed by the Callback.the method containing 
     * Callback will return the result immediately.
     * @param days
     */
    public abstract void checkData(int days);

    /***
     * download the file only
     * the download status would be listened by the Callback
     * @param args
     */
    public abstract void download(PreinstallationArgs args);

    /***
     * query download status
     * @return if not download, will be null
     */
    public abstract ArrayList<DownloadInfo> queryDownloadItems();

    /***
     * pause the download task.
     * all of the operations will be executed on the asynchronism thread.
     * some of the operation result would be noticed by the Callback.the method containing 
     * Callback will return the result immediately.
     * @param id
     */
    public abstract void downloadPause(long id);

    /***
     * restart the paused download task.
     * all of the operations will be executed on the asynchronism thread.
     * some of the operation result would be noticed by the Callback.the method containing 
     * Callback will return the result immediately.
     * @param id
     */
    public abstract void downloadRestart(long id);

    /***
     * delete the download task.
     * @param args
     */
    public abstract void deleteDownloadTask(PreinstallationArgs args);


    /***
     * install the file silently on the special thread.
     * the install status would be receive by the Callback
     * @param args
     */
    public abstract void silentInstall(PreinstallationArgs args);


    /***
     * start install the file
     * @param args
     */
    public abstract void sysInstall(PreinstallationArgs args);

    /***
     * save the statistic info
     * @param map
     */
    public abstract void sendStatistics(Map<String, String> map);

    /***
     * get appInfo list
     * @return if query failed ,will be null. the operation must be run on the sub thread.
     */
    public abstract ArrayList<PreinstallationArgs> getAppInfoList();

    /***
     * download the appIcon and save it to local
     * @param appIconUrl
     * @return if getting bitmap failed ,will be null. the operation must be run on the sub thread.
     */
    public abstract Bitmap downlaodAppIcon(String appIconUrl);

    /***
     * clear pre-installation data
     */
    protected abstract void clear();

    /**
     * Receives the results of the asynchronous operations: methods above the second marker arrive
     * on the main thread, while the last two arrive on a worker thread and must not touch views
     * directly.
     */
    public interface Callback {
        /***be in the main thread***/
        void onDownloadStart(String packageName);
        void onDownloadSucc(String packageName, String apkPackageName);
        void onDownloadFailed(String packageName, int ret);
        void onSilentInstallStart(String packageName, String apkPackageName);
        void onSilentInstallSucc(String packageName);
        void onSilentInstallFailed(String packageName);
        void onStartSysInstall(String packageName, String apkPackageName);
        void onSysInstallSucc(String packageName);
        /**
         * For a refresh by AppInfoManager, the list holds only apps whose appUrl wasn't in the
         * previously stored list, and their icon downloads have already been attempted.
         */
        void onCheckDataSucc(ArrayList<PreinstallationArgs> list);
        /**
         * Check failures sent by AppInfoManager carry CheckFail.FAIL_TIME_INVALID, FAIL_DATA_ERROR
         * or FAIL_NO_NEW_DATA in the message's arg1.
         */
        void onCheckDataFailed(int ret);

        /***be in the sub thread***/
        void onDownloadProgress(ArrayList<DownloadInfo> list);
        void onFileError(String packageName);
    }
}
