/*
 * Checks that loadAllUniAppInfos starts DownloadService once, queuing only the app that is missing
 * or older and that the served strategy file allows. It then checks that running that start
 * command unpacks the package and afterwards removes its row and its downloaded file.
 */
package com.garneno.b2b.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Preloading every app by its strategy, and unpacking what the queue finished. */
public class PreloadTest extends UniappTestBase {

    @Test
    public void onlyMissingOrOlderAppsAllowedByTheirStrategyAreQueuedThenUnpacked() throws Exception {
        // Three served packages at version 1: a is missing, c is installed at the same version,
        // and the strategy file gives b the value 1, under which b is expected not to be queued.
        wgt("a", 1, 1000);
        wgt("b", 1, 1000);
        wgt("c", 1, 1000);
        install("c", 1);
        Files.write(new File(served, "download-strategy.properties").toPath(), "b=1\n".getBytes());

        UniappSDKInit.getInstance().loadAllUniAppInfos();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // Leaves time for a second, unexpected service start to show up before the next check
        // asserts there is none.
        Thread.sleep(1000);
        Intent intent = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        String busiId = DownloadStrategyUtils.getBusiId("a", 1);
        // The queued FileInfo travels in the intent's "data" extra, with busiId as its id.
        FileInfo queued = (FileInfo) intent.getSerializableExtra("data");
        assertEquals(busiId, queued.getId());

        // Robolectric runs no started service by itself, so the captured intent is run here.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        await(() -> UniappApiUtils.isAppExist("a"));
        assertEquals(1, UniappApiUtils.getVersion("a"));
        assertFalse(UniappApiUtils.isAppExist("b"));
        await(() -> DBManager.getInstance().getFileById(busiId) == null);
        assertFalse(new File(queued.getLocalPath()).exists());
    }
}
