package com.garneno.b2b.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garneno.b2b.uniapp.demo.DemoUniAppSplashView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/** The splash the runtime shows, and the app and network queries. */
public class SplashAndQueriesTest extends UniappTestBase {

    @Test
    public void theSplashShowsWhileTheAppRunsAndGoesWhenItCloses() throws Exception {
        install("demo", 1);
        Activity activity = host();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash container is found as the next child after these, because addContentView
        // appends it to the content view.
        int before = content.getChildCount();

        UniappApiUtils.startApp(activity, "demo", null, null, DemoUniAppSplashView.class);
        ViewGroup container = (ViewGroup) content.getChildAt(before);
        assertEquals(app.getString(R.string.splash_text), ((TextView) container.getChildAt(0)).getText().toString());

        UniappApiUtils.closeCurrentApp();
        // The splash view's onCloseSplash empties the container, and the container is then removed
        // from content.
        assertEquals(0, container.getChildCount());
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void appAndNetworkQueries() throws Exception {
        String busiId = DownloadStrategyUtils.getBusiId("demo", 7);
        assertEquals("demo", DownloadStrategyUtils.getAppId(busiId));
        // Gives -1 with nothing installed. An update is needed when the app is missing or its
        // installed code is lower, so with 2 installed, 3 needs one and 2 does not.
        assertEquals(-1, UniappApiUtils.getVersion("demo"));
        assertTrue(UniappApiUtils.isAppNeedUpdate("demo", 1));
        install("demo", 2);
        assertTrue(UniappApiUtils.isAppNeedUpdate("demo", 3));
        assertFalse(UniappApiUtils.isAppNeedUpdate("demo", 2));
        assertTrue(UniappApiUtils.getAppBasePath(app).startsWith(app.getFilesDir().getPath()));

        wgt("demo", 2, 10);
        assertTrue(DownloadStrategyUtils.get(address("app.json?appId=demo")).startsWith("{\"data\":{"));
        // An unknown name and a refused connection both give null rather than an exception.
        assertNull(DownloadStrategyUtils.get(address("missing")));
        int port;
        // Port 0 picks a free port; once the socket is closed nothing listens there, so the
        // request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertNull(DownloadStrategyUtils.get("http://127.0.0.1:" + port + "/download/app.json"));

        // Robolectric's default network is not WiFi.
        assertFalse(DownloadStrategyUtils.isWifiActive(app));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Only the type is given to newInstance, so the type name is set here too.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertTrue(DownloadStrategyUtils.isWifiActive(app));
    }
}
