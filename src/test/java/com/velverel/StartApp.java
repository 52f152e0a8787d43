/*
 * The start: launches the app under Robolectric with the plugins the game registers, loads one as
 * the game does, and prints the device info that the game reads back.
 */
package com.velverel;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;

public class StartApp extends GameTest {
    @Test
    public void start() {
        launch("com/velverel/plugin/PluginFirebase", "com/velverel/plugin/PluginGoogleAnalytics",
                "com/velverel/plugin/PluginTalkingData");
        PluginUtils.loadPlugin("com/velverel/plugin/PluginApkObb");
        idle(100);
        System.out.println("Device info: " + VelverelActivity.getDeviceInfo());
    }
}
