package com.garneno.b2b.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.garneno.b2b.down.utils.DUtils;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

/** DemoApp's start, and a Builder that names its own receiver, menu items and fonts. */
public class UniappSDKInitTest extends UniappTestBase {

    /**
     * Empty receiver, used only to see that the Builder's receiver class reaches DUtils.
     */
    public static class OwnReceiver extends BaseDownloadResultReceiver {
        @Override
        protected void dealYoursLogic(Context context, Intent intent) {
        }
    }

    @Test
    public void demoAppSetsUpDownloadsAndTheRuntime() {
        assertSame(app, DUtils.getInstance().getContext());
        assertEquals(DefaultDealDownloadResultReceiver.class, DUtils.getInstance().getReceiverClazz());
        assertTrue(runtimeLog(), runtimeLog().contains("initialize capsule=true fontSize=22px fontColor=#000000 "
                + "fontWeight=normal enableBackground=false menuItems=null"));

        Map<String, String> items = new LinkedHashMap<>();
        items.put("关于", "about");
        UniappSDKInit.getInstance().init(app, new UniappSDKInit.Builder()
                .setReceiverClass(OwnReceiver.class)
                .setMenuActionSheetItems(items)
                .setCapsule(false)
                .setMenuDefFontColor("#FF0000")
                .setMenuDefFontSize("18px")
                .setMenuDefFontWeight("bold")
                .setEnableBackground(true)
                .setLogToastSwitch(true));

        assertEquals(OwnReceiver.class, DUtils.getInstance().getReceiverClazz());
        assertTrue(DUtils.getInstance().isLogToastSwitch());
        assertTrue(runtimeLog(), runtimeLog().contains("initialize capsule=false fontSize=18px fontColor=#FF0000 "
                + "fontWeight=bold enableBackground=true menuItems=[关于:about]"));
        // DUtils is a singleton that outlives this test, so the switch is turned back off for
        // later tests.
        DUtils.getInstance().setLogToastSwitch(false);
    }
}
