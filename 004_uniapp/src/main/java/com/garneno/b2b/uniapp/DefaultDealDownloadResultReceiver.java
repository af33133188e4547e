/*
 * Relies on the base class to release finished packages and adds no handling of its own.
 */
package com.garneno.b2b.uniapp;

import android.content.Context;
import android.content.Intent;

public class DefaultDealDownloadResultReceiver extends BaseDownloadResultReceiver {

    @Override
    protected void dealYoursLogic(Context context, Intent intent) {
        // Do nothing
    }
}
