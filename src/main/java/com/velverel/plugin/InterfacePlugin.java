/*
 * What every plugin offers to PluginUtils and the native game: configuration, commands, lifecycle
 * events and activity results.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public interface InterfacePlugin {
    enum ActivityLifeCycle {
        Create, Start, Resume, Pause, Stop, Save, Destroy
    }

    void setDebugMode(boolean debug);

    String getPluginInfo();

    void changeConfigs(JSONObject configs);

    void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState);

    void sendCommand(int requestCode, int command, JSONObject params);

    int getPluginFunc();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
