/* PluginTalkingData: registered before start, then loaded and sent commands as the game does. */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.play.core.review.ReviewManager;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.velverel.GameTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives PluginTalkingData as the game does and checks the calls recorded by
 * TalkingDataSDK.getCalls(). The field seen is a cursor into that list: start() sets it just
 * before launching with the plugin registered, and calls() returns everything recorded past it and
 * then moves it to the end. Tests after start() usually call calls() once to drop what launch
 * recorded, so later assertions see only their own step's calls.
 */
public class TalkingDataTest extends GameTest {
    private static final String NAME = "com/velverel/plugin/PluginTalkingData";
    private int seen;

    private void start() {
        // Taken before launch so that the Create, Start and Resume calls made during launch count
        // as new.
        seen = TalkingDataSDK.getCalls().size();
        launch(NAME);
    }

    /** The SDK calls made since the last look. */
    private List<String> calls() {
        List<TalkingDataSDK.Call> all = TalkingDataSDK.getCalls();
        List<String> out = new ArrayList<>();
        // Only the calls past the cursor; with nothing new, subList(size, size) is empty.
        for (TalkingDataSDK.Call call : all.subList(seen, all.size())) out.add(call.toString());
        seen = all.size();
        return out;
    }

    private void send(String json) throws Exception {
        PluginUtils.loadPlugin(NAME).sendCommand(0, 3, new JSONObject(json));
        // Runs main-looper work that the command posted, such as view changes, before the caller
        // checks its effects.
        idle(0);
    }

    // Create initialises the SDK once and asks for the OAID 30 s later.
    @Test
    public void createInitialisesOnce() {
        start();
        // A second Create is sent directly; the single initSDK in the expected list shows it
        // doesn't initialise again.
        PluginUtils.loadPlugin(NAME).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, null);
        // At 29 s the 30 s OAID request is still pending, so only the start-up calls are present.
        idle(29000);
        assertEquals(Arrays.asList("initSDK [placeholder-app-id, placeholder-channel-id, ]", "startA []",
                "setReportUncaughtExceptions [true]", "onResume []"), calls());
        // This crosses the 30 s mark, so exactly one getOAID call follows.
        idle(1000);
        List<String> later = calls();
        assertEquals(1, later.size());
        assertTrue(later.get(0).startsWith("getOAID"));
    }

    // Pause and Resume reach the SDK.
    @Test
    public void pauseResume() {
        start();
        calls();
        controller.pause().resume();
        assertEquals(Arrays.asList("onPause []", "onResume []"), calls());
    }

    // userinfo registers and logs in the first time, writing the marker; then only logs in.
    @Test
    public void userinfo() throws Exception {
        start();
        calls();
        String command = "{\"ctype\":\"userinfo\",\"params\":{\"uid\":\"42\",\"sid\":\"s1\",\"uname\":\"Ann\","
                + "\"ltype\":\"facebook\",\"level\":3}}";
        String profile = "profile name=Ann type=TYPE1 property1=s1 property2=3";
        send(command);
        assertEquals(Arrays.asList("onRegister [42, " + profile + ", ]", "onLogin [42, " + profile + "]"), calls());
        // The marker is named sid_uid; its presence makes the second identical command log in
        // only.
        assertTrue(new File(activity.getFilesDir(), "s1_42.txt").exists());
        send(command);
        assertEquals(Arrays.asList("onLogin [42, " + profile + "]"), calls());
    }

    // A battle event is sent under its eventId with all its keys.
    @Test
    public void battleEvent() throws Exception {
        start();
        calls();
        send("{\"ctype\":\"battle\",\"params\":{\"eventId\":\"win\",\"n\":1}}");
        // The event value is 0.0 and the map holds every param, eventId included.
        assertEquals(Arrays.asList("onEvent [win, 0.0, {eventId=win, n=1}]"), calls());
    }

    // eventIds hideLogo and showLocalRate hide the splash and start the review flow, unsent.
    @Test
    public void uiEvents() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        start();
        // Play Store is installed so that showLocalRate can launch the review flow.
        shadowOf(activity.getPackageManager()).installPackage(store);
        calls();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View splash = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Keeps the last ImageView child of the content view as the splash.
            if (content.getChildAt(i) instanceof ImageView) splash = content.getChildAt(i);
        }
        assertEquals(View.VISIBLE, splash.getVisibility());
        send("{ctype:battle,params:{eventId:hideLogo}}");
        assertEquals(View.GONE, splash.getVisibility());
        int flows = ReviewManager.getLaunchedFlows().size();
        send("{ctype:battle,params:{eventId:showLocalRate}}");
        assertEquals(flows + 1, ReviewManager.getLaunchedFlows().size());
        // Neither UI eventId reaches the SDK.
        assertEquals(Arrays.asList(), calls());
    }
}
