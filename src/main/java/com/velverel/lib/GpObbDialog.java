/*
 * The dialog PluginApkObb shows while it checks the game's expansion (OBB) files. It first says
 * that the data is being checked; realStartDownload has the expansion downloader fetch the files
 * from Google Play. When they are complete it dismisses itself and runs continueGame. When the
 * download fails it says so and offers two buttons: Continue dismisses it and runs showDialog,
 * Quit runs quitGame and finishes the activity. Its views are built in code.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.ExpansionDownloader;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class GpObbDialog extends Dialog implements IDownloaderClient {
    private final Activity mActivity;
    private final Runnable mContinueGame;
    private final TextView mMessage;
    private final ProgressBar mProgress;
    private final Button mContinueButton;
    private final Button mQuitButton;

    public GpObbDialog(Activity activity, Runnable continueGame, final Runnable showDialog,
                       final Runnable quitGame) {
        super(activity);
        mActivity = activity;
        mContinueGame = continueGame;
        setCancelable(false);

        mMessage = new TextView(activity);
        mMessage.setText(R.string.obb_checking);
        mProgress = new ProgressBar(activity);
        mContinueButton = new Button(activity);
        mContinueButton.setText(R.string.obb_continue);
        mContinueButton.setVisibility(View.GONE);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                showDialog.run();
            }
        });
        mQuitButton = new Button(activity);
        mQuitButton.setText(R.string.obb_quit);
        mQuitButton.setVisibility(View.GONE);
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                quitGame.run();
                mActivity.finish();
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(mMessage);
        layout.addView(mProgress);
        layout.addView(mContinueButton);
        layout.addView(mQuitButton);
        setContentView(layout);
    }

    public void realStartDownload() {
        mMessage.setText(R.string.obb_downloading);
        ExpansionDownloader.startDownload(mActivity, this);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        if (newState == STATE_COMPLETED) {
            dismiss();
            mContinueGame.run();
        } else {
            mMessage.setText(R.string.obb_failed);
            mProgress.setVisibility(View.GONE);
            mContinueButton.setVisibility(View.VISIBLE);
            mQuitButton.setVisibility(View.VISIBLE);
        }
    }
}
