/*
 * Drives a launch screen for one uni-app mini program. On creation it sets the subclass layout and
 * asks for external-storage write permission, and only a grant for request code 100 starts the
 * update check. When a new version was downloaded, it closes any running mini program and releases
 * the package before starting the app; otherwise it starts the installed app at once. Subclasses
 * supply the layout, app id and splash class, and may override the empty hooks for download start,
 * progress, error, completion and start failure.
 */
package com.garneno.b2b.uniapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public abstract class BaseUniAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shown before the permission dialog, and checkAndLoadApp runs later, from
        // onRequestPermissionsResult.
        setContentView(getLayoutId());
        checkWritePermission();
    }

    /**
     * check and request write permission
     */
    protected void checkWritePermission() {
        // Request code 100 must match the check in onRequestPermissionsResult; any other code, or
        // a denial, means the app is never checked or started.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    @LayoutRes
    public abstract int getLayoutId();

    /**
     * getSplash Class
     *
     * @return IDCUniMPAppSplashView
     */
    protected abstract Class<? extends BaseUniAppSplashView> getUniappSplashClazz();

    /**
     * getUniapp appId
     *
     * @return appId
     */
    @NonNull
    protected abstract String getAppId();

    /**
     * getUniapp params
     *
     * @return params like page path
     */
    protected String getParams() {
        // Null means no launch parameters; UniappApiUtils.startApp parses only a non-empty string
        // as a JSON object, so a non-JSON value throws and ends in onStartAppError.
        return null;
    }

    protected String getRedirectPath() {
        // A null or empty path leaves the mini program on its default entry page.
        return null;
    }

    private void startApp(Class<? extends BaseUniAppSplashView> splashClass) {
        try {
            // A missing app is turned into an exception so that it takes the same onStartAppError
            // path as SDK or JSON failures.
            if (!UniappApiUtils.isAppExist(getAppId())) {
                throw new Exception("app not exist");
            }
            UniappApiUtils.startApp(this, getAppId(), getParams(), getRedirectPath(), splashClass);
        } catch (Exception e) {
            onStartAppError(e);
        }
    }

    /**
     * used for download start
     */
    protected void startLoad() {

    }

    /**
     * used for download process
     *
     * @param progress download progress
     */
    protected void loadProcess(float progress) {

    }

    /**
     * used for download error
     */
    protected void loadError(Throwable e) {

    }

    /**
     * used for download complete
     */
    protected void loadComplete() {

    }

    /**
     * used for start app error
     */
    protected void onStartAppError(Throwable e) {

    }

    /**
     * used for load end
     *
     * @param loadSuccess load success or failed
     * @param hasUpdate   whether a new version was downloaded
     */
    protected abstract void loadEnd(boolean loadSuccess, boolean hasUpdate);

    /**
     * 检查是否需要更新并更新
     */
    protected void checkAndLoadApp() {
        DownloadStrategyUtils.getPointAppUpdate(this, getAppId(), new DownloadStrategyUtils.LoadListener() {
            @Override
            public void loadFinish(String busiId, boolean hasUpdate) {
                // With an update, the running mini program is closed before its package is
                // released, and the app is started only in the release callback, after loadEnd has
                // reported whether the release worked; startApp is tried even when the release
                // failed.
                if (hasUpdate) {
                    UniappApiUtils.closeCurrentApp();
                    DownloadStrategyUtils.doReleaseResourcePackage(busiId, new UniappApiUtils.ResourceReleaseListener() {
                        @Override
                        public void doNext(boolean success) {
                            loadEnd(success, true);
                            startApp(getUniappSplashClazz());
                        }
                    });
                } else {
                    // Without an update, the installed version starts first and then loadEnd
                    // reports success with no new version.
                    startApp(getUniappSplashClazz());
                    loadEnd(true, false);
                }
            }

            @Override
            public void onComplete() {
                loadComplete();
                // Message 500 is sent only from the download path of DL_LifecycleFragment, so the
                // activity closes itself only after an update download; the no-update path leaves
                // it open.
                finish();
            }

            @Override
            public void onStart() {
                startLoad();
            }

            @Override
            public void progress(float progress) {
                loadProcess(progress);
            }

            @Override
            public void onError(Throwable e) {
                loadError(e);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the single write permission requested above.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 100) {
            checkAndLoadApp();
        }
    }

}
