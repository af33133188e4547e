/*
 * Process-wide settings for the download module, held in a lazily created singleton: the
 * application context, a toast switch and the receiver class that DownloadService broadcasts to.
 * init must run before getContext, which throws otherwise.
 */
package com.garneno.b2b.down.utils;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.annotation.NonNull;

public class DUtils {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile DUtils instance;
    private Context context;
    /**
     * Off by default, so ToastUtils shows nothing until it is set to true.
     */
    private boolean logToastSwitch = false;

    //广播接收器
    private Class<? extends BroadcastReceiver> receiverClazz;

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
        //context 这个地方一定要存放application Context 别因为存放了activity导致内存泄漏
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
    public void setReceiverClazz(Class<? extends BroadcastReceiver> receiverClazz) {
        this.receiverClazz = receiverClazz;
    }
    public Class<? extends BroadcastReceiver> getReceiverClazz(){
        return receiverClazz;
    }
}
