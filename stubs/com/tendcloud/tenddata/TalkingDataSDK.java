/*
 * Stand-in for the TalkingData analytics SDK: keeps every call it gets (name and arguments, the
 * Context left out) in the order made; the OAID is made locally with UUID, once per app data.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each SDK method here only appends a Call, its name and arguments, to one static list that lasts
 * for the process and is never cleared; getCalls returns a copy taken under the class lock.
 * getOAID makes a random UUID once and keeps it in SharedPreferences.
 */
public class TalkingDataSDK {
    private static final List<Call> calls = new ArrayList<>();

    /** One call made to the SDK. */
    public static class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + " " + args;
        }
    }

    private static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }

    public static void initSDK(Context context, String appId, String channelId, String custom) {
        record("initSDK", appId, channelId, custom);
    }

    public static void startA(Context context) {
        record("startA");
    }

    public static void setReportUncaughtExceptions(boolean enabled) {
        record("setReportUncaughtExceptions", enabled);
    }

    public static synchronized String getOAID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("talkingdata_stand_in", Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).apply();
        }
        record("getOAID", oaid);
        return oaid;
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onRegister(String uid, TalkingDataProfile profile, String invitationCode) {
        record("onRegister", uid, profile, invitationCode);
    }

    public static void onLogin(String uid, TalkingDataProfile profile) {
        record("onLogin", uid, profile);
    }

    public static void onEvent(Context context, String eventId, double value, Map<String, Object> eventData) {
        record("onEvent", eventId, value, eventData);
    }

    public static void onPlaceOrder(TalkingDataOrder order, String uid) {
        record("onPlaceOrder", order, uid);
    }

    public static void onOrderPaySucc(TalkingDataOrder order, String paymentType, String uid) {
        record("onOrderPaySucc", order, paymentType, uid);
    }

    public static void onCancelOrder(TalkingDataOrder order) {
        record("onCancelOrder", order);
    }
}
