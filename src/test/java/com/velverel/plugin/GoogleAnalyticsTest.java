/* PluginGoogleAnalytics: registered before start, then loaded and sent commands as the game does. */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;
import com.velverel.GameTest;
import com.velverel.game.MultiLinkedApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsTest extends GameTest {
    private static final String NAME = "com/velverel/plugin/PluginGoogleAnalytics";
    private final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(old);
    }

    private Tracker tracker() {
        return ((MultiLinkedApplication) activity.getApplication()).getDefaultTracker();
    }

    /** Sends the command as the game does; gives the hits it sent. */
    private List<Map<String, String>> send(String eventName, String eventParams) throws Exception {
        int before = tracker().getSentHits().size();
        PluginUtils.loadPlugin(NAME).sendCommand(0, 3,
                new JSONObject().put("eventName", eventName).put("eventParams", eventParams));
        List<Map<String, String>> hits = tracker().getSentHits();
        return hits.subList(before, hits.size());
    }

    /** Sends the command and checks that it sent one hit with these fields (key, value, ...). */
    private void hit(String eventName, String eventParams, String... fields) throws Exception {
        List<Map<String, String>> sent = send(eventName, eventParams);
        assertEquals(eventName, 1, sent.size());
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(eventName + " " + fields[i], fields[i + 1], sent.get(0).get(fields[i]));
        }
    }

    // After Create an uncaught exception is reported to the tracker, then handed to the old handler.
    @Test
    public void exceptionReporter() {
        // Only this thread's: the activity's own worker threads may end in an uncaught exception too.
        Thread self = Thread.currentThread();
        List<String> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread == self) handedOn.add(e.getMessage());
        });
        launch(NAME);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(self, new RuntimeException("boom"));
        assertEquals(Arrays.asList("boom"), handedOn);
        List<String> reported = new ArrayList<>();
        for (Map<String, String> hit : tracker().getSentHits()) {
            String exd = hit.get("&exd");
            if (exd.endsWith("{" + self.getName() + "}")) {
                reported.add(hit.get("&t") + " " + exd.split(" ")[0] + " " + hit.get("&exf"));
            }
        }
        assertEquals(Arrays.asList("exception RuntimeException 1"), reported);
        assertTrue(tracker().isAdvertisingIdCollectionEnabled() && tracker().isAutoActivityTrackingEnabled());
    }

    // sendEvent sends an event hit with category, action, label and value, on the app's tracker.
    @Test
    public void sendEvent() throws Exception {
        launch(NAME);
        hit("sendEvent", "{\"category\":\"c\",\"action\":\"a\",\"label\":\"l\",\"value\":\"12\"}",
                "&t", "event", "&ec", "c", "&ea", "a", "&el", "l", "&ev", "12", "&tid", "UA-000000-0");
    }

    // The other eventNames each send their hit.
    @Test
    public void otherEvents() throws Exception {
        launch(NAME);
        hit("sendScreen", "{screenName:Main}", "&t", "screenview", "&cd", "Main");
        hit("sendAdvertise", "{screenName:Ad,campaignUrl:'http://a.example/?utm_source=s&utm_campaign=c'}",
                "&t", "screenview", "&cd", "Ad", "&cs", "s", "&cn", "c");
        hit("customDimension", "{screenName:D,dimensionIndex:'1',dimensionName:vip}", "&cd", "D", "&cd1", "vip");
        hit("customMetric", "{screenName:M,metricIndex:'2',metricValue:'7'}", "&cd", "M", "&cm2", "7.0");
        hit("sentNonInteractionEvent", "{categoryId:c,actionId:a}", "&t", "event", "&ec", "c", "&ea", "a", "&ni", "1");
        hit("sendSocialIntercourse", "{socialNetwork:fb,socialAction:like,socialTarget:t}",
                "&t", "social", "&sn", "fb", "&sa", "like", "&st", "t");
        hit("sendUserTiming", "{category:load,value:'250',variable:v,label:l}",
                "&t", "timing", "&utc", "load", "&utt", "250", "&utv", "v", "&utl", "l");
        hit("sendPurchase", "{name:pass,price:'4.99',transactionId:T1,category:shop,action:buy}", "&t", "event",
                "&ec", "shop", "&ea", "buy", "&pr1nm", "pass", "&pr1pr", "4.99", "&pa", "purchase", "&ti", "T1");
        hit("sendExceptionOne", "{description:d,isFatal:'true'}", "&t", "exception", "&exd", "d", "&exf", "1");
        hit("sendExceptionTwo", "{exception:'bad state'}", "&t", "exception", "&exf", "0");
    }

    // sendUserId's user id is on its event and stays on later hits.
    @Test
    public void userIdStays() throws Exception {
        launch(NAME);
        hit("sendUserId", "{userId:u7,category:c,action:a}", "&t", "event", "&uid", "u7", "&ec", "c");
        hit("sendScreen", "{screenName:Main}", "&uid", "u7");
    }

    // Error path: an unknown eventName, or eventParams that aren't JSON, send nothing.
    @Test
    public void nothingSent() throws Exception {
        launch(NAME);
        assertTrue(send("sendNothing", "{category:c,action:a}").isEmpty());
        assertTrue(send("sendEvent", "category c").isEmpty());
    }
}
