/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib): work queued for the game's
 * thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLInnerThread(Runnable runnable, boolean urgent) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }
}
