/*
 * Sets up the DCloud uni-app mini-program SDK once per process and can fetch app info on a
 * background thread. init stores the application context, initializes DUtils with it, then turns
 * the Builder's menu and capsule settings into a DCSDKInitConfig for DCUniMPSDK. Builder setters
 * for the addresses, the log toast switch and the receiver class write shared state (Constant
 * statics and the DUtils singleton) at once, not at build time. loadAllUniAppInfos reads the
 * context set by init, so init must run first.
 */
package com.garneno.b2b.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garneno.b2b.down.utils.DUtils;

import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.MenuActionSheetItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 初始化uniapp相关的功能
 */
public class UniappSDKInit {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile UniappSDKInit instance;

    /**
     * Application context, null until init runs; loadAllUniAppInfos hands it to
     * DownloadStrategyUtils.
     */
    private Context context;

    private UniappSDKInit() {
    }

    public static UniappSDKInit getInstance() {
        if (instance == null) {
            synchronized (UniappSDKInit.class) {
                if (instance == null) {
                    instance = new UniappSDKInit();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化下载app功能
     *
     * @param context context
     * @param builder 初始化的参数
     */
    public void init(Context context, UniappSDKInit.Builder builder) {
        // Keeping the application context rather than the caller's avoids holding an Activity
        // alive in this singleton.
        this.context = context.getApplicationContext();
        DUtils.getInstance().init(this.context);
        if (builder == null) builder = new Builder();
        // Passing null keeps the current class, which is DefaultDealDownloadResultReceiver unless
        // one was set earlier, and pushes it into DUtils, so DUtils has a receiver class after
        // every init.
        builder.setReceiverClass(null);
        // 初始化SDK
        DCSDKInitConfig config = builder.build();
        // The callback only logs the result, so init returns before the SDK reports success or
        // failure.
        DCUniMPSDK.getInstance().initialize(this.context, config, success -> Log.i("unimp", "onInitFinished----" + success));
    }

    public void init(Context context) {
        init(context, null);
    }

    public static class Builder {

        boolean isCapsule = true;

        String mMenuDefFontColor = "#000000";

        String mMenuDefFontSize = "22px";

        String mMenuDefFontWeight = "normal";

        List<MenuActionSheetItem> mSheetItems;

        boolean isEnableBackground = false;

        boolean logToastSwitch = false;

        /**
         * Default receiver class, replaced only by a non-null value passed to setReceiverClass.
         */
        Class<? extends BaseDownloadResultReceiver> clazz = DefaultDealDownloadResultReceiver.class;

        /**
         * 全屏关闭按钮模块是否显示，默认true
         */
        public Builder setCapsule(boolean capsule) {
            isCapsule = capsule;
            return this;
        }

        /**
         * 菜单字体颜色，设置值参考CSS规范，如#000000（黑色）
         */
        public Builder setMenuDefFontColor(String s) {
            mMenuDefFontColor = s;
            return this;
        }

        /**
         * 菜单字体大小，设置值参考CSS规范，如22px
         */
        public Builder setMenuDefFontSize(String s) {
            mMenuDefFontSize = s;
            return this;
        }

        /**
         * 菜单字体粗细，设置值参考CSS规范，如bold,normal
         */
        public Builder setMenuDefFontWeight(String s) {
            mMenuDefFontWeight = s;
            return this;
        }

        /**
         * 设置查询全部app信息接口地址
         */
        public Builder setAllAppInfoAddress(String url) {
            // Writes a static field, so the address applies to the whole process as soon as this
            // is called, even if build is never called.
            Constant.loadAllAppsAddress = url;
            return this;
        }

        /**
         * 设置单个app更新接口的地址
         */
        public Builder setOneAppUpdateAddress(String url) {
            Constant.getPointAppUpdateInfoAddress = url;
            return this;
        }

        public Builder setLogToastSwitch(boolean logToastSwitch) {
            this.logToastSwitch = logToastSwitch;
            // Forwarded to DUtils immediately, unlike the menu settings, which take effect only
            // through build.
            DUtils.getInstance().setLogToastSwitch(logToastSwitch);
            return this;
        }

        public Builder setReceiverClass(Class<? extends BaseDownloadResultReceiver> clazz) {
            if(clazz != null){
                this.clazz = clazz;
            }
            DUtils.getInstance().setReceiverClazz(this.clazz);
            return this;
        }

        /**
         * 自定义增加胶囊菜单
         */
        public Builder setMenuActionSheetItems(Map<String, String> map) {
            // A null or empty map leaves any earlier items in place; each key becomes the first
            // constructor argument and each value the second, in the map's iteration order.
            if (map != null && map.size() > 0) {
                List<MenuActionSheetItem> list = new ArrayList<>();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    list.add(new MenuActionSheetItem(entry.getKey(), entry.getValue()));
                }
                mSheetItems = list;
            }
            return this;
        }

        /**
         * 背景设置是否透明：
         */
        public Builder setEnableBackground(boolean enableBackground) {
            isEnableBackground = enableBackground;
            return this;
        }


        /**
         * 构建参数
         *
         * @return config
         */
        public DCSDKInitConfig build() {
            DCSDKInitConfig.Builder builder = new DCSDKInitConfig.Builder();
            builder.setCapsule(isCapsule)
                    .setMenuDefFontSize(mMenuDefFontSize)
                    .setMenuDefFontColor(mMenuDefFontColor)
                    .setMenuDefFontWeight(mMenuDefFontWeight)
                    .setEnableBackground(isEnableBackground)
            ;
            // Items are only passed on when present, so the SDK keeps its own default menu
            // otherwise.
            if (mSheetItems != null && mSheetItems.size() > 0) {
                builder.setMenuActionSheetItems(mSheetItems);
            }
            return builder.build();
        }
    }

    public void loadAllUniAppInfos() {
        // 新启动一个子线程来获取所有
        HandlerThread thread = new HandlerThread("loadAll");
        thread.start();
        // The handler is bound to the new thread's looper, so handleMessage and the network fetch
        // run off the caller's thread.
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 100) {
                    // Each call starts a new thread that handles this one message, fetches, then
                    // quits.
                    DownloadStrategyUtils.getAppInfos(context);
                    // 执行完毕之后退出线程
                    thread.quitSafely();
                }
            }
        };
        handler.sendEmptyMessage(100);
    }

}
