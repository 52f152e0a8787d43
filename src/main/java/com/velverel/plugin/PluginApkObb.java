/*
 * Checks that the game's expansion (OBB) files are present and intact, and reports their paths to
 * the plugin host. A host sendCommand with command 5 records the request code and starts doLoad.
 * doLoad shows a GpObbDialog on the UI thread and checks file size and MD5 on a background thread.
 * If the files are good, the dialog is dismissed and afterLoad reports the file paths. Otherwise
 * the dialog is told to start downloading, and its callbacks later lead back into afterLoad. The
 * expected files come from getXapks, which builds them from the current static values: the
 * defaults, or those set by changeConfigs.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.GpObbDialog;
import com.velverel.support.MD5;
import com.google.android.vending.expansion.downloader.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginApkObb implements InterfacePlugin {
	/**
	 * Set both by getInstance and by every constructor call, so the most recently built instance
	 * is the one returned.
	 */
	private static PluginApkObb mPluginApk;
	protected static boolean bDebug;
	private static final String LOG_TAG = "PluginApkObb";

	public String name;
	public String price;

	private static  int   obbVersion = 2001;
	private static  String mainMd5 = "D080216A4F914379F1B4E680025319BF";
	private static  long  mainSize = 127020190L;
	private static String patchMd5 ;
	private static long patchSize;

	 protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	public PluginApkObb() {
		mContext = PluginUtils.getInstance().getMainActivity();
		mPluginApk = this;
		try {
			// Read only for logging; any lookup failure is ignored.
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			Log.d(LOG_TAG, "versionCode:"+ versionCode);
		} catch (Exception e) {
		}
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android PluginQianxun Plugin;"
				+ " PluginVersion:0.1; SDK Version:1.0;"
				+ " Platform:Android; Programmer:jdoe";
	}

	@Override
	public void changeConfigs(JSONObject jo) {
		try {
			// Each key is applied only if present. A getInt or getLong failure is caught, and any
			// keys after it are then left unchanged.
			if(jo.has("obbVersion")){obbVersion = jo.getInt("obbVersion");}
			if(jo.has("mainMd5")){mainMd5 = jo.optString("mainMd5");}
			if(jo.has("mainSize")){mainSize = jo.getLong("mainSize");}
			if(jo.has("patchMd5")){patchMd5 = jo.optString("patchMd5");}
			if(jo.has("patchSize")){patchSize = jo.getLong("patchSize");}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifecycle, Bundle data) {
	}

	public static PluginApkObb getInstance() {
		if (mPluginApk == null) {
			mPluginApk = new PluginApkObb();
		}
		return mPluginApk;
	}



	
	final public static XAPKFile[] getXapks() {
		// Holds one main file only. Its version, size and MD5 are read at each call.
		return new XAPKFile[] { new XAPKFile( true, obbVersion,
				mainSize, "main",mainMd5),
		};
	}
	
	/**
	 * Returns false at the first file whose name or size does not match, and returns true if the
	 * array is empty.
	 */
	public boolean expansionFilesDelivered() {
		for (XAPKFile xf : getXapks()) {
			String fileName = Helpers.getExpansionAPKFileName(mContext,
					xf.mIsMain, xf.mFileVersion);
			// The last argument is false, so a file with the wrong size is reported missing but
			// not deleted.
			boolean fileExists = Helpers.doesFileExist(mContext, fileName,xf.mFileSize, false);
			Log.d(LOG_TAG, "fileName:"+fileName+" size:"+xf.mFileSize+ (!fileExists) );
			
			if (!fileExists)
				return false;
		}
		return true;
	}
	/**
	 * Checks every file rather than stopping at the first mismatch, so each file's hash is logged.
	 * The result becomes false once any file fails.
	 */
	public boolean checkMd5(){
		boolean allMatch = true;
		for (XAPKFile xf : PluginApkObb.getXapks()) {
			String fileName = Helpers.getExpansionAPKFileName(
					mContext, xf.mIsMain, xf.mFileVersion);

			fileName = Helpers.generateSaveFileName(mContext, fileName);
			
			boolean matches = MD5.checkMD5Sum(fileName, xf.mFileMd5);
			// Hashes the file a second time just to log the actual value next to the expected one.
			Log.d(LOG_TAG, "md5:"+ xf.mFileMd5+ " md5:"+ MD5.md5sum(fileName));
			if(!matches){
				allMatch = false;
			}
		}
		return allMatch;
	}

	
	public boolean fileIsOk(){
		// The MD5 pass runs only when every file has the expected size, which avoids hashing a
		// file that is known to be incomplete.
		return expansionFilesDelivered() && checkMd5();
	}

	/**
	 * Type 1 sends result 0 with a JSON object that maps each file type to its saved path, such as
	 * {"main": path}. Type 2 sends result 4 with an empty string. No other type sends anything.
	 */
	private void afterLoad(int type){
		if(type == 1){
			JSONObject params = new JSONObject();


			for (XAPKFile xf : PluginApkObb.getXapks()) {
				String fileName = Helpers.getExpansionAPKFileName(
						mContext, xf.mIsMain, xf.mFileVersion);
				
				String strFileName = Helpers.generateSaveFileName(mContext, fileName);
				try {
					params.put(xf.mFileType, strFileName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.d(LOG_TAG, params.toString());
			PluginUtils.onPluginResultAsync(curRequestCode,0,params.toString()	);
		}else if(type == 2){
			PluginUtils.onPluginResultAsync(curRequestCode,4,""	);
		}
	}

	/**
	 * Stays -1 until command 5 is received; afterLoad echoes it back to the host.
	 */
	private int curRequestCode = -1;
	private Activity mContext;
	private GpObbDialog mDialog;

	private Runnable continueGame;

	private Runnable showDialog;

	private Runnable quitGame;

	/**
	 * These runnables are handed to GpObbDialog, which decides when to run them.
	 */
	private void doLoad(){
		continueGame = new Runnable() {
			@Override
			public void run() {
				afterLoad(1);
			}
		};
		showDialog = new Runnable() {
			@Override
			public void run() {
				afterLoad(2);
			}
		};
		quitGame= new Runnable() {
			@Override
			public void run() {
				afterLoad(3);
			}
		};

		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is created only while the activity is alive, so mDialog may stay null
				// and both later uses check for that.
				if((mContext!= null) && !(mContext.isDestroyed())	&& !mContext.isFinishing() ){
					mDialog = new GpObbDialog(mContext,continueGame,showDialog,quitGame);
					mDialog.show();
				}
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because hashing a large file can take a long time.
				boolean filesOk = fileIsOk();
				Log.d(LOG_TAG, "falg="+filesOk);
				if(filesOk){
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if(mDialog!= null && mDialog.isShowing()){
								mDialog.dismiss();
							}
						}
					});
					// Reports success from the background thread once the dismissal has been
					// posted.
					afterLoad(1);
				}else{
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mDialog!= null ){
								mDialog.realStartDownload();
							}
						}
					});

				}
			}
		}).start();
	}
	
	@Override
	public void sendCommand(int requestCode, int command, JSONObject args) {
		Log.e("QianxunSdk", "QianxunSdkSendCommand" + command);
		
		switch (command) {
		// The caller's request code is kept for the eventual result.
		case 5: 
			curRequestCode = requestCode;
			doLoad();
			break;
		default:
			break;
		}
	}
	@Override
	public int getPluginFunc (){
		return 0x20;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Describes one expected expansion file. mFileType is the key used for its path in the result
	 * JSON.
	 */
	public static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
		public final String mFileType;
		public final String mFileMd5;
		XAPKFile(boolean isMain, int fileVersion,long fileSize,String fileType,String fileMd5) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
			mFileType = fileType;
			mFileMd5 = fileMd5;
		}
	}
}
