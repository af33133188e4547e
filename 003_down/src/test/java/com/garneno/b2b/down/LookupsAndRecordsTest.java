/*
 * Checks DownloadHelper's two look-ups, DBManager's records, the database version upgrade,
 * ToastUtils' switch and DUtils' rule that init runs first. Each test starts, through
 * DownloadTestBase, with DBManager's instance cleared and DUtils initialised with the application.
 * Records come from info(), which derives the url and local path from the id.
 */
package com.garneno.b2b.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.utils.DUtils;
import com.garneno.b2b.down.utils.DownloadHelper;
import com.garneno.b2b.down.utils.ToastUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Look-ups, the t_file_info records, toasts and DUtils' init check. */
public class LookupsAndRecordsTest extends DownloadTestBase {

    /**
     * The /tmp/<id> path is what getLocaleSavePath and getAllPauseTask must later hand back.
     */
    private static FileInfo info(String id, int status) {
        FileInfo info = new FileInfo();
        info.setId(id);
        info.setDownUrl("http://127.0.0.1/" + id);
        info.setLocalPath("/tmp/" + id);
        info.setStatus(status);
        return info;
    }

    @Test
    public void localeSavePathAndNetFileLength() throws Exception {
        // An unknown id gives an empty string, not null.
        assertEquals("", DownloadHelper.getInstance().getLocaleSavePath("unknown"));
        DBManager.getInstance().insert(info("known", FileInfo.WAIT));
        assertEquals("/tmp/known", DownloadHelper.getInstance().getLocaleSavePath("known"));

        serve("f", 1234);
        // A served file reports its byte count; a missing file and a refused connection both give
        // -1.
        assertEquals(1234, DownloadHelper.getInstance().getNetFileTotalLen(url("f")));
        assertEquals(-1, DownloadHelper.getInstance().getNetFileTotalLen(url("missing")));
        int port;
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // connection below is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertEquals(-1, DownloadHelper.getInstance().getNetFileTotalLen("http://127.0.0.1:" + port + "/download/f"));
    }

    @Test
    public void recordsAreUpsertedPausedAndDeleted() {
        DBManager db = DBManager.getInstance();
        assertTrue(db.insert(info("a", FileInfo.EXCUTE)));
        FileInfo changed = info("a", FileInfo.EXCUTE);
        changed.setFinishLength(10);
        changed.setTotalLength(20);
        changed.setMd5("m");
        // Inserting an existing id updates the row: the second insert of a returns true, and its
        // new lengths and MD5 are read back.
        assertTrue(db.insert(changed));
        FileInfo read = db.getFileById("a");
        assertEquals(10, read.getFinishLength());
        assertEquals(20, read.getTotalLength());
        assertEquals("m", read.getMd5());
        // An empty id is rejected with false and can't be looked up.
        assertFalse(db.insert(info("", FileInfo.WAIT)));
        assertNull(db.getFileById(""));
        assertNull(db.getFileById("none"));

        db.insert(info("b", FileInfo.FINSH));
        db.insert(info("c", FileInfo.EXCUTE));
        // pauseTask changes only unfinished records: a goes from EXCUTE to PAUSE while b stays
        // FINSH.
        db.pauseTask("a");
        db.pauseTask("b");
        assertEquals(FileInfo.PAUSE, db.getFileById("a").getStatus());
        assertEquals(FileInfo.FINSH, db.getFileById("b").getStatus());
        // updateTaskStatus turns c, still EXCUTE, into PAUSE.
        db.updateTaskStatus();
        assertEquals(FileInfo.PAUSE, db.getFileById("c").getStatus());
        List<String> paused = new ArrayList<>();
        for (TaskBean bean : db.getAllPauseTask()) {
            paused.add(bean.getBusiId() + "@" + bean.getSavePath());
        }
        // The paused tasks come back as TaskBeans, with busiId and savePath taken from the
        // record's id and local path, in the order a then c; b, finished, is left out.
        assertEquals("[a@/tmp/a, c@/tmp/c]", paused.toString());

        assertTrue(db.delete("a"));
        assertNull(db.getFileById("a"));
    }

    @Test
    public void updateDBOnlyRaisesTheVersion() {
        DBManager.getInstance().insert(info("a", FileInfo.WAIT));
        // Raising to 3 and then asking for 2 must leave version 3, read straight from download.db,
        // and the stored row must survive the upgrade.
        DBManager.getInstance().updateDB(3);
        DBManager.getInstance().updateDB(2);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("download.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, db.getVersion());
        db.close();
        assertEquals(FileInfo.WAIT, DBManager.getInstance().getFileById("a").getStatus());
        assertTrue(DBManager.getInstance().delete("a"));
    }

    @Test
    public void toastsShowOnlyWithTheSwitchOnAndInitComesFirst() throws Exception {
        DUtils.getInstance().setLogToastSwitch(false);
        ToastUtils.showToast("off");
        // idle lets anything queued on the main looper run before the toast count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        DUtils.getInstance().setLogToastSwitch(true);
        ToastUtils.showToast("on");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on", ShadowToast.getTextOfLatestToast());
        DUtils.getInstance().setLogToastSwitch(false);

        // Once the instance is cleared, getInstance gives a DUtils without init, and getContext
        // must throw with the message "need invoke init method first!".
        setStatic(DUtils.class, "instance", null);
        try {
            DUtils.getInstance().getContext();
            // Reached only if nothing was thrown; an AssertionError isn't a RuntimeException, so
            // the catch below lets it fail the test.
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertEquals("need invoke init method first!", e.getMessage());
        }
    }
}
