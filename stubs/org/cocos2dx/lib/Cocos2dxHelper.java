/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib): the game's writable folder and
 * work queued for the game's thread.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {
    private static Context sContext;

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getCocos2dxWritablePath() {
        return sContext.getFilesDir().getAbsolutePath();
    }

    public static void runOnGLInnerThread(Runnable runnable, boolean urgent) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }
}
