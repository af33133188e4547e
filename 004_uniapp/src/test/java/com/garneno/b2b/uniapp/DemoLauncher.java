package com.garneno.b2b.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import com.garneno.b2b.down.service.DownloadService;
import com.garneno.b2b.uniapp.demo.DemUniappMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Starts the uni-app demo in Robolectric, its host here (README): DemoApp starts, the update
 * address is pointed at the update server stand-in through UniappSDKInit.Builder, and
 * DemUniappMainActivity.launch opens the mini-app -DappId= (-Dparams=, -DredirectPath=); the
 * storage permission is granted as the user would, services run as the OS would, and the toasts
 * and what the runtime stand-in logged are printed. Not part of the test suite: run it with
 * -Dtest=DemoLauncher (-Dserver=http://127.0.0.1:8090/download/ and -Dseconds=15 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server", "http://127.0.0.1:8090/download/");
        new UniappSDKInit.Builder().setOneAppUpdateAddress(server + "app.json").setAllAppInfoAddress(server + "apps.json");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DemUniappMainActivity.launch(host, System.getProperty("appId"), System.getProperty("params"), System.getProperty("redirectPath"));
        Activity screen = Robolectric.buildActivity(DemUniappMainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("[004_uniapp] opened " + screen.getClass().getSimpleName() + " for " + System.getProperty("appId"));
        // The user allows it, and the OS hands the answer back to the screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));

        ServiceController<DownloadService> service = null;
        int startId = 0;
        int toasts = 0;
        int logs = 0;
        long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("seconds", 15)).toNanos();
        while (System.nanoTime() < end) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("[004_uniapp] toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("DCUniMPSDK");
            for (; logs < log.size(); logs++) {
                System.out.println("[004_uniapp] runtime: " + log.get(logs).msg);
            }
            if (screen.isFinishing()) {
                System.out.println("[004_uniapp] the screen finished");
                break;
            }
            Thread.sleep(50);
        }
    }
}
