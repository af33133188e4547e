package com.garneno.b2b.down;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.b2b.down.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Starts the download demo app in Robolectric, its host here (README): opens MainActivity, presses
 * 单个下载 and then 批量下载, grants the storage permission as the user would, runs the services the
 * app starts as the OS would, and prints what the screen shows. Not part of the test suite: run it
 * with -Dtest=DemoLauncher (-Dseconds=N for each button, 10 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLauncher {

    private ServiceController<DownloadService> service;
    private int startId;
    private String shown = "";

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.text).getParent();
        for (int[] button : new int[][]{{2, 101}, {3, 102}}) {
            System.out.println("[002_down] press " + root.getChildAt(button[0]).getClass().getSimpleName() + " \""
                    + ((TextView) root.getChildAt(button[0])).getText() + "\"");
            root.getChildAt(button[0]).performClick();
            // The user allows it, and the OS hands the answer back to the screen.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
            long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("seconds", 10)).toNanos();
            while (System.nanoTime() < end) {
                Intent intent;
                while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                    if (service == null) {
                        service = Robolectric.buildService(DownloadService.class, intent).create();
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                String now = "text=" + ((TextView) activity.findViewById(R.id.text)).getText()
                        + " | text2=" + ((TextView) activity.findViewById(R.id.text2)).getText();
                if (!now.equals(shown)) {
                    System.out.println("[002_down] " + (shown = now));
                }
                Thread.sleep(50);
            }
        }
    }
}
