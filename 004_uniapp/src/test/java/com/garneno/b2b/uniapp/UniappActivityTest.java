package com.garneno.b2b.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garneno.b2b.down.db.DBManager;
import com.garneno.b2b.uniapp.demo.DemUniappMainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Opening a mini-app, with and without an update, and the errors the screens show. */
public class UniappActivityTest extends UniappTestBase {

    /**
     * Waits for the toast shown after unpacking with an update, for the screen to finish and for
     * the installed code to reach code. It then checks that the download row and the cached
     * appId-code.wgt are gone.
     */
    private void assertUpdatedTo(Activity activity, String appId, int code) throws Exception {
        await(() -> ShadowToast.showedToast("解压状态：true,有无更新：true") && activity.isFinishing()
                && UniappApiUtils.getVersion(appId) == code);
        assertTrue(UniappApiUtils.isAppExist(appId));
        String busiId = DownloadStrategyUtils.getBusiId(appId, code);
        assertNull(DBManager.getInstance().getFileById(busiId));
        assertFalse(new File(app.getExternalCacheDir(), appId + "-" + code + ".wgt").exists());
    }

    @Test
    public void anUpdateIsDownloadedUnpackedAndStarted() throws Exception {
        // 300 KiB at 200 KiB a second takes about 1.5 s, long enough for the loading toasts
        // checked below to appear.
        wgt("demo", 2, 300 * 1024);
        server.setBytesPerSecond(200 * 1024);
        // The params string becomes the arguments {"page":1} and pages/index becomes the
        // redirectPath, as the runtime log below shows.
        DemUniappMainActivity.launch(host(), "demo", "{\"page\":1}", "pages/index");
        Activity activity = open(DemUniappMainActivity.class);

        assertUpdatedTo(activity, "demo", 2);
        assertTrue(ShadowToast.showedToast("开始加载"));
        assertTrue(ShadowToast.showedToast("加载中"));
        assertTrue(runtimeLog(), runtimeLog().contains("startApp demo version {\"name\":\"1.0.2\",\"code\":\"2\"} "
                + "redirectPath=pages/index arguments={\"page\":1} splash=null"));

        server.setBytesPerSecond(0);
        wgt("demo", 3, 1000);
        // Goes through the same update path via MainActivity, this time to version 3.
        MainActivity.launch(host(), "demo", null, null);
        assertUpdatedTo(open(MainActivity.class), "demo", 3);
    }

    @Test
    public void theInstalledAppStartsWhenThereIsNoUpdate() throws Exception {
        // Installed and served at 2, so there is no update; the empty redirectPath reaches the
        // runtime as null.
        install("demo", 2);
        wgt("demo", 2, 10);
        DemUniappMainActivity.launch(host(), "demo", null, "");
        open(DemUniappMainActivity.class);

        await(() -> ShadowToast.showedToast("解压状态：true,有无更新：false"));
        assertTrue(runtimeLog(), runtimeLog().contains("startApp demo version {\"name\":\"1.0.2\",\"code\":\"2\"} "
                + "redirectPath=null arguments=null"));
    }

    @Test
    public void errorsAreShown() throws Exception {
        DemUniappMainActivity.launch(host(), "ghost", null, null);
        open(DemUniappMainActivity.class);
        await(() -> ShadowToast.showedToast("启动app异常：app not exist"));

        install("demo", 2);
        DemUniappMainActivity.launch(host(), "demo", "not json", null);
        open(DemUniappMainActivity.class);
        // The expected text uses JSONException's own message, which depends on the org.json in
        // use.
        String notJson = null;
        try {
            new JSONObject("not json");
        } catch (JSONException e) {
            notJson = "启动app异常：" + e.getMessage();
        }
        String shown = notJson;
        await(() -> ShadowToast.showedToast(shown));

        // With the server stopped, the update check fails and a toast starting with 加载失败 is shown.
        server.stop();
        DemUniappMainActivity.launch(host(), "demo", null, null);
        open(DemUniappMainActivity.class);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("加载失败："));
    }
}
