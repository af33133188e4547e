/*
 * Shared setup for the uni-app tests. Before each test it resets the DBManager singleton, starts
 * an UpdateServer on a free port over a temporary served folder, and points the SDK's update
 * addresses at it. Tests write packages into that folder with wgt, install versions through the
 * real unpack path and open screens from the last launch intent. They wait with await, which
 * advances the main looper so toasts and callbacks run while background downloads proceed.
 */
package com.garneno.b2b.uniapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The demo app as Robolectric starts it (DemoApp runs UniappSDKInit), with the update server
 * stand-in on 127.0.0.1 serving the packages the tests make.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UniappTestBase {

    /**
     * Deleted after each test, together with the served packages.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected UpdateServer server;
    protected File served;

    @Before
    public void startServer() throws Exception {
        // Clearing the static instance makes the next getInstance build a new DBManager for this
        // test instead of reusing one from an earlier test.
        Field db = DBManager.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        app = RuntimeEnvironment.getApplication();
        served = folder.newFolder("served");
        // Port 0 lets the server choose a free port, which address reads back with getPort.
        server = new UpdateServer(served, 0);
        server.start();
        // The Builder is neither built nor passed to init; the tests expect setting the two
        // addresses alone to aim the SDK at this server.
        new UniappSDKInit.Builder()
                .setOneAppUpdateAddress(address("app.json"))
                .setAllAppInfoAddress(address("apps.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String address(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/download/" + name;
    }

    /** Writes appId-code.wgt to the served folder: manifest.json and a body of the given size. */
    protected File wgt(String appId, int code, int size) throws Exception {
        File file = new File(served, appId + "-" + code + ".wgt");
        byte[] body = new byte[size];
        // Seeded with code, so the same version always gets the same body and different versions
        // get different bodies.
        new Random(code).nextBytes(body);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"id\":\"" + appId + "\",\"version\":{\"name\":\"1.0." + code + "\",\"code\":\"" + code + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("www/app.js"));
            zip.write(body);
        }
        return file;
    }

    /** Unpacks a package into the runtime, as an earlier update would have. */
    protected void install(String appId, int code) throws Exception {
        File file = wgt(appId, code, 10);
        UniappApiUtils.releaseResourcePackage(appId, file.getPath(), flag -> assertTrue(flag));
        // The package was written into the served folder, so deleting it stops the server from
        // offering this version.
        file.delete();
    }

    /** Opens the screen the launch intent names and grants the storage permission it asks for. */
    protected Activity open(Class<? extends BaseUniAppActivity> screen) {
        // Takes the last started activity's intent, so a launch call must come just before.
        Activity activity = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestCode == 100);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow app first, so later permission checks pass, and is
        // then delivered for request code 100 as the OS would.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    protected Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What the runtime stand-in logged. */
    protected static String runtimeLog() {
        return ShadowLog.getLogsForTag("DCUniMPSDK").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    protected static void await(BooleanSupplier done) throws Exception {
        // Polls for up to 20 s. Each round advances the main looper by 600 ms so posted toasts and
        // callbacks run, then sleeps 10 ms so background threads progress; a condition that is
        // already true returns at once.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
