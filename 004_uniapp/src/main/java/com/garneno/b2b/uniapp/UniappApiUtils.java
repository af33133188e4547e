package com.garneno.b2b.uniapp;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

import org.json.JSONObject;

public class UniappApiUtils {

    /**
     * releaseResourcePackage
     *
     * @param localPath
     * @param listener
     */
    public static void releaseResourcePackage(String appId, String localPath, @NonNull ResourceReleaseListener listener) {
        DCUniMPSDK.getInstance().releaseWgtToRunPathFromePath(appId, localPath, (code, data) -> {
            listener.doNext(code == 1);
            return null;
        });
    }

    /**
     * get uniApp app version
     *
     * @param appId
     * @return version code, or -1 if the app does not exist
     */
    public static int getVersion(String appId) {
        if (DCUniMPSDK.getInstance().isExistsApp(appId)) {
            return DCUniMPSDK.getInstance().getAppVersionInfo(appId).optInt("code", -1);
        }
        return -1;
    }

    /**
     * check app need update
     *
     * @param appId
     * @param versionCode
     * @return
     */
    public static boolean isAppNeedUpdate(String appId, int versionCode) {
        if (!DCUniMPSDK.getInstance().isExistsApp(appId)) {
            return true;
        } else {
            if (DCUniMPSDK.getInstance().getAppVersionInfo(appId).optInt("code") < versionCode) {
                return true;
            }
        }
        return false;
    }

    public static void closeCurrentApp() {
        DCUniMPSDK.getInstance().closeCurrentApp();
    }

    /**
     * check uni-app is exist
     *
     * @param appId uni-app id
     * @return whether the app exists
     */
    public static boolean isAppExist(String appId) {
        return DCUniMPSDK.getInstance().isExistsApp(appId);
    }

    /**
     * getAppBasePath
     *
     * @param context
     * @return appBasePath
     */
    public static String getAppBasePath(Context context) {
        return DCUniMPSDK.getInstance().getAppBasePath(context);
    }

    /**
     * Start App
     *
     * @param context                   context
     * @param appId
     * @param params                    params
     * @param redirectPath              redirectPath
     * @param downUniappSplashViewClass splashView
     * @throws Exception ex
     */
    public static void startApp(Context context, String appId, String params, String redirectPath, Class<? extends IDCUniMPAppSplashView> downUniappSplashViewClass) throws Exception {
        if (TextUtils.isEmpty(redirectPath)) {
            redirectPath = null;
        }
        JSONObject paramsJo = null;
        if (!TextUtils.isEmpty(params)) {
            paramsJo = new JSONObject(params);
        }
        DCUniMPSDK.getInstance().startApp(context,
                appId,
                downUniappSplashViewClass,
                redirectPath,
                paramsJo
        );
    }

    /**
     * used for releaseResourcePackage
     */
    public interface ResourceReleaseListener {

        void doNext(boolean success);

    }
}
