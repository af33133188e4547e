/*
 * Adapts the SDK splash interface. When the SDK asks for a view, the one built by the subclass is
 * stored in a field, and that same instance is removed from the container the SDK passes when the
 * splash closes.
 */
package com.garneno.b2b.uniapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

/**
 * default splash
 */
public abstract class BaseUniAppSplashView implements IDCUniMPAppSplashView {

    View splashView;

    @Override
    public View getSplashView(Context context, String appid) {
        splashView = createSplashView(context);
        return splashView;
    }

    /**
     * creates the splash view
     *
     * @param context context
     * @return splash view
     */
    public abstract View createSplashView(Context context);

    @Override
    public void onCloseSplash(ViewGroup childContainer) {
        if (childContainer != null) {
            childContainer.removeView(splashView);
        }
    }

}
