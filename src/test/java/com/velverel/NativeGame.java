/*
 * The native game's side under Robolectric: shadows that take the calls the Java side makes into
 * native code (there is no library on a JVM) and keep them, in order, as text.
 */
package com.velverel;

import com.velverel.lib.ImagePicker;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class NativeGame {
    public static final List<String> calls = new ArrayList<>();

    @Implements(PluginUtils.class)
    public static class ShadowPluginUtils {
        @Implementation
        protected static void onPluginResult(int reqCode, int resultCode, String jsonDetails) {
            calls.add("onPluginResult " + reqCode + " " + resultCode + " " + jsonDetails);
        }
    }

    @Implements(VelverelActivity.class)
    public static class ShadowVelverelActivity extends ShadowActivity {
        @Implementation
        protected static void alertCallback(int idx) {
            calls.add("alertCallback " + idx);
        }

        @Implementation
        protected static void sendEvent(int x, int y, String data) {
            calls.add("sendEvent " + x + " " + y + " " + data);
        }
    }

    @Implements(ImagePicker.class)
    public static class ShadowImagePicker {
        @Implementation
        protected static void onImageSaved(String fileName) {
            calls.add("onImageSaved " + fileName);
        }
    }
}
