package io.dcloud.feature.sdk;

/**
 * Part of the uni-app runtime stand-in (see README): one extra entry of the capsule menu.
 */
public class MenuActionSheetItem {

    private final String title;
    private final String id;

    public MenuActionSheetItem(String title, String id) {
        this.title = title;
        this.id = id;
    }

    @Override
    public String toString() {
        return title + ":" + id;
    }
}
