/*
 * Initializes the uni-app SDK with default Builder settings when the application process starts.
 */
package com.garneno.b2b.uniapp.demo;

import android.app.Application;

import com.garneno.b2b.uniapp.UniappSDKInit;

public class DemoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UniappSDKInit.getInstance().init(this);
    }

}
