package com.garneno.b2b.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Named explicitly by DownloadService.sendBroadcast, so every progress update is delivered here.
 */
public class DownloadProcessReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
