/*
 * Holds the application Context and a log-toast flag in one lazily created process-wide instance.
 * init must run before getContext, or getContext throws.
 */
package com.garneno.b2b.down.utils;

import android.content.Context;

import androidx.annotation.NonNull;

public class DUtils {
    private Context context;
    private boolean logToastSwitch = false;

    /**
     * Marking the field volatile lets the double-checked getInstance see a fully built instance
     * without locking on every call.
     */
    private volatile static DUtils instance;

    private DUtils() {
    }


    public static DUtils getInstance() {
        if (instance == null) {
            synchronized (DUtils.class) {
                if (instance == null) {
                    instance = new DUtils();
                }
            }
        }
        return instance;
    }


    public void init(@NonNull Context context) {
        // Only the application context is kept, so an Activity passed here is not retained.
        this.context = context.getApplicationContext();
    }


    public Context getContext() {
        if (context == null) {
            throw new RuntimeException("need invoke init method first!");
        }
        return context;
    }

    public boolean isLogToastSwitch() {
        return logToastSwitch;
    }

    public void setLogToastSwitch(boolean logToastSwitch) {
        this.logToastSwitch = logToastSwitch;
    }
}
