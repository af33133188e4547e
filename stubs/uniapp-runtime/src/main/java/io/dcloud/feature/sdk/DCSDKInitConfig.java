package io.dcloud.feature.sdk;

import java.util.List;

/**
 * Part of the uni-app runtime stand-in (see README): the settings the runtime is initialised with.
 */
public class DCSDKInitConfig {

    private boolean capsule;
    private String menuDefFontSize;
    private String menuDefFontColor;
    private String menuDefFontWeight;
    private boolean enableBackground;
    private List<MenuActionSheetItem> menuActionSheetItems;

    @Override
    public String toString() {
        return "capsule=" + capsule + " fontSize=" + menuDefFontSize + " fontColor=" + menuDefFontColor
                + " fontWeight=" + menuDefFontWeight + " enableBackground=" + enableBackground
                + " menuItems=" + menuActionSheetItems;
    }

    public static class Builder {
        private final DCSDKInitConfig config = new DCSDKInitConfig();

        public Builder setCapsule(boolean capsule) {
            config.capsule = capsule;
            return this;
        }

        public Builder setMenuDefFontSize(String size) {
            config.menuDefFontSize = size;
            return this;
        }

        public Builder setMenuDefFontColor(String color) {
            config.menuDefFontColor = color;
            return this;
        }

        public Builder setMenuDefFontWeight(String weight) {
            config.menuDefFontWeight = weight;
            return this;
        }

        public Builder setEnableBackground(boolean enableBackground) {
            config.enableBackground = enableBackground;
            return this;
        }

        public Builder setMenuActionSheetItems(List<MenuActionSheetItem> items) {
            config.menuActionSheetItems = items;
            return this;
        }

        public DCSDKInitConfig build() {
            return config;
        }
    }
}
