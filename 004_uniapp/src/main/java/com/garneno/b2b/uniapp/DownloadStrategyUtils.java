/*
 * Gathers the network and package steps behind mini-program updates. getAppInfos fetches the full
 * app list and turns entries into download tasks by strategy, while getPointAppUpdate checks one
 * app through a headless DL_LifecycleFragment. Both name a package by a busiId, which is the JSON
 * of appId and versionCode. doReleaseResourcePackage looks that id up in the download database,
 * hands the stored file to the SDK, and deletes the record and the file once the release succeeds.
 * LoadListener adds loadFinish to the download callbacks, and a finished download reports it with
 * hasUpdate true.
 */
package com.garneno.b2b.uniapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.garneno.b2b.down.TaskBean;
import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.utils.DownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStrategyUtils {

    /**
     * Fetches all app infos and submits download tasks according to each app's strategy.
     *
     * @param context
     */
    public static void getAppInfos(Context context) {
        try {

            // This is a blocking HTTP request, so it belongs off the main thread; a null or empty
            // body ends the call before anything is submitted.
            String data = get(Constant.loadAllAppsAddress);
            if (TextUtils.isEmpty(data)) {
                return;
            }
            List<TaskBean> beans = new ArrayList<>();

            JSONObject obj = new JSONObject(data);
            JSONArray array = obj.optJSONObject("data").optJSONArray("apps");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                // A strategy of 1, or a missing field, skips the app; 2 downloads only on Wi-Fi; 3
                // or any other value always downloads. In each case makeTask still returns null
                // when the installed version is current.
                int strategy = jsonObject.optInt("downloadStrategy", 1);
                TaskBean bean = null;
                switch (strategy) {
                    case 1:
                        break;
                    case 2:
                        if (isWifiActive(context)) {
                            if ((bean = makeTask(jsonObject, context)) != null) {
                                beans.add(bean);
                            }
                        }
                        break;
                    case 3:
                    default:
                        if ((bean = makeTask(jsonObject, context)) != null) {
                            beans.add(bean);
                        }
                        break;

                }
            }

            // All tasks go in one submission, which may be an empty list; any parse failure, such
            // as a missing data object, drops the whole batch.
            DownloadHelper.getInstance().submitTask(beans);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a task only when the app is absent or older than the listed versionCode. For
     * example, installed 2 with listed 3 gives a task, and listed 2 gives null.
     */
    private static TaskBean makeTask(JSONObject jsonObject, Context context) {
        String appId = jsonObject.optString("appId");
        int versionCode = jsonObject.optInt("versionCode");
        if (UniappApiUtils.isAppNeedUpdate(appId, versionCode)) {
            TaskBean bean = new TaskBean();
            bean.setBusiId(getBusiId(appId, versionCode));
            bean.setDownUrl(jsonObject.optString("downUrl"));
            // The file name is the text after the last separator in downUrl, saved under the
            // external cache directory.
            String fileName = bean.getDownUrl().substring(bean.getDownUrl().lastIndexOf(File.separator) + 1);
            bean.setSavePath(context.getExternalCacheDir().getPath() + File.separator + fileName);
            bean.setMd5(jsonObject.optString("md5"));
            return bean;
        }
        return null;
    }


    /**
     * Sends a GET request.
     *
     * @param requestAddress request url
     * @return trimmed response body, or null on failure
     */
    public static String get(String requestAddress) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(requestAddress);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            // The connect wait is 10 seconds, and each blocking read may wait 1 second.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(1000);
            connection.connect();

            // A status other than 200 returns null, the same value returned after an IOException,
            // so callers cannot tell the two apart.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line;
                StringBuilder bf = new StringBuilder();
                // Lines are joined without their line breaks, and the result is then trimmed.
                while ((line = reader.readLine()) != null) {
                    bf.append(line);
                }
                return bf.toString().trim();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Reader and connection are released on every path, including the early returns above.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Whether a Wi-Fi network is connected.
     *
     * @param context
     * @return true if Wi-Fi is connected
     */
    public static boolean isWifiActive(Context context) {
        // getAllNetworkInfo lists every network type, and the result is true only when one named
        // WIFI is connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if ("WIFI".equals(infos[i].getTypeName()) && infos[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param activity
     * @param appId
     * @param loadListener
     * @Description get one point app update info
     */
    public static void getPointAppUpdate(Context activity, String appId, LoadListener loadListener) {
        // Only a FragmentActivity can host the fragment; with any other context nothing happens
        // and the listener is never called.
        if (activity instanceof FragmentActivity) {
            DL_LifecycleFragment fragment = DL_LifecycleFragment.getInstance(appId);
            fragment.setListener(loadListener);
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            // commitNow runs the transaction at once, so the fragment reaches the activity's state
            // and starts its check before this returns; allowing state loss lets it commit even
            // after the activity state was saved.
            manager.beginTransaction().add(fragment, fragment.getTag()).commitNowAllowingStateLoss();
        }
    }

    /**
     * Example: appId A and versionCode 5 give {"appId":"A","versionCode":5}, and getAppId parses
     * that string back.
     */
    public static String getBusiId(String appId, int versionCode) {
        try {
            JSONObject object = new JSONObject();
            object.put("appId", appId);
            object.put("versionCode", versionCode);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when businessId is not valid JSON.
     */
    public static String getAppId(String businessId) {
        try {
            JSONObject object = new JSONObject(businessId);
            return object.optString("appId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void doReleaseResourcePackage(String businessId, @NonNull UniappApiUtils.ResourceReleaseListener listener) {
        // Each check that fails calls doNext(false), so callers hear back on those paths as well.
        FileInfo info = DBManager.getInstance().getFileById(businessId);
        if (info != null && info.getStatus() == FileInfo.FINSH) {
            String localPath = info.getLocalPath();
            File localFile = new File(localPath);
            if (localFile.exists() && localFile.length() > 0) {
                // The app id is recovered from the stored record's id, which is the busiId built
                // by getBusiId.
                UniappApiUtils.releaseResourcePackage(getAppId(info.getId()), localPath, new UniappApiUtils.ResourceReleaseListener() {
                    @Override
                    public void doNext(boolean success) {
                        if (success) {
                            // The record and file are removed only after a successful release, so
                            // a failed release leaves both in place.
                            DBManager.getInstance().delete(info.getId());
                            localFile.delete();
                        }
                        listener.doNext(success);
                    }
                });

            } else {
                listener.doNext(false);
            }
        } else {
            listener.doNext(false);
        }
    }

    /**
     * Callback while check and update param
     */
    public static abstract class LoadListener extends DownloadHelper.DownLoadListener {

        /**
         * used for load finish
         *
         * @param busiId    business id built from appId and versionCode
         * @param hasUpdate hasUpdate or not
         */
        public abstract void loadFinish(String busiId, boolean hasUpdate);

        /**
         * A completed download is always reported as an update, after the parent's own onFinish
         * has run.
         */
        @Override
        public void onFinish(String busiId) {
            super.onFinish(busiId);
            loadFinish(busiId, true);
        }
    }
}
