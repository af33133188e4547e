/*
 * Demo screen for opening one mini-program on top of BaseUniAppActivity. launch puts appId, params
 * and redirectPath into the intent, and the matching getters read them back by the same keys for
 * the base class. The load and start callbacks only show toasts.
 */
package com.garneno.b2b.uniapp.demo;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garneno.b2b.uniapp.BaseUniAppActivity;
import com.garneno.b2b.uniapp.BaseUniAppSplashView;
import com.garneno.b2b.uniapp.R;

public class DemUniappMainActivity extends BaseUniAppActivity{

    /**
     * 开启uniapp小程序
     * @param appId       配置文件中夹杂的appid
     * @param params      传递给小程序的参数
     * @param redirectPath  首页要控制跳转路径
     */
    public static void launch(Context context, String appId, String params, String redirectPath) {
        Intent intent = new Intent(context, DemUniappMainActivity.class);
        // The extra keys here must match the strings read in getAppId, getParams and
        // getRedirectPath.
        intent.putExtra("appId", appId);
        intent.putExtra("params", params);
        intent.putExtra("redirectPath", redirectPath);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.uniapp_activity_main;
    }

    @Override
    public void startLoad() {
        Toast.makeText(DemUniappMainActivity.this, "开始加载", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadProcess(float progress) {
        // Shows a toast on every progress callback; the progress value itself is not used.
        Toast.makeText(DemUniappMainActivity.this, "加载中", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadError(Throwable throwable) {
        Toast.makeText(DemUniappMainActivity.this, "加载失败：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadEnd(boolean success, boolean hasUpdate) {
        // Reports both flags in one toast, for example "解压状态：true,有无更新：false".
        Toast.makeText(DemUniappMainActivity.this, "解压状态：" + success + ",有无更新：" + hasUpdate, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Class<? extends BaseUniAppSplashView> getUniappSplashClazz() {
        // Returns null rather than DemoUniAppSplashView, so this activity supplies no custom
        // splash class.
        return null;
    }

    @Override
    public void onStartAppError(Throwable throwable) {
        Toast.makeText(DemUniappMainActivity.this, "启动app异常：" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getAppId() {
        // Null when the activity was started without the appId extra, such as not through launch.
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
