/*
 * Shows a short toast on the main looper, so pool threads can call it, and only while DUtils'
 * toast switch is on.
 */
package com.garneno.b2b.down.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(String str) {
        if (DUtils.getInstance().isLogToastSwitch()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> Toast.makeText(DUtils.getInstance().getContext(), str, Toast.LENGTH_SHORT).show());
        }
    }

}
