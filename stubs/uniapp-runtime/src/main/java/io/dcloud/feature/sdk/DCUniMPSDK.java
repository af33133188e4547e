package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;
import io.dcloud.feature.sdk.Interface.InitCallback;
import io.dcloud.feature.sdk.Interface.ReleaseCallback;

/**
 * Stand-in for the uni-app mini-program runtime, a host program that no registry here serves (see
 * README). It keeps each mini-app unpacked under getAppBasePath()/appId: a .wgt package is a zip
 * whose manifest.json holds "id" and "version" {"name","code"}, and whether an app exists and its
 * version come from what was unpacked. It renders no mini-app: startApp shows the given splash
 * view over the calling activity and closeCurrentApp removes it. Each call logs (tag DCUniMPSDK)
 * what it did.
 */
public class DCUniMPSDK {

    private static final String TAG = "DCUniMPSDK";
    private static final DCUniMPSDK instance = new DCUniMPSDK();

    private Context context;
    private String currentAppId;
    private IDCUniMPAppSplashView splashView;
    private ViewGroup splashContainer;

    public static DCUniMPSDK getInstance() {
        return instance;
    }

    public void initialize(Context context, DCSDKInitConfig config, InitCallback callback) {
        this.context = context.getApplicationContext();
        Log.i(TAG, "initialize " + config);
        if (callback != null) {
            callback.onInitFinished(true);
        }
    }

    public String getAppBasePath(Context context) {
        return new File(context.getFilesDir(), "unimp").getPath();
    }

    public boolean isExistsApp(String appId) {
        return appId != null && manifestOf(appId).isFile();
    }

    /**
     * The "version" object of the unpacked manifest.json ({"name","code"}), or null when the app
     * is not there.
     */
    public JSONObject getAppVersionInfo(String appId) {
        try {
            return readManifest(manifestOf(appId)).getJSONObject("version");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unpacks the package at wgtPath in place of the app's files; the callback gets code 1 when it
     * is done, -1 and the reason when the package can't be read or is not this app's.
     */
    public Object releaseWgtToRunPathFromePath(String appId, String wgtPath, ReleaseCallback callback) {
        File target = appDir(appId);
        File unpacked = new File(target.getPath() + ".new");
        try {
            delete(unpacked);
            unzip(new File(wgtPath), unpacked);
            String id = readManifest(new File(unpacked, "manifest.json")).getString("id");
            if (!id.equals(appId)) {
                throw new Exception("package is app " + id + ", not " + appId);
            }
            delete(target);
            if (!unpacked.renameTo(target)) {
                throw new Exception("can't move the package to " + target);
            }
            Log.i(TAG, "release " + appId + " from " + wgtPath + ": version " + getAppVersionInfo(appId));
            return callback.onCallBack(1, null);
        } catch (Exception e) {
            delete(unpacked);
            Log.i(TAG, "release " + appId + " from " + wgtPath + " failed: " + e.getMessage());
            return callback.onCallBack(-1, e.getMessage());
        }
    }

    public void startApp(Context context, String appId, Class<? extends IDCUniMPAppSplashView> splashClass,
                         String redirectPath, JSONObject arguments) throws Exception {
        if (!isExistsApp(appId)) {
            throw new Exception("app not exist");
        }
        closeCurrentApp();
        currentAppId = appId;
        if (splashClass != null) {
            splashView = splashClass.newInstance();
            splashContainer = new FrameLayout(context);
            splashContainer.addView(splashView.getSplashView(context, appId));
            if (context instanceof Activity) {
                ((Activity) context).addContentView(splashContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        Log.i(TAG, "startApp " + appId + " version " + getAppVersionInfo(appId) + " redirectPath=" + redirectPath
                + " arguments=" + arguments + " splash=" + (splashClass == null ? null : splashClass.getSimpleName()));
    }

    public void closeCurrentApp() {
        if (currentAppId == null) {
            Log.i(TAG, "closeCurrentApp: no app running");
            return;
        }
        if (splashView != null) {
            splashView.onCloseSplash(splashContainer);
            if (splashContainer.getParent() instanceof ViewGroup) {
                ((ViewGroup) splashContainer.getParent()).removeView(splashContainer);
            }
        }
        Log.i(TAG, "closeCurrentApp " + currentAppId);
        currentAppId = null;
        splashView = null;
        splashContainer = null;
    }

    private File appDir(String appId) {
        if (context == null) {
            throw new IllegalStateException("initialize first");
        }
        return new File(getAppBasePath(context), appId);
    }

    private File manifestOf(String appId) {
        return new File(appDir(appId), "manifest.json");
    }

    private static JSONObject readManifest(File manifest) throws Exception {
        try (InputStream in = new FileInputStream(manifest)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void unzip(File zip, File dir) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
