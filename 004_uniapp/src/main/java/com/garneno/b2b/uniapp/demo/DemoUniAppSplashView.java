/*
 * Custom splash view that inflates app_splash_view with no parent, so the layout root's own layout
 * parameters are not applied.
 */
package com.garneno.b2b.uniapp.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garneno.b2b.uniapp.BaseUniAppSplashView;
import com.garneno.b2b.uniapp.R;

/**
 * 这里我们自定义我们的启动页的样式
 */
public class DemoUniAppSplashView extends BaseUniAppSplashView {


    @Override
    public View createSplashView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.app_splash_view, null);
    }

}
