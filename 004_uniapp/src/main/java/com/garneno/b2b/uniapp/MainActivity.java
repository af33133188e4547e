/*
 * Supplies the launch extras and load callbacks that BaseUniAppActivity asks its subclass for.
 * launch packs appId, params and redirectPath into an Intent, and the three getters read those
 * extras back from the started activity's intent. The load and start-error callbacks only show
 * short toasts.
 */
package com.garneno.b2b.uniapp;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MainActivity extends BaseUniAppActivity {

    /**
     * Extras use the same keys the getters read, so renaming a key on one side makes that getter
     * return null.
     */
    public static void launch(Context context, String appId, String params, String redirectPath) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("appId", appId);
        intent.putExtra("params", params);
        intent.putExtra("redirectPath", redirectPath);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void startLoad() {
        Toast.makeText(this, "开始加载", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadProcess(float progress) {
        // The progress value is ignored, so this toast repeats on every progress callback.
        Toast.makeText(this, "加载中", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadError(Throwable throwable) {
        Toast.makeText(this, "加载失败：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadEnd(boolean unzipResult, boolean hasNewVersion) {
        Toast.makeText(this, "解压状态：" + unzipResult + ",有无更新：" + hasNewVersion, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Class<? extends BaseUniAppSplashView> getUniappSplashClazz() {
        // No splash view class is supplied.
        return null;
    }

    @Override
    public void onStartAppError(Throwable e) {
        Toast.makeText(this, "启动app异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getAppId() {
        return getIntent().getStringExtra("appId");
    }

    @Override
    protected String getParams() {
        return getIntent().getStringExtra("params");
    }

    @Override
    protected String getRedirectPath() {
        return getIntent().getStringExtra("redirectPath");
    }
}
