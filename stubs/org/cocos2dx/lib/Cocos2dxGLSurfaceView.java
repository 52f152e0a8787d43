/*
 * Stand-in for the cocos2d-x engine's game view (org.cocos2dx.lib). There is no renderer and no
 * GL thread here, so queued events run in order on the main looper.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView sInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public void queueEvent(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    public void onPause() {
        // Without a GL thread there is no rendering to pause.
    }
}
