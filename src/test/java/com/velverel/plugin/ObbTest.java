/* The OBB plugin (PluginApkObb) checks the game's expansion file on command 5. */
package com.velverel.plugin;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.LicenseChecker;
import com.velverel.GameTest;
import com.velverel.NativeGame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ObbTest extends GameTest {
    static final String MD5 = "D0D39648869CE25D5322291D3A2C2F23"; // of "obb!"

    /** Makes the expansion file as Helpers names it (or none), configures the plugin and sends command 5. */
    private String check(boolean make, long size, String md5) throws Exception {
        ShadowEnvironment.addExternalDir("sd"); // Android's primary storage, where the OBB folder is
        InterfacePlugin p = PluginUtils.loadPlugin("com/velverel/plugin/PluginApkObb");
        File f = new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, true, 7)));
        f.delete();
        if (make) Files.writeString(f.toPath(), "obb!");
        p.changeConfigs(new JSONObject().put("obbVersion", 7).put("mainSize", size).put("mainMd5", md5));
        NativeGame.calls.clear();
        p.sendCommand(7, 5, new JSONObject());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return f.getPath();
    }

    /** Runs the main looper until the plugin's worker thread has got there. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The dialog's shown view with that text, or null. */
    private static View button(int text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        d.getWindow().getDecorView().findViewsWithText(found, d.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    // A good configured file -> the dialog shows, is dismissed, and the game gets its path.
    @Test
    public void goodFile() throws Exception {
        launch();
        String path = check(true, 4, MD5);
        await(() -> !NativeGame.calls.isEmpty());
        assertEquals(List.of("onPluginResult 7 0 " + new JSONObject().put("main", path)), NativeGame.calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Missing file, other size, other MD5 -> download refused by the licence check; Continue gives 4 "";
    // Quit gives no result and ends the activity.
    @Test
    public void badFileDownloadRefused() throws Exception {
        launch();
        Object[][] cases = {{false, 4L, MD5}, {true, 5L, MD5}, {true, 4L, "0123456789ABCDEF0123456789ABCDEF"}};
        for (Object[] c : cases) {
            int asked = LicenseChecker.getCheckedPackages().size();
            check((Boolean) c[0], (Long) c[1], (String) c[2]);
            await(() -> button(com.velverel.lib.R.string.obb_continue) != null);
            assertEquals(asked + 1, LicenseChecker.getCheckedPackages().size());
            button(com.velverel.lib.R.string.obb_continue).performClick();
            idle(10);
            assertEquals(List.of("onPluginResult 7 4 "), NativeGame.calls);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        check(false, 4, MD5);
        await(() -> button(com.velverel.lib.R.string.obb_quit) != null);
        button(com.velverel.lib.R.string.obb_quit).performClick();
        idle(1000);
        assertEquals(List.of(), NativeGame.calls);
        assertTrue(activity.isFinishing());
    }
}
