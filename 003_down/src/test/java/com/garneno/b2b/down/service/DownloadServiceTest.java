/*
 * Drives DownloadHelper and DownloadService together through the shared DBManager rows. Submitting
 * a task records a row in WAIT, and a service started by the base class downloads the rows it
 * finds. Each test reads progress back only from the row's status (WAIT, EXCUTE, PAUSE, FINSH) and
 * from the saved bytes. Robolectric keeps the service's broadcasts for the whole test, and they
 * are counted per task id. Stop and resume work on the same rows, so the order of submit, stop and
 * service start in each test matters.
 */
package com.garneno.b2b.down.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garneno.b2b.down.DownloadTestBase;
import com.garneno.b2b.down.TaskBean;
import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.utils.DUtils;
import com.garneno.b2b.down.utils.DownloadHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The queue of DownloadService, its stop commands and the resubmission of paused tasks. */
public class DownloadServiceTest extends DownloadTestBase {

    /**
     * Does nothing on receipt; it only gives DUtils a class to address broadcasts to, and
     * broadcastsOf filters on that class.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private int status(String id) {
        return DBManager.getInstance().getFileById(id).getStatus();
    }

    /**
     * True only when every id's row has the given status; with no ids it is true.
     */
    private boolean allAt(int status, String... ids) {
        for (String id : ids) {
            if (status(id) != status) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts every broadcast sent to Receiver since the app started whose "info" extra is the
     * FileInfo of the given id, so a later count must be compared with an earlier one.
     */
    private long broadcastsOf(String id) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent().getClassName().equals(Receiver.class.getName()))
                .filter(i -> ((FileInfo) i.getSerializableExtra("info")).getId().equals(id))
                .count();
    }

    @Test
    public void submittedTasksRunAtMostThreeAtOnce() throws Exception {
        DUtils.getInstance().setReceiverClazz(Receiver.class);
        List<TaskBean> list = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        // Sizes 262144 to 262147 bytes differ by one, so a file saved under the wrong task fails
        // the byte comparison below.
        for (int i = 0; i < 4; i++) {
            data.add(serve("f" + i, 256 * 1024 + i));
            list.add(task("q" + i, url("f" + i), null));
        }
        DownloadHelper.getInstance().submitTask(list);
        // Submitting only records the rows; nothing downloads until the service runs.
        assertTrue(allAt(FileInfo.WAIT, "q0", "q1", "q2", "q3"));

        DownloadService service = runStartedService();
        await(() -> allAt(FileInfo.FINSH, "q0", "q1", "q2", "q3"));

        // Four tasks but a largest pool size of 3: the fourth task waited for a thread instead of
        // getting a fourth one.
        assertEquals(3, ((ThreadPoolExecutor) service.pool).getLargestPoolSize());
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(data.get(i), Files.readAllBytes(new File(list.get(i).getSavePath()).toPath()));
            assertTrue(broadcastsOf("q" + i) >= 2);
        }

        // A finished task is not downloaded again.
        new RandomAccessFile(list.get(0).getSavePath(), "rw").setLength(10);
        // Counted after the file was cut to 10 bytes; a second download would both regrow the file
        // and add broadcasts.
        long before = broadcastsOf("q0");
        DownloadHelper.getInstance().submitTask(list.get(0));
        runStartedService();
        await(() -> true);
        assertEquals(10, new File(list.get(0).getSavePath()).length());
        assertEquals(before, broadcastsOf("q0"));
    }

    @Test
    public void stoppedTasksArePausedAndResumeToTheEnd() throws Exception {
        List<byte[]> data = Arrays.asList(serve("a", 1024 * 1024), serve("b", 1024 * 1024 + 1), serve("c", 1024 * 1024 + 2));
        TaskBean a = task("a", url("a"), null);
        TaskBean b = task("b", url("b"), null);
        TaskBean c = task("c", url("c"), null);

        DownloadHelper.getInstance().submitTask(a);
        DownloadHelper.getInstance().submitTask(b);
        // Both tasks are stopped before the service ever runs, and the test expects them to end in
        // PAUSE rather than download.
        DownloadHelper.getInstance().stopAllTask();
        runStartedService();
        await(() -> allAt(FileInfo.PAUSE, "a", "b"));

        DownloadHelper.getInstance().submitTask(c);
        // A start command of type 2 naming c, sent while c is downloading, is expected to pause c
        // alone.
        app.startService(new Intent(app, DownloadService.class).putExtra("type", 2).putExtra("id", "c"));
        runStartedService();
        await(() -> allAt(FileInfo.PAUSE, "c"));
        // Shorter than its 1048578 bytes, so c was stopped partway and left a partial file to
        // resume.
        assertTrue(new File(c.getSavePath()).length() < data.get(2).length);

        DownloadHelper.getInstance().startAllPauseTask();
        runStartedService();
        await(() -> allAt(FileInfo.FINSH, "a", "b", "c"));
        // Whole-file equality shows that the resumed files end up complete and exact.
        assertArrayEquals(data.get(0), Files.readAllBytes(new File(a.getSavePath()).toPath()));
        assertArrayEquals(data.get(2), Files.readAllBytes(new File(c.getSavePath()).toPath()));
    }

    @Test
    public void aReplyOtherThan206IsAFailure() throws Exception {
        // The whole file is on disk, so the range asked for can't be satisfied (416).
        TaskBean done = task("done", url("done"), null);
        // With all 1000 bytes already saved, the request for the rest starts past the end; that
        // non-206 reply leaves the task in PAUSE, not FINSH.
        Files.write(new File(done.getSavePath()).toPath(), serve("done", 1000));
        DownloadHelper.getInstance().submitTask(done);
        runStartedService();
        await(() -> allAt(FileInfo.PAUSE, "done"));
    }

    @Test
    public void aNewServiceMarksRunningRowsPaused() {
        FileInfo info = new FileInfo();
        info.setId("left");
        // A row left in EXCUTE, as a service stopped mid-download would leave it.
        info.setStatus(FileInfo.EXCUTE);
        DBManager.getInstance().insert(info);

        // Only onCreate runs and no start command is sent, so the reset happens at creation.
        Robolectric.buildService(DownloadService.class).create();

        assertEquals(FileInfo.PAUSE, status("left"));
    }
}
