/*
 * Drives the download demo's MainActivity under Robolectric. The tests lay out the screen, click
 * the single and batch download buttons, and answer the storage permission prompt by hand. They
 * then wait on the main looper until the texts change. Before each test the DBManager singleton is
 * cleared, so records from one test can't reach the next. The download test calls DownloadHelper
 * directly against a local UpdateServer throttled to 200 KB/s. The batch test feeds the service
 * intents the screen started back into one DownloadService itself.
 */
package com.garneno.b2b.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.service.DownloadService;
import com.garneno.b2b.down.utils.DownloadHelper;
import com.garneno.b2b.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The demo's screen, its single download and its batch, with 002_down's own classes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets its own temporary directory for part files and served content, removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void openScreen() throws Exception {
        // DBManager keeps a static instance across tests in the same process; nulling it through
        // reflection makes the next getInstance call start from no instance.
        Field db = DBManager.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // setup() takes the activity through create, start and resume, so the layout and click
        // listeners exist before any test touches them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeScreen() {
        activity.finish();
    }

    /**
     * Returns the view's text as a String so the tests can use startsWith, split and contains on
     * it.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button, then grants the permission it asked for, as the user and the OS would. */
    private void clickAndGrant(int index, int requestCode) {
        // The buttons are found by position among text's siblings: index 2 is 单个下载 and 3 is 批量下载,
        // as screenShowsTwoTextsAndTwoButtons checks.
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.text).getParent();
        assertTrue(((Button) root.getChildAt(index)).performClick());
        // The click must have asked for the permission with the button's request code, 101 for the
        // single download and 102 for the batch; the shadow records the request instead of showing
        // a dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // The grant is recorded in the shadow first so later permission checks pass, and then the
        // result is delivered by hand, since nothing else calls onRequestPermissionsResult here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Polls done for up to 20 s of real time. Each round advances the main looper's clock by 300
     * ms so posted and delayed UI updates run, then sleeps 10 ms so background download threads
     * can progress. It fails with "timed out" if done is still false at the end.
     */
    private static void await(BooleanSupplier done) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void screenShowsTwoTextsAndTwoButtons() {
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.text).getParent();
        assertEquals(activity.findViewById(R.id.text2), root.getChildAt(1));
        // Four children in order: text, text2, then the two buttons.
        assertEquals(4, root.getChildCount());
        assertEquals("单个下载", ((Button) root.getChildAt(2)).getText().toString());
        assertEquals("批量下载", ((Button) root.getChildAt(3)).getText().toString());
    }

    @Test
    public void doDownShowsTheErrorOfAnUnreachableFile() throws Exception {
        // A cancelled request delivers no result.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        // No record, a fresh record (status 0), then the paused one the failure left, whose file is
        // first copied to the save path.
        File part = folder.newFile();
        // Ten bytes give a file whose copy can later be recognised by its length alone.
        Files.write(part.toPath(), new byte[10]);
        FileInfo fresh = new FileInfo();
        fresh.setId("1000");
        fresh.setLocalPath(part.getPath());
        // Each round clears text first, so the await can't be satisfied by the previous round's
        // error message.
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                DBManager.getInstance().insert(fresh);
            }
            ((TextView) activity.findViewById(R.id.text)).setText("");
            clickAndGrant(2, 101);
            await(() -> text(R.id.text).startsWith("下载异常:"));
            // The expected text is the file_size string formatted with -1, the length reported for
            // a file that can't be reached, as getNetFileTotalLen also returns in
            // LookupsAndRecordsTest.
            assertEquals("下载异常:" + activity.getString(R.string.file_size, -1), text(R.id.text));
        }
        // A length of 10 at the cache directory's __uni__APP_ID.wgt shows the part file was copied
        // to the save path during the rounds.
        assertEquals(10, new File(activity.getCacheDir(), "__uni__APP_ID.wgt").length());
    }

    @Test
    public void downFileShowsStartProgressAndFinishThenFinishedWithoutDownloading() throws Exception {
        File served = folder.newFolder();
        byte[] data = new byte[300 * 1024];
        // Seeding Random with 1 gives the same 300 KB content on every run.
        new Random(1).nextBytes(data);
        Files.write(new File(served, "app.apk").toPath(), data);
        // Lowercase hex MD5 of the served content; FileUtils produces uppercase, so the comparison
        // has to ignore case.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02x", b));
        }
        UpdateServer server = new UpdateServer(served, 0);
        // At 200 KB per second the 300 KB file takes about 1.5 s, long enough for at least one
        // progress callback.
        server.setBytesPerSecond(200 * 1024);
        server.start();
        String savePath = activity.getCacheDir() + "__uni__APP_ID.wgt";
        String url = "http://127.0.0.1:" + server.getPort() + "/download/app.apk";
        List<String> shown = new ArrayList<>();
        DownloadHelper.DownLoadListener listener = new DownloadHelper.DownLoadListener() {
            @Override
            public void onStart() {
                shown.add("开始下载");
            }

            @Override
            public void progress(float v) {
                shown.add("下载进度");
            }

            @Override
            public void onFinish(String s) {
                shown.add("下载完成");
            }

            @Override
            public void onComplete() {
            }
        };
        try {
            DownloadHelper.getInstance().downFile("1000", url, savePath, md5.toString(), listener);
            await(() -> shown.contains("下载完成"));
            assertEquals("开始下载", shown.get(0));
            assertTrue(shown.toString(), shown.contains("下载进度"));
            // A byte-for-byte match shows the throttled stream was written whole and in order.
            assertArrayEquals(data, Files.readAllBytes(new File(savePath).toPath()));
        } finally {
            // Stopping the server in finally also means the second download below can't reach the
            // network.
            server.stop();
        }

        shown.clear();
        // Same id and save path with the server already down: only start and then finish may
        // appear, so the finished file has to be accepted without fetching anything.
        DownloadHelper.getInstance().downFile("1000", url, savePath, md5.toString(), listener);
        await(() -> shown.contains("下载完成"));
        assertEquals("[开始下载, 下载完成]", shown.toString());
    }

    @Test
    public void submitShowsEveryTaskTheServiceReports() throws Exception {
        // A paused record for 1000 with 1000 bytes done must come through the batch with its
        // status still PAUSE and its finished length unchanged.
        FileInfo paused = new FileInfo();
        paused.setId("1000");
        paused.setStatus(FileInfo.PAUSE);
        paused.setFinishLength(1000);
        DBManager.getInstance().insert(paused);
        clickAndGrant(3, 102);
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // The batch click starts one service intent per task; the shadow queues them instead of
        // running the service, so they are drained here.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
        }
        // Five tasks, ids 1000 to 1004.
        assertEquals(5, started.size());
        // One service instance is built from the first intent and then given every intent as its
        // own start command, with start ids 1 to 5, as the OS reuses a running service.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started.get(0)).create();
        for (int i = 0; i < started.size(); i++) {
            FileInfo info = DBManager.getInstance().getFileById("100" + i);
            // Before each task runs, 1000 keeps PAUSE from the inserted record and the new ones
            // are WAIT, and every local path lies directly in the cache directory.
            assertEquals(i == 0 ? FileInfo.PAUSE : FileInfo.WAIT, info.getStatus());
            assertEquals(activity.getCacheDir(), new File(info.getLocalPath()).getParentFile());
            service.withIntent(started.get(i)).startCommand(0, i + 1);
        }

        // text2 lists the ids, each followed by 、. For "1000、1001、1002、1003、1004、" split gives
        // five parts, because split drops the trailing empty string, so five parts means every
        // task has reported.
        await(() -> text(R.id.text2).split("、").length == 5);
        for (int i = 0; i < 5; i++) {
            // Checking "100i、" for each i matches an id only as a whole entry.
            assertTrue(text(R.id.text2), text(R.id.text2).contains("100" + i + "、"));
        }
        assertEquals(1000, DBManager.getInstance().getFileById("1000").getFinishLength());
    }
}
