/* PluginFirebase: registered before start, then loaded and sent commands as the game does. */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velverel.GameTest;
import com.velverel.NativeGame;
import com.velverel.lib.VelverelActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class FirebaseTest extends GameTest {
    private static final String NAME = "com/velverel/plugin/PluginFirebase";

    private void send(int requestCode, int code, String json) throws Exception {
        PluginUtils.loadPlugin(NAME).sendCommand(requestCode, code, new JSONObject(json));
        idle(0);
    }

    private void event(String ctype, String params) throws Exception {
        send(0, 3, "{ctype:" + ctype + ",params:" + params + "}");
    }

    /** The events logged, each as its name and its parameters. */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(activity).getEvents()) {
            TreeMap<String, Object> params = new TreeMap<>();
            for (String key : e.params.keySet()) params.put(key, e.params.get(key));
            out.add(e.name + params);
        }
        return out;
    }

    // After start the messaging token is in the device info as fireBaseToken.
    @Test
    public void tokenInDeviceInfo() throws Exception {
        launch(NAME);
        idle(0);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                new JSONObject(VelverelActivity.getDeviceInfo()).getString("fireBaseToken"));
    }

    // Code 5 then code 3 prebuy logs begin_checkout and reports 0 to the code 5's request.
    @Test
    public void prebuy() throws Exception {
        launch(NAME);
        send(9, 5, "{}");
        send(0, 3, "{\"ctype\":\"prebuy\",\"params\":{\"itemId\":\"gem1\",\"currency\":\"USD\",\"price\":\"0.99\"}}");
        assertEquals(Arrays.asList("begin_checkout{currency=USD, item_id=gem1, price=0.99}"), events());
        assertEquals(Arrays.asList("onPluginResult 9 0 null"), NativeGame.calls);
    }

    // Each ctype maps onto its event (overbuy 0 and register onto none, unknown onto itself).
    @Test
    public void ctypeMapping() throws Exception {
        launch(NAME);
        event("fbregistration", "{pf:fb}");
        event("baseachieved", "{level:5}");
        event("userinfo", "{uid:u1}");
        event("tutorial", "{gid:3}");
        event("overbuy", "{success:1,itemId:gem1,currency:USD,price:'0.99'}");
        event("overbuy", "{success:0,itemId:gem2,currency:USD,price:'1.99'}");
        event("dayretention", "{day:2}");
        event("goldnums", "{gold:5}");
        event("register", "{uid:u1}");
        event("chest", "{n:1,ok:true}");
        assertEquals(Arrays.asList("GP_fbregistration{fbregistration=fb}", "level_up{level=5}",
                "GP_custom_active{uid=u1}", "tutorial_complete{content=3}",
                "purchase{currency=USD, item_id=gem1, price=0.99}", "GP_custom_2dayretention{day=2}",
                "GP_custom_5Kgoldnumber{gold=5}", "chest{n=1, ok=true}"), events());
        assertEquals("u1", FirebaseAnalytics.getInstance(activity).getUserProperties().get("uid"));
    }

    // Branch: a second code 5 while one is pending gets 2 at once; the pending one is kept.
    @Test
    public void secondRequestWhilePending() throws Exception {
        launch(NAME);
        send(9, 5, "{}");
        send(10, 5, "{}");
        event("register", "{}");
        assertEquals(Arrays.asList("onPluginResult 10 2 null", "onPluginResult 9 0 null"), NativeGame.calls);
    }

    // Error path: code 3 without "params" logs nothing but still reports.
    @Test
    public void noParams() throws Exception {
        launch(NAME);
        send(4, 5, "{}");
        send(0, 3, "{ctype:prebuy}");
        assertEquals(Arrays.asList(), events());
        assertEquals(Arrays.asList("onPluginResult 4 0 null"), NativeGame.calls);
    }

    // A link in the launching intent is re-opened as a VIEW of that link.
    @Test
    public void linkReopened() {
        Uri link = Uri.parse("https://game.example/invite?invitation_id=i1");
        launch(new Intent(Intent.ACTION_VIEW, link), NAME);
        idle(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getData());
    }
}
