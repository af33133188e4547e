package com.garneno.b2b.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Named explicitly by DownloadService.sendBroadcast, so every progress update is delivered here.
 * Each one is handed on under Constant.bcAction, the FileInfo under Constant.bcKey.
 */
public class DownloadProcessReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent forward = new Intent(Constant.bcAction);
        forward.putExtra(Constant.bcKey, intent.getSerializableExtra(Constant.bcKey));
        context.sendBroadcast(forward);
    }
}
