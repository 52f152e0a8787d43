/*
 * Base of the tests and of the start: the host's and the native game's part around a started
 * VelverelActivity, as ../shared/PLAN.md section 4 describes.
 */
package com.velverel;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.ShadowPluginUtils.class, NativeGame.ShadowVelverelActivity.class,
        NativeGame.ShadowImagePicker.class})
public abstract class GameTest {
    protected ActivityController<VelverelActivity> controller;
    protected VelverelActivity activity;

    /**
     * Starts the activity as Android does, after the game has registered its lifecycle plugins.
     */
    protected VelverelActivity launch(String... lifeCyclePlugins) {
        return launch(null, lifeCyclePlugins);
    }

    /**
     * The same, launched by the given intent (null: the default one).
     */
    protected VelverelActivity launch(android.content.Intent intent, String... lifeCyclePlugins) {
        NativeGame.calls.clear();
        // Android always gives the app's signing certificate; Robolectric's package info has none.
        android.content.Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature("3082015a30820103a003020102")};
        // Shared storage is mounted and holds Pictures, as on Android; FileProvider keeps its roots
        // statically, while Robolectric gives each test new folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        for (String plugin : lifeCyclePlugins) {
            PluginUtils.getInstance().registerLifeCycle(plugin);
        }
        controller = Robolectric.buildActivity(VelverelActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Runs what is due on the main looper, after letting the given time pass.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void finishActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
