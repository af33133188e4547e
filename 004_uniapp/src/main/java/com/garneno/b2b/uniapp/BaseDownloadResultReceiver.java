package com.garneno.b2b.uniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garneno.b2b.down.db.FileInfo;

/**
 * An {@link BroadcastReceiver} subclass, Base class of handling download result
 * * <p>
 * implement {@link #dealYoursLogic(Context, Intent)}
 */
public abstract class BaseDownloadResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        doReleaseResourcePackage(intent);
        dealYoursLogic(context, intent);
    }

    /**
     * deal your yours logic
     *
     * @param context
     * @param intent
     */
    protected abstract void dealYoursLogic(Context context, Intent intent);


    private void doReleaseResourcePackage(Intent intent) {
        FileInfo info = (FileInfo) intent.getSerializableExtra("info");
        if (info != null && info.getStatus() == FileInfo.FINSH) {
            DownloadStrategyUtils.doReleaseResourcePackage(info.getId(), new UniappApiUtils.ResourceReleaseListener() {
                @Override
                public void doNext(boolean success) {

                }
            });
        }
    }

}
