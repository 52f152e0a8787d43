/*
 * Forwards game analytics commands to Firebase Analytics by mapping a command's "ctype" onto an
 * event name and parameter bundle. On Activity creation it initializes Firebase, fetches the
 * installation and messaging tokens, and opens any pending dynamic link. A code 5 command stores a
 * pending request code, and a later code 3 logs the event, reports completion against that stored
 * code and clears it. mFirebaseAnalytics is assigned only in the Create lifecycle branch, so
 * sendCommand and every helper depend on onLifeCycle(Create) having run first.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFirebase implements InterfacePlugin {

    private Activity mContext;
    /**
     * -1 means no request is pending; code 5 sets it and code 3 reports against it and resets it.
     */
    private int curRequestCode= -1;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Written from the messaging-token callback in Create, so it stays null until that task
     * succeeds and keeps the old value if a later request fails.
     */
    private String mRefreshedToken;

    public PluginFirebase(){
        // Fetched once at construction and used later as the Context for Firebase, as the Activity
        // that scopes listeners and launches links, and as the VelverelActivity that receives the
        // token.
        mContext = PluginUtils.getInstance().getMainActivity();
    }

    @Override
    public String getPluginInfo() {
        return "PluginFirebase";
    }

    @Override
    public int getPluginFunc() {
        return 40;
    }

    @Override
    public void setDebugMode(boolean val) {
    }

    @Override
    public void changeConfigs(JSONObject configs) {
    }

    @Override
    public void sendCommand(int requestCode, int code, JSONObject params) {
        // A missing "ctype" or "params" throws JSONException, which is printed and skips the
        // event, but completion is still reported below.
        if(code== 3){
            try {
                String ctype= params.getString("ctype");
                JSONObject json= params.getJSONObject("params");
                Bundle bundle = new Bundle();
                switch (ctype) {
                        case "c47registration":
                        case "fbregistration":
                        case "ggregistration":
                        case "wcregistration":
                            // The ctype is both the parameter key and the event suffix: ctype
                            // "fbregistration" with pf "x" logs "GP_fbregistration" with
                            // {fbregistration: "x"}.
                            bundle.putString(ctype,json.optString("pf"));// 渠道：platform
                            mFirebaseAnalytics.logEvent("GP_"+ctype, bundle);
                            break;
                        case "baseachieved":
                            bundle.putString("level", json.optString("level"));// 基地升级等级,过关关卡数
                            mFirebaseAnalytics.logEvent("level_up", bundle);
                            break;
                        // 用户加载游戏数据完毕(TOKEN),记录虚拟身份
                        case "userinfo":
                            setUserProperty(json);
                            break;
                        case "tutorial":
                            bundle.putString("content", json.optString("gid"));// 新手关卡索引
                            mFirebaseAnalytics.logEvent("tutorial_complete", bundle);
                            break;
                        // 用户登录页
                        case "login":
                            logEvent(json,"GP_custom_loginloading");
                            break;
                        case "prebuy":
                            bundle.putString("item_id", json.optString("itemId"));// 产品id
                            bundle.putString("currency", json.optString("currency"));  // 货币符号
                            bundle.putString("price", json.optString("price"));// 货币金额
                            mFirebaseAnalytics.logEvent("begin_checkout", bundle);
                            break;
                        case "overbuy":
                            // getInt throws if "success" is missing or not numeric, which skips to
                            // the catch; any value other than 1 logs nothing.
                            if (json.getInt("success") == 1) {
                                bundle.putString("item_id", json.optString("itemId"));// 产品id
                                bundle.putString("currency", json.optString("currency"));  // 货币符号
                                bundle.putString("price", json.optString("price"));// 货币金额
                                mFirebaseAnalytics.logEvent("purchase", bundle);
                            }
                            break;
                        // 第二天以后的用户留存
                        case "dayretention":
                            statRetention(json);
                            break;
                        // 线上奖励
                        case "onlinereward":
                            logEvent(json, "GP_custom_3onlinereward");
                            break;
                        case "dailypoints":
                            logEvent(json, "GP_custom_350dailytask");
                            break;
                        case "goldnums":
                            statGoldNums(json);
                            break;
                        // 注册不单独记录事件
                        case "register":
                            break;
                        default:
                            // Unrecognized ctypes are logged under their own name, with every key
                            // of the nested params copied as a string parameter.
                            logEvent(json, ctype);
                            break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reports result 0 with the code saved by the last code 5, not with this call's
            // requestCode; without a preceding code 5 it reports with -1. Clearing afterwards lets
            // the next code 5 be accepted.
            PluginUtils.onPluginResultAsync(this.curRequestCode, 0, null);
            this.curRequestCode = -1;
        }else if(code==5){
            // Only one request can be pending: a second code 5 before the matching code 3 is
            // answered at once with result 2, and the stored code is kept.
            if(this.curRequestCode>=0){
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }
            this.curRequestCode = requestCode;
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle status, Bundle bundle) {
        switch (status) {
            case Create:{
                try {
                    // Catching IllegalStateException keeps a repeated Create from aborting the
                    // token, analytics and link setup that follows.
                    FirebaseApp.initializeApp(mContext);
                    FirebaseInstallations.getInstance().getId()
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                String id = task.getResult();
                            });
                } catch (IllegalStateException e) {
                    // 重复初始化
                }
                // getToken(false) asks for the installation auth token without forcing a refresh;
                // only success is logged, and failures have no effect.
                FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        if (!task.isSuccessful()) {
                            if (task.getException() instanceof FirebaseInstallationsException) {
                            }
                        } else {
                            MoYuLog.i("FCM1----token received");
                        }
                    }
                });
                // Obtain the FirebaseAnalytics instance.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                // 拿到Firebase dynamic links(Firebase短链)
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(mContext.getIntent())
                        .addOnSuccessListener(mContext, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData data) {
                                // A null result means the launching intent carried no pending
                                // dynamic link. These listeners are bound to mContext, so the
                                // Tasks API drops them once that Activity stops.
                                if (data == null) {
                                    MoYuLog.i("getInvitation: no data");
                                    return;
                                }
                                // Get the deep link
                                Uri deepLink = null;
                                // Extract invite
                                FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(data);
                                if (invite != null) {
                                    String invitationId = invite.getInvitationId();
                                }
                                // Handle the deep link
                                if (data != null) {
                                    // The link is re-dispatched as an ACTION_VIEW intent so the
                                    // system routes it to an activity registered for that URI; if
                                    // none exists, startActivity throws ActivityNotFoundException
                                    // inside this callback.
                                    deepLink = data.getLink();
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(deepLink);
                                    mContext.startActivity(intent);
                                }
                            }
                        })
                        .addOnFailureListener(mContext, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                MoYuLog.i("getDynamicLink:onFailure");
                            }
                        });
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // On failure the callback returns early, so neither the field nor the
                            // device info is updated.
                            mRefreshedToken = task.getResult();
                            // The token is published to the device info under the key
                            // "fireBaseToken".
                            VelverelActivity.setDeviceInfo("fireBaseToken",mRefreshedToken);
                            MoYuLog.i("FCM2----token received");
                        });
                // Lets Firebase Messaging generate tokens automatically at later app starts
                // without waiting for an explicit request.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // 封装事件片段
    private void logEvent(JSONObject json,String eventType) {
        // Every key is copied with optString, so numbers, booleans and nested objects arrive as
        // their string form. An empty object logs the event with an empty bundle.
        Iterator<String> iterator= json.keys();
        Bundle bundle = new Bundle();
        while(iterator.hasNext()) {
            String key= iterator.next();
            bundle.putString(key, json.optString(key));
        }
        mFirebaseAnalytics.logEvent(eventType, bundle);
    }

    public void setUserProperty(JSONObject jsonObject) {
        try {
            // "uid" is required: if it is missing, getString throws and neither the user property
            // nor the "GP_custom_active" event is sent.
            mFirebaseAnalytics.setUserProperty("uid", jsonObject.getString("uid"));
            logEvent(jsonObject,"GP_custom_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void statGoldNums(JSONObject jsonObject){
        // The gold value is spliced into the event name: gold "5" gives "GP_custom_5Kgoldnumber".
        // A missing key gives "GP_custom_Kgoldnumber", because optString returns an empty string.
        String goldCount=jsonObject.optString("gold");
        logEvent(jsonObject,String.format("%s%s%s","GP_custom_",goldCount,"Kgoldnumber"));
    }

    public void statRetention(JSONObject jsonObject){
        // day "2" logs "GP_custom_2dayretention"; all of jsonObject, including "day", is also sent
        // as parameters.
        String day=jsonObject.optString("day");
        logEvent(jsonObject,String.format("%s%s%s","GP_custom_",day,"dayretention"));
    }

}
