/*
 * Relays game analytics commands to a Google Analytics Tracker taken from the application's
 * default tracker. For a code 3 command, sendCommand reads "eventName" and the JSON text
 * "eventParams", parses the text, and dispatches by name to a helper that builds one hit and sends
 * it through the shared mTracker. Several helpers set the screen name on the tracker before
 * sending, and the tracker keeps that name for later hits as well. On Activity creation, init
 * places an ExceptionReporter in front of the existing default uncaught-exception handler and
 * turns on advertising-id collection and automatic activity tracking. No command reports a result
 * back to the caller.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.game.MultiLinkedApplication;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGoogleAnalytics implements InterfacePlugin {

    private Activity mContext;
    private Tracker mTracker;

    public PluginGoogleAnalytics(){
        mContext=PluginUtils.getInstance().getMainActivity();
        MultiLinkedApplication application= (MultiLinkedApplication) mContext.getApplication();
        // The application must be a MultiLinkedApplication, or the cast throws at construction;
        // the single tracker fetched here is shared by every helper.
        mTracker = application.getDefaultTracker();
    }

    @Override
    public String getPluginInfo() {
        return "PluginGoogleAnalytics";
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public void setDebugMode(boolean val) {
    }

    @Override
    public void changeConfigs(JSONObject configs) {
    }

    @Override
    public void sendCommand(int requestCode,int code, JSONObject params) {
        // Only code 3 is handled. Without "eventName" nothing is sent, unknown names fall through
        // the switch silently, and malformed "eventParams" text throws JSONException, which is
        // printed.
        if(code==3){
            String eventName;
            String eventParams;
            try {
                if(params.has("eventName")){
                    eventName= params.getString("eventName");
                    eventParams= params.getString("eventParams");
                    JSONObject paramJson=new JSONObject(eventParams);
                    switch (eventName){
                        case "sendAdvertise":
                            sendAdvertise(paramJson);
                            break;
                        case "sendExceptionOne":
                            sendExceptionOne(paramJson);
                            break;
                        case "sendExceptionTwo":
                            sendExceptionTwo(paramJson);
                            break;
                        case "customDimension":
                            customDimension(paramJson);
                            break;
                        case "customMetric":
                            customMetric(paramJson);
                            break;
                        case "sendEvent":
                            sendEvent(paramJson);
                            break;
                        case "sentNonInteractionEvent":
                            sentNonInteractionEvent(paramJson);
                            break;
                        case "sendScreen":
                            sendScreen(paramJson);
                            break;
                        case "sendSocialIntercourse":
                            sendSocialIntercourse(paramJson);
                            break;
                        case "sendUserId":
                            sendUserId(paramJson);
                            break;
                        case "sendUserTiming":
                            sendUserTiming(paramJson);
                            break;
                        case "sendPurchase":
                            sendPurchase(paramJson);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendAdvertise(JSONObject paramJson){
        try {
            // The screen name stays set on the tracker. The campaign parameters parsed from
            // campaignUrl are attached only to this one screen-view hit.
            String screenName= paramJson.getString("screenName");
            mTracker.setScreenName(screenName);
            String advertiseUrl= paramJson.getString("campaignUrl");
            HitBuilders.ScreenViewBuilder builder=new HitBuilders.ScreenViewBuilder();
            builder.setCampaignParamsFromUrl(advertiseUrl);
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionOne(JSONObject paramJson){
        try {
            String description= paramJson.getString("description");
            // Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
            // such as "1" or "yes", reports a non-fatal exception.
            boolean isFatal= Boolean.parseBoolean(paramJson.getString("isFatal"));
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(description)
                    .setFatal(isFatal)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionTwo(JSONObject paramJson){
        try {
            // The game sends the exception as text (a string, number or JSON value).
            Exception exception= new Exception(paramJson.getString("exception"));
            // The description comes from StandardExceptionParser, built from the current thread's
            // name and the exception, and the hit is always marked non-fatal.
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(mContext, null)
                                    .getDescription(
                                            Thread.currentThread().getName(),
                                            exception))
                    .setFatal(false)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customDimension(JSONObject paramJson){
        try {
            String screenName= paramJson.getString("screenName");
            // Integer.parseInt throws NumberFormatException, which the JSONException catch does
            // not handle, so a non-numeric index escapes sendCommand.
            int dimensionIndex= Integer.parseInt(paramJson.getString("dimensionIndex"));
            String dimensionName= paramJson.getString("dimensionName");
            mTracker.setScreenName(screenName);
            // The dimension (for example index 1 with value dimensionName) is attached only to
            // this screen view; the screen name set above persists on the tracker.
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(dimensionIndex,dimensionName)
                    .build());
            MoYuLog.i("customDimension");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customMetric(JSONObject paramJson){
        try {
            String screenName= paramJson.getString("screenName");
            int metricIndex= Integer.parseInt(paramJson.getString("metricIndex"));
            // Both the index and the value must be integer text; "3.5" throws
            // NumberFormatException out of this method.
            int metricValue= Integer.parseInt(paramJson.getString("metricValue"));
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomMetric(metricIndex, metricValue)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendEvent(JSONObject paramJson){
        // Only this helper guards against a null tracker; the other helpers would throw
        // NullPointerException instead.
        if(mTracker!=null){
            try {
                String category = paramJson.getString("category");
                String action = paramJson.getString("action");
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action);
                // Label and value are optional. A value of "12" is sent as 12, while non-numeric
                // text throws NumberFormatException past the catch.
                if (paramJson.has("label")) {
                    builder.setLabel(paramJson.optString("label"));
                }
                if (paramJson.has("value")) {
                    builder.setValue(Long.parseLong(paramJson.optString("value")));
                }
                mTracker.send(builder.build());
                MoYuLog.i("sendEvent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sentNonInteractionEvent(JSONObject paramJson){
        try {
            // Reads "categoryId" and "actionId", unlike sendEvent's "category" and "action". The
            // non-interaction flag keeps the hit from counting as user interaction in Google
            // Analytics session metrics.
            String category= paramJson.getString("categoryId");
            String action= paramJson.getString("actionId");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setNonInteraction(true)
                    .build());
            MoYuLog.i("sentNonInteractionEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendScreen(JSONObject paramJson){
        try {
            String screenName= paramJson.getString("screenName");
            mTracker.setScreenName(screenName);
            // The screen view takes the name just set on the tracker, so later hits also carry it
            // until another name is set.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            MoYuLog.i("sendScreen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendSocialIntercourse(JSONObject paramJson){
        try {
            HitBuilders.SocialBuilder builder= new HitBuilders.SocialBuilder()
                    .setNetwork(paramJson.getString("socialNetwork"))
                    .setAction(paramJson.getString("socialAction"));
            // The target is optional; the network and the action are required.
            if(paramJson.has("socialTarget")){
                builder.setTarget(paramJson.optString("socialTarget"));
            }
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserId(JSONObject paramJson){
        try {
            String userId= paramJson.getString("userId");
            // "&uid" is set on the tracker itself, so this event and every later hit from the
            // shared tracker carry the user id.
            mTracker.set("&uid", userId);
            String category= paramJson.getString("category");
            String action= paramJson.getString("action");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserTiming(JSONObject paramJson){
        try {
            // category, value and variable are required; value is timing in milliseconds, parsed
            // with Long.parseLong, so "250" becomes 250.
            HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
                    .setCategory(paramJson.getString("category"))
                    .setValue(Long.parseLong(paramJson.getString("value")))
                    .setVariable(paramJson.getString("variable"));
            if(paramJson.has("label")){
                builder.setLabel(paramJson.optString("label"));
            }
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPurchase(JSONObject paramJson){
        try {
            // A single product is built from name and price; Double.valueOf throws
            // NumberFormatException on non-numeric price text, which is not caught here.
            Product product = new Product()
                    .setName(paramJson.getString("name"))
                    .setPrice(Double.valueOf(paramJson.getString("price")));
            // The purchase action and its transactionId are attached to an event hit rather than a
            // screen view, together with the one product above.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(paramJson.getString("transactionId"));
            HitBuilders.EventBuilder builder= new HitBuilders.EventBuilder()
                    .setCategory(paramJson.getString("category"))
                    .setAction(paramJson.getString("action"))
                    .addProduct(product)
                    .setProductAction(productAction);
            mTracker.send(builder.build());
            MoYuLog.i("sendPurchase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle status, Bundle bundle) {
        switch (status) {
            case Create:
                // Setup runs only on Create; other lifecycle states leave the tracker untouched.
                init();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void init() {
        // The reporter wraps the previous default handler, sends an uncaught exception to
        // mTracker, and then passes it on, so the existing crash handling still runs.
        ExceptionReporter myHandler = new ExceptionReporter(mTracker, Thread.getDefaultUncaughtExceptionHandler(), mContext);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        // 同意收集广告ID
        mTracker.enableAdvertisingIdCollection(true);
        // 自动跟踪Android Activity
        mTracker.enableAutoActivityTracking(true);
    }

}
