/*
 * Shows a dialog that cannot be cancelled and has one or two buttons, each carrying an int value.
 * Clicking a button whose value is 2 pauses the cocos2d-x GL view and then ends the process. The
 * builder is prepared on the calling thread and the dialog is shown on the UI thread. The kill
 * runnable is created up front and kept in delayCall for onClick to use.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CSAlertView implements DialogInterface.OnClickListener {
    private Activity activity;
    /**
     * Index 0 holds the positive button's value and index 1 the negative button's value; onClick
     * looks them up from the dialog's which code.
     */
    private int[] button;
    protected Runnable delayCall;

    // val1 / val2 为按钮对应的值，点击值为 2 的按钮会结束进程；val2 > 0 时才显示否定按钮
    public CSAlertView(Activity activity, String title, String msg, int val1, String tag1,
                       int val2, String tag2) {
        this.activity = activity;
        button = new int[2];
        button[0] = val1;
        button[1] = val2;
        final AlertDialog.Builder alertBuider = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(tag1, this);
        if (val2 > 0) {
            alertBuider.setNegativeButton(tag2, this);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = alertBuider.create();
                // With cancelling off, the back key cannot dismiss the dialog, so only a button
                // closes it.
                alert.setCancelable(false);
                alert.show();
            }
        });
        delayCall = new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which: -1 肯定按钮 -> button[0]，-2 否定按钮 -> button[1]
        int val = button[-1 - which];
        // Any value other than 2 just lets the dialog close with no further action.
        if (val == 2) {
            Cocos2dxGLSurfaceView.getInstance().onPause();
            // The kill is queued on the GL thread and only then handed to the UI thread, so it
            // runs after the GL thread reaches this event following the pause.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(delayCall);
                }
            });
        }
    }
}
