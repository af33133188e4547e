package io.dcloud.feature.sdk.Interface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Part of the uni-app runtime stand-in (see README): the splash a mini-app shows while it starts.
 * The runtime creates the class given to startApp, asks it for its view, and hands it the view's
 * container when the app closes.
 */
public interface IDCUniMPAppSplashView {

    View getSplashView(Context context, String appId);

    void onCloseSplash(ViewGroup childContainer);
}
