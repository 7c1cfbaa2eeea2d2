/*
 * Fetches the list of apps offered for preinstallation from a server, keeps it in preferences and
 * reports outcomes through the preinstallation handler. check enforces the refresh interval and
 * then, on the shared loop thread, posts the stored data version. It then parses the reply's data
 * object, drops apps whose appUrl is already in the stored list, downloads each remaining icon,
 * and stores the new data and version before sending the filtered list. Every outcome goes through
 * sendMsg, which drops messages while GnPreinstallationImpl is inactive. The stored data string
 * must hold both a version field and an items array, because saving and later reading parse those
 * keys.
 */
package com.obtatec.preinstallation.commom;

import android.os.Message;

import com.obtatec.preinstallation.bitmap.BitmapManager;
import com.obtatec.preinstallation.constant.CallBackMsg;
import com.obtatec.preinstallation.constant.CheckFail;
import com.obtatec.preinstallation.data.PreinstallationArgs;
import com.obtatec.preinstallation.utils.HttpUtils;
import com.obtatec.preinstallation.utils.LogUtils;
import com.obtatec.preinstallation.utils.TimeUtils;
import com.obtatec.preinstallation.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoManager {
    /**
     * Preference keys for the time of the last refresh, the raw data JSON and its numeric version.
     */
    private static final String LAST_UPDATED = "preinstall_last_updated";
    private static final String PREINSTALL_APPINFO = "preinstall_appinfo";
    private static final String APPINFO_VERSION = "appinfo_version";

    /**
     * JSON keys: version and items are read from the data object, and the rest from each item.
     */
    private static final String VERSION = "version";
    private static final String DATA = "data";
    private static final String ITEM = "items";
    private static final String APP_ID = "appId";
    private static final String PACKAGE_NAME = "packageName";
    private static final String APP_NAME = "appName";
    private static final String APP_URL = "appUrl";
    private static final String APP_SIZE = "appSize";
    private static final String APPICON_URL = "appIconUrl";
    private static final String APP_CLASS = "appClass";
    private static final String SDK_VERSION = "sdkVersion";

    public static void check(int limitDays) {
        long lastUpdated = getLastUpdated();
        boolean isExceed = TimeUtils.isExceedLimitDay(lastUpdated, System.currentTimeMillis(),
                limitDays);
        // The refresh runs only when isExceedLimitDay reports true for the stored time; otherwise
        // a time-invalid failure is sent at once, on the caller's thread.
        if (!isExceed) {
            sendMsg(null, CallBackMsg.MSG_CHECKDATA_FAIL, CheckFail.FAIL_TIME_INVALID);
            return;
        }

        // The network call and parsing run on the loop handle's thread, so check returns before
        // any result arrives.
        GnPreinstallationImpl.getLoopHandle().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                // Sends -1 when no version has been saved yet.
                map.put(VERSION, getDataVersion());
                String jsonString = HttpUtils.postData(getUrl(), map);
                LogUtils.log("Preinstallation", LogUtils.getFunctionName() + jsonString);
                if (HttpUtils.isRequestDataSuccess(jsonString)) {
                    parseData(jsonString);
                    // Runs after parseData whatever its outcome, since parseData catches its own
                    // errors, so a parse failure or a no-new-data result also restarts the
                    // interval.
                    putLastUpdated();
                } else {
                    sendMsg(null, CallBackMsg.MSG_CHECKDATA_FAIL, CheckFail.FAIL_DATA_ERROR);
                }
            }
        });
    }

    private static void parseData(String jsonString) {
        try {
            if (jsonString.isEmpty()) {
                sendMsg(null, CallBackMsg.MSG_CHECKDATA_FAIL, CheckFail.FAIL_NO_NEW_DATA);
                return;
            }
            JSONObject json = new JSONObject(jsonString);
            // data is read as a string and parsed again later, both for the items and for the
            // version that saveAppInfo stores.
            String data = json.getString(DATA);
            ArrayList<PreinstallationArgs> argsList = createPreinstallationArgs(data);
            // Must come before saveAppInfo, because it compares against the list saved by the
            // previous refresh.
            filterArgs(argsList);
            if (argsList.isEmpty()) {
                sendMsg(null, CallBackMsg.MSG_CHECKDATA_FAIL, CheckFail.FAIL_NO_NEW_DATA);
            } else {
                for (int i = 0; i < argsList.size(); i++) {
                    // Icons download one after another on this thread before the result is sent; a
                    // failed icon is only logged and does not stop the loop.
                    downloadAppIcon(argsList.get(i).getAppIconUrl());
                }
                saveAppInfo(data);
                sendMsg(argsList, CallBackMsg.MSG_CHECKDATA_SUCC, 0);
            }
        } catch (Exception e) {
            // Also reached when version is missing or not a number, after the icons were already
            // fetched; the new data is then not saved.
            sendMsg(null, CallBackMsg.MSG_CHECKDATA_FAIL, CheckFail.FAIL_DATA_ERROR);
        }
    }

    /**
     * Removes in place every new item whose appUrl equals one in the stored list, and each stored
     * item cancels at most one new item. Example: stored [A,B] with new [B,C,A] leaves [C].
     */
    private static void filterArgs(ArrayList<PreinstallationArgs> argsList) {
        ArrayList<PreinstallationArgs> oldList = getAppInfoList();
        if (oldList != null) {
            for (int i = 0; i < argsList.size(); i++) {
                for (int j = 0; j < oldList.size(); j++) {
                    if (oldList.get(j).getAppUrl().equals(argsList.get(i).getAppUrl())) {
                        argsList.remove(i);
                        oldList.remove(j);
                        // Stepping back keeps the item that shifted into slot i from being
                        // skipped.
                        i--;
                        break;
                    }
                }
                // Nothing is left to match, so the remaining new items are all kept.
                if (oldList.size() == 0)
                    break;
            }
        }
    }

    public static ArrayList<PreinstallationArgs> getAppInfoList() {
        // Null when nothing has been saved; otherwise the parsed list, which is empty if the first
        // item fails to parse.
        String jsonString = PreferenceManager.getString(PREINSTALL_APPINFO, "");
        if (!jsonString.isEmpty()) {
            return createPreinstallationArgs(jsonString);
        }
        return null;
    }

    private static String getUrl() {
        if (Utils.isTestEnv()) {
            return "https://apps-test.example/index/apps";
        } else {
            return "https://apps.example/index/apps";
        }
    }

    public static void sendStatistics(final Map<String, String> map) {
        GnPreinstallationImpl.getLoopHandle().post(new Runnable() {
            @Override
            public void run() {
                // Statistics go to the same host with the path swapped, and the reply is ignored.
                HttpUtils.postData(getUrl().replace("index/apps", "index/statistics"), map);
            }
        });
    }

    private static long getLastUpdated() {
        return PreferenceManager.getLong(LAST_UPDATED, 0L);
    }

    private static String getDataVersion() {
        return String.valueOf(PreferenceManager.getLong(APPINFO_VERSION, -1L));
    }

    private static void putLastUpdated() {
        // Stores the current time plus the offset from Utils.getRandomTimeMs, so the next interval
        // is measured from that shifted time.
        PreferenceManager.putLong(LAST_UPDATED,
                (System.currentTimeMillis() + Utils.getRandomTimeMs()));
    }

    private static void saveAppInfo(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // Throws if version is missing or not a long, and in that case the data string is not
        // stored either.
        PreferenceManager.putLong(APPINFO_VERSION, Long.parseLong(json.getString(VERSION)));
        PreferenceManager.putString(PREINSTALL_APPINFO, jsonString);
    }

    private static void downloadAppIcon(String appIconUrl) {
        BitmapManager.downloadImage(appIconUrl);
    }

    private static ArrayList<PreinstallationArgs> createPreinstallationArgs(String jsonString) {
        // A JSON error stops parsing and returns the items built so far; items rejected by
        // Utils.checkSdkVersion are skipped.
        ArrayList<PreinstallationArgs> list = new ArrayList<PreinstallationArgs>();
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray jsonArray = json.getJSONArray(ITEM);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject js = jsonArray.getJSONObject(i);
                String appId = js.getString(APP_ID);
                String packageName = js.getString(PACKAGE_NAME);
                String appName = js.getString(APP_NAME);
                String appUrl = js.getString(APP_URL);
                String appSize = js.getString(APP_SIZE);
                String appIconUrl = js.getString(APPICON_URL);
                String appClass = js.getString(APP_CLASS);
                String sdkVersion = js.getString(SDK_VERSION);
                if (!Utils.checkSdkVersion(sdkVersion))
                    continue;
                PreinstallationArgs args = new PreinstallationArgs(appId, packageName,
                        appName, appUrl, appSize, appIconUrl, appClass);
                list.add(args);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    private static void sendMsg(Object object, int what, int arg1) {
        // Results are dropped when the implementation isn't active; arg1 carries a CheckFail code
        // on failure and 0 on success, and obj carries the list only on success.
        if (GnPreinstallationImpl.isActive()) {
            Message msg = Message.obtain();
            msg.obj = object;
            msg.what = what;
            msg.arg1 = arg1;
            GnPreinstallationImpl.getInstance().getHandle().sendMessage(msg);
        }
    }

}
