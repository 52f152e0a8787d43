/* The plugin host (PluginUtils) as the native game and the activity use it. */
package com.velverel.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.GameTest;
import com.velverel.NativeGame;
import com.velverel.lib.ImagePicker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PluginHostTest extends GameTest {
    static final String OBB = "com/velverel/plugin/PluginApkObb", REC = "com/velverel/plugin/PluginHostTest$Rec";

    /** A plugin that records what reaches it. */
    public static class Rec implements InterfacePlugin {
        final List<String> seen = new ArrayList<>();
        public void setDebugMode(boolean d) {}
        public String getPluginInfo() { return ""; }
        public void changeConfigs(JSONObject c) {}
        public void onLifeCycle(ActivityLifeCycle l, Bundle b) { seen.add(l.name()); }
        public void sendCommand(int r, int c, JSONObject p) {}
        public int getPluginFunc() { return 0; }
        public void onActivityResult(int r, int c, Intent d) { seen.add("result " + r); }
    }

    public static class Life extends Rec {}

    // Load by name, cached instance, unknown name null, unloadPlugin then a new instance.
    @Test
    public void loadCacheUnload() {
        launch();
        InterfacePlugin p = PluginUtils.loadPlugin(OBB);
        assertTrue(p instanceof PluginApkObb);
        assertSame(p, PluginUtils.loadPlugin(OBB));
        assertNull(PluginUtils.loadPlugin("com/velverel/plugin/PluginNone"));
        PluginUtils.unloadPlugin(p);
        assertNotSame(p, PluginUtils.loadPlugin(OBB));
    }

    // A registered lifecycle plugin gets Create; the activity's lifecycle reaches every loaded plugin.
    @Test
    public void lifecycleReachesPlugins() {
        launch(REC.replace("Rec", "Life"));
        Rec life = (Rec) PluginUtils.loadPlugin(REC.replace("Rec", "Life")), rec = (Rec) PluginUtils.loadPlugin(REC);
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume().pause().stop().destroy();
        controller = null;
        List<String> after = List.of("Pause", "Save", "Stop", "Start", "Resume", "Pause", "Stop", "Destroy");
        assertEquals(after, rec.seen);
        List<String> all = new ArrayList<>(List.of("Create", "Start", "Resume"));
        all.addAll(after);
        assertEquals(all, life.seen);
    }

    // A result sent while paused reaches the game only 200 ms after Resume.
    @Test
    public void pausedResultWaitsForResume() {
        launch();
        controller.pause();
        PluginUtils.onPluginResultAsync(9, 0, "{}");
        idle(1000);
        controller.resume();
        idle(190);
        assertEquals(List.of(), NativeGame.calls);
        idle(20);
        assertEquals(List.of("onPluginResult 9 0 {}"), NativeGame.calls);
    }

    // Request codes 20 then 21; a registered code's result goes to its plugin only, others to the
    // lifecycle plugins; the image picker gets every result.
    @Test
    public void resultRouting() {
        launch(REC.replace("Rec", "Life"));
        Rec life = (Rec) PluginUtils.loadPlugin(REC.replace("Rec", "Life")), rec = (Rec) PluginUtils.loadPlugin(REC);
        PluginUtils u = PluginUtils.getInstance();
        int a = u.registerRequestCode(rec, 20), b = u.registerRequestCode(rec, 20);
        assertTrue(a >= 20);
        assertEquals(a + 1, b);
        activity.onActivityResult(a, Activity.RESULT_OK, null);
        activity.onActivityResult(a, Activity.RESULT_OK, null);
        activity.onActivityResult(b, Activity.RESULT_OK, null);
        assertEquals(List.of("result " + a, "result " + b), rec.seen);
        assertEquals(List.of("Create", "Start", "Resume", "result " + a), life.seen);
        // A gallery pick under a code a plugin holds: the plugin and the image picker (it starts the crop).
        assertEquals(ImagePicker.PHOTOZOOM, u.registerRequestCode(rec, ImagePicker.PHOTOZOOM));
        activity.onActivityResult(ImagePicker.PHOTOZOOM, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///none.jpg")));
        assertEquals("result 2", rec.seen.get(2));
        assertEquals(ImagePicker.PHOTORESOULT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
