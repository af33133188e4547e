package com.garneno.b2b.down;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.service.DownloadService;
import com.garneno.b2b.down.utils.DUtils;
import com.garneno.b2b.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The library as an app joins it: DUtils set up with the application, files served by the update
 * server stand-in on 127.0.0.1, DownloadService run as the OS would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected UpdateServer server;
    protected File served;

    @Before
    public void startServer() throws Exception {
        // The singletons outlive a test; each test gets a database of its own.
        setStatic(DBManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        DUtils.getInstance().init(app);
        served = folder.newFolder("served");
        server = new UpdateServer(served, 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/download/" + name;
    }

    /** Serves a file of random bytes under name and returns its content. */
    protected byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    protected static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    protected TaskBean task(String id, String url, String md5) throws Exception {
        TaskBean bean = new TaskBean();
        bean.setBusiId(id);
        bean.setDownUrl(url);
        bean.setSavePath(new File(folder.getRoot(), id + ".bin").getPath());
        bean.setMd5(md5);
        return bean;
    }

    /** Runs the main looper, letting its clock run too, until done holds (20 s at most). */
    protected static void await(BooleanSupplier done) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts DownloadService with every intent started since the last call, as the OS would. */
    protected DownloadService runStartedService() {
        ServiceController<DownloadService> controller = null;
        Intent intent;
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(DownloadService.class, intent).create();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return controller == null ? null : controller.get();
    }
}
