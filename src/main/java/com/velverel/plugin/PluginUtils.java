/*
 * Acts as a singleton hub between the activity, the native layer and plugins. It loads each plugin
 * by class name through reflection and caches it, and it passes activity lifecycle events and
 * results to the plugins. It also routes plugin results to native code on the GL thread. onCreate
 * must run before the GL view is used, because it sets the activity and view that plugins and
 * runOnGLThread rely on. Request codes from registerRequestCode map an activity result to one
 * plugin. Runnables posted while the app is paused are queued and replayed 200 ms after Resume.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PluginUtils {
	private static final String TAG = "PluginUtils";
	
	private static PluginUtils sInstance = new PluginUtils();
	public static PluginUtils getInstance() {
		return sInstance;
	}
	/**
	 * Probes upward from initCode: if 20 and 21 are already held, it returns 22. onActivityResult
	 * frees each code after its result is dispatched.
	 */
	public int registerRequestCode(InterfacePlugin instance, int initCode) {
		while (resultTable.containsKey(initCode))
			initCode++;
		resultTable.put(initCode, instance);
		return initCode;
	}
	/**
	 * Plugins named here receive Create in onCreate, are kept loaded by removePluginByName, and
	 * receive unmatched activity results.
	 */
	public void registerLifeCycle(String pluginName) {
		if (!lifeCyclePlugins.contains(pluginName)) {
			lifeCyclePlugins.add(pluginName);
		}
	}
	public InterfacePlugin getPluginByName(String name){
		InterfacePlugin plugin = null;

		if (loadedPlugins.containsKey(name)){
			return loadedPlugins.get(name);
		}
		
		Log.i(TAG, "class name : ----" + name + "----");

		Class<?> pluginClass;
		// A name such as "com/velverel/plugin/PluginGooglePlus" becomes a dotted class name, but
		// the cache key stays the original name.
		String fullName = name.replace('/', '.');
		try{
			pluginClass = Class.forName(fullName);
			Log.e("getPluginByName",  "Class.forName(fullName) success");

			try {
				Log.e("getPluginByName", "cin");
				// Requires a no-argument constructor. Any failure, including an exception thrown
				// by the plugin's own constructor, returns null without caching, so the next call
				// tries again.
				Constructor<?> constructor = pluginClass.getDeclaredConstructor();
				plugin = (InterfacePlugin)constructor.newInstance();
			} catch (Exception e) {
				Log.e("getPluginByName", "defult");
				e.printStackTrace();
				return null;
			}
				
			if (plugin != null){
				Log.e("getPluginByName",  "success");
				loadedPlugins.put(name, plugin);
			}	
		} catch (ClassNotFoundException e){
			Log.e(TAG, "Class " + name + " not found.");
			return null;
		}
		
		
		
		return plugin;
	}
	public void removePluginByName(String name){
		if (loadedPlugins.containsKey(name)) {
			// Lifecycle plugins are never unloaded by this method.
			if (!lifeCyclePlugins.contains(name)) {
				loadedPlugins.get(name).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
				loadedPlugins.remove(name);
			}
		}
	}
	
	public Activity getMainActivity() {
		return mActivity;
	}
	
	public void runOnGLThread(Runnable r){
		// While paused, work is held in cacheQueue instead of going to the GL view.
		if (isPaused){
			cacheQueue.add(r);
			return;
		}
		mGLSurfaceView.queueEvent(r);
	}
	
	/*
	 * LifeCycle Handlers
	 */
	
	public void onCreate(Activity context, GLSurfaceView view, Bundle savedInstanceState) {

		mActivity = context;
		mGLSurfaceView = view;
		// A plugin that fails to load or throws during Create is removed from the lifecycle list.
		Iterator<String> iter = lifeCyclePlugins.iterator();
		while (iter.hasNext()) {
			String pluginName = iter.next();
			InterfacePlugin plugin = getPluginByName(pluginName);
			if (plugin != null) {
				try {
					Log.e("plugin.onLifeCycle", "ActivityLifeCycle.Create");
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, savedInstanceState);
				} catch (Exception e) {
					iter.remove();
				}
			} else {
				iter.remove();
			}
		}
		isPaused = false;
	}
	
	public boolean onActivityResult(int reqCode, int resultCode, Intent data) {
		// A registered code goes only to its own plugin and returns true. Otherwise every loaded
		// lifecycle plugin receives the result, names no longer loaded are removed, and false is
		// returned.
		if (resultTable.containsKey(reqCode)) {
			InterfacePlugin instance = resultTable.get(reqCode);
			instance.onActivityResult(reqCode, resultCode, data);

			resultTable.remove(reqCode);
			return true;
		}
		Iterator<String> iter = lifeCyclePlugins.iterator();
		while (iter.hasNext()) {
			String pluginName = iter.next();
			InterfacePlugin plugin = loadedPlugins.get(pluginName);
			if (plugin != null) {
				plugin.onActivityResult(reqCode, resultCode, data);
			} else {
				iter.remove();
			}
		}
		return false;
	}
	
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeType, Bundle savedInstanceState) {
		if (lifeType.equals(InterfacePlugin.ActivityLifeCycle.Pause)){
			isPaused = true;
		}
		else if (lifeType.equals(InterfacePlugin.ActivityLifeCycle.Resume)){
			isPaused = false;

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If the app paused again within the 200 ms delay, the queue is kept for the
					// next Resume.
					if( isPaused ) return;
					// Held while draining, so a runnable added meanwhile waits and is not cleared unrun.
					synchronized (cacheQueue) {
						for (Runnable r : cacheQueue) {
							mGLSurfaceView.queueEvent(r);
						}
						cacheQueue.clear();
					}
				}
			},200);
		}
		// Reaches every loaded plugin, not only the lifecycle list.
		for (String pluginName : loadedPlugins.keySet()) {
			InterfacePlugin plugin = getPluginByName(pluginName);
			plugin.onLifeCycle(lifeType, savedInstanceState);
		}
		// The maps are cleared only after Destroy has been delivered to every plugin.
		if (lifeType == InterfacePlugin.ActivityLifeCycle.Destroy) {
			loadedPlugins.clear();
			lifeCyclePlugins.clear();
		}
	}
	
	private PluginUtils(){}

	private Hashtable<Integer, InterfacePlugin> resultTable = new Hashtable<Integer, InterfacePlugin>();

	private Hashtable<String, InterfacePlugin> loadedPlugins = new Hashtable<String, InterfacePlugin>();

	private List<String> lifeCyclePlugins = new ArrayList<String>();

	private GLSurfaceView mGLSurfaceView = null;

	private Activity mActivity = null;

	private boolean isPaused = false;

	/**
	 * Wrapped in a synchronized list because runOnGLThread callers add to it while the delayed
	 * Resume task drains it.
	 */
	private List<Runnable> cacheQueue = Collections.synchronizedList(new ArrayList<Runnable>());
	static public void notifyDownStack() {
		Intent intent = new Intent();
		intent.putExtra("plugin", true);
		intent.putExtra("isDownStack", true);
		sInstance.getMainActivity().setIntent(intent);
	}

	static public void unloadPlugin(InterfacePlugin instance){
		// Finds the cached plugin only when it was loaded under its slash-separated class name.
		sInstance.removePluginByName(instance.getClass().getName().replace(".", "/"));
	}

	static public InterfacePlugin loadPlugin(String className){
		return sInstance.getPluginByName(className);
	}

	/**
	 * Always goes through runOnGLThread, so a result produced while paused is delivered after
	 * Resume.
	 */
	static public void onPluginResultAsync(final int reqCode, final int resultCode, final String jsonDetails) {
		sInstance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onPluginResult(reqCode, resultCode, jsonDetails);
			}
		});
	}
	static native public void onPluginResult(int reqCode, int resultCode, String jsonDetails);
}
