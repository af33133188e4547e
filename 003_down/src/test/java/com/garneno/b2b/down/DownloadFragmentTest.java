/*
 * Runs DownloadHelper.downFile(activity, bean, listener) end to end. Each test serves random bytes
 * from the local update server and starts a download from a Robolectric FragmentActivity. It then
 * waits on the main looper until the listener's onComplete sets complete. Recorder turns callbacks
 * into an ordered list of event names, and each test checks that list, the bytes on disk and the
 * record's status in DBManager. The last test reaches into DownloadFragment's handlerThread to see
 * that destroying the activity ends the download.
 */
package com.garneno.b2b.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.fragment.DownloadFragment;
import com.garneno.b2b.down.utils.DownloadHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DownloadHelper.downFile(activity, bean, listener) through DownloadFragment. */
public class DownloadFragmentTest extends DownloadTestBase {

    /**
     * Records callbacks in arrival order; onFinish and onError also pass on to the base listener
     * so whatever it does still runs.
     */
    static class Recorder extends DownloadHelper.DownLoadListener {
        final List<String> events = new ArrayList<>();
        Throwable error;
        /**
         * volatile so a write from any thread is seen by the polling loop in await.
         */
        volatile boolean complete;

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void progress(float progress) {
            events.add("progress");
        }

        @Override
        public void onFinish(String busiId) {
            events.add("finish:" + busiId);
            super.onFinish(busiId);
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            events.add("error");
            super.onError(e);
        }

        @Override
        public void onComplete() {
            // Completion adds no event, so the lists compared below end at finish or error.
            complete = true;
        }
    }

    private Recorder download(TaskBean bean) throws Exception {
        // A fresh activity per download; downFile adds its fragment to the given activity, where
        // the last test finds it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Recorder recorder = new Recorder();
        DownloadHelper.getInstance().downFile(activity, bean, recorder);
        await(() -> recorder.complete);
        return recorder;
    }

    /**
     * getFileById returns null for an unknown id, so this throws if no record was written.
     */
    private int status(String id) {
        return DBManager.getInstance().getFileById(id).getStatus();
    }

    @Test
    public void downFileReportsStartProgressAndFinish() throws Exception {
        byte[] data = serve("app.bin", 300 * 1024);
        // At 200 KB per second the 300 KB file takes about 1.5 s, so at least one progress event
        // fires.
        server.setBytesPerSecond(200 * 1024);
        TaskBean bean = task("t1", url("app.bin"), null);

        Recorder recorder = download(bean);

        assertEquals("start", recorder.events.get(0));
        assertTrue(recorder.events.toString(), recorder.events.contains("progress"));
        assertEquals("finish:t1", recorder.events.get(recorder.events.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(new File(bean.getSavePath()).toPath()));
        assertEquals(FileInfo.FINSH, status("t1"));
    }

    @Test
    public void md5IsCheckedIgnoringCase() throws Exception {
        byte[] data = serve("app.bin", 64 * 1024);
        // An uppercase MD5 must still match; a 64 KB file finishes quickly enough that the
        // expected list has no progress event.
        TaskBean right = task("right", url("app.bin"), md5(data).toUpperCase());
        assertEquals("[start, finish:right]", download(right).events.toString());
        assertEquals(FileInfo.FINSH, status("right"));

        // The MD5 of one zero byte can't match the served file, so the download must fail with
        // file_breakdown, remove the saved file and leave the record paused.
        TaskBean wrong = task("wrong", url("app.bin"), md5(new byte[1]));
        Recorder recorder = download(wrong);
        assertEquals("[start, error]", recorder.events.toString());
        assertEquals(app.getString(R.string.file_breakdown), recorder.error.getMessage());
        assertFalse(new File(wrong.getSavePath()).exists());
        assertEquals(FileInfo.PAUSE, status("wrong"));
    }

    @Test
    public void unreachableUrlEndsInError() throws Exception {
        // The server has no missing.bin, so the download must end in an error, with the record
        // left PAUSE rather than FINSH.
        Recorder recorder = download(task("gone", url("missing.bin"), null));
        assertEquals("[start, error]", recorder.events.toString());
        assertEquals(FileInfo.PAUSE, status("gone"));
    }

    @Test
    public void partOnDiskIsResumed() throws Exception {
        byte[] data = serve("app.bin", 256 * 1024);
        TaskBean bean = task("part", url("app.bin"), md5(data));
        // The first 100000 bytes are on disk before the download starts, and the result must still
        // equal the served file exactly and pass its MD5.
        Files.write(new File(bean.getSavePath()).toPath(), Arrays.copyOf(data, 100000));

        assertEquals("finish:part", download(bean).events.get(1));
        assertArrayEquals(data, Files.readAllBytes(new File(bean.getSavePath()).toPath()));
    }

    @Test
    public void partOnDiskOfAnotherAddressOrUnderAWholeReplyIsNotResumed() throws Exception {
        byte[] data = serve("new.bin", 64 * 1024);
        TaskBean moved = task("moved", url("new.bin"), md5(data));
        FileInfo old = new FileInfo();
        old.setId("moved");
        old.setDownUrl(url("old.bin"));
        DBManager.getInstance().insert(old);
        // The stored record points at old.bin. If these 1000 zero bytes were kept in front of
        // new.bin, the MD5 check would fail, so finish shows they were dropped.
        Files.write(new File(moved.getSavePath()).toPath(), new byte[1000]);
        assertEquals("finish:moved", download(moved).events.get(1));

        // A server that ignores Range answers 200 with the whole file.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", exchange -> {
            // Always 200 with the full length, whatever Range header arrives; appending this to
            // the 1000-byte prefix would make the file too long and break the MD5.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        whole.start();
        try {
            TaskBean bean = task("whole", "http://127.0.0.1:" + whole.getAddress().getPort() + "/new.bin", md5(data));
            // Here the prefix is real content, but the whole reply must still replace it rather
            // than follow it.
            Files.write(new File(bean.getSavePath()).toPath(), Arrays.copyOf(data, 1000));
            assertEquals("finish:whole", download(bean).events.get(1));
        } finally {
            whole.stop(0);
        }
    }

    @Test
    public void destroyingTheScreenStopsTheDownload() throws Exception {
        byte[] data = serve("app.bin", 300 * 1024);
        // At 100 KB per second the 300 KB file needs about 3 s, leaving time to destroy the screen
        // mid-transfer.
        server.setBytesPerSecond(100 * 1024);
        TaskBean bean = task("cut", url("app.bin"), null);
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        Recorder recorder = new Recorder();
        DownloadHelper.getInstance().downFile(screen.get(), bean, recorder);
        // Bytes on disk show the download is under way before the screen is destroyed.
        await(() -> new File(bean.getSavePath()).length() > 0);
        // handlerThread is private; reflection fetches it so the test can join it after the
        // activity is gone.
        Field field = DownloadFragment.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(screen.get().getSupportFragmentManager().getFragments().get(0));

        // destroy takes the activity and its fragment through pause, stop and destroy.
        screen.destroy();
        await(() -> status("cut") == FileInfo.PAUSE);
        thread.join(5000);
        // The download must stop: record paused, thread ended within 5 s, onComplete never called,
        // and the file shorter than the 300 KB served.
        assertFalse(thread.isAlive());
        assertFalse(recorder.complete);
        assertTrue(new File(bean.getSavePath()).length() < data.length);
    }
}
