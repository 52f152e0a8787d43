/*
 * Hosts the cocos2d-x game and offers static helpers that the game calls, all through the static
 * me reference; most helpers return early while it is null. onCreate fills the shared mDeviceInfo
 * JSON, which getDeviceInfo serialises. It also starts plugins and the image picker, and a few
 * seconds later asks for notification and exact-alarm permissions. Lifecycle events and activity
 * results are forwarded to PluginUtils. Local notifications are kept as a time-ordered list in
 * shared preferences, with an alarm set only for the earliest one. Dialog clicks are passed to
 * native code on the GL thread.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {
    /**
     * Set only when no instance is stored yet, so a later instance does not replace an earlier
     * live one; any instance's onDestroy sets it back to null.
     */
    private static VelverelActivity me = null;
    /**
     * Shared by all static helpers and written both in onCreate and from the advertising-id
     * thread, so getDeviceInfo may return it with or without adId.
     */
    private static JSONObject mDeviceInfo = new JSONObject();
    private static String mDeviceId;
    private static final String[] NARMAL_PHONE = {"com.android.email", "com.android.email.activity.MessageCompose"};
    private static final String[] MIUI_PHONE = {"com.android.email", "com.kingsoft.mail.compose.ComposeActivity"};
    private static final String[] SAMSUNG_PHONE = {"com.samsung.android.email.provider", "com.samsung.android.email.composer.activity.MessageCompose"};

    private static ImageView sSplashBgImageView = null;

    /**
     * Both are implemented in native code; alertCallback receives the dialog's which value from
     * onClick.
     */
    public static native void sendEvent(int x, int y, String data);
    public static native void alertCallback(int idx);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (me == null) {
            me = this;
        }
        showSplash();

        makeWindowFullScreen();

        String country = Locale.getDefault().getCountry();
        // Called first so that deviceId, with its UUID fallback, is present before the remaining
        // fields are added below.
        getDeviceInfoMethod(StaticUtil.getDeviceId(this), country);

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long availMemSize = memoryInfo.availMem;
        // Converts bytes to megabytes by integer division; for example, 3221225472 bytes become
        // 3072.
        availMemSize /= (1024 * 1024);

        PackageManager manager = getApplicationContext().getPackageManager();
        ApplicationInfo info = this.getApplicationInfo();

        Log.d("VelverelActivity", "onCreate");
        try {
            mDeviceInfo.put("platform", "android");
            mDeviceInfo.put("country", country);
            mDeviceInfo.put("language", Locale.getDefault().getLanguage()+"_"+country);
            mDeviceInfo.put("model", Build.MODEL);
            mDeviceInfo.put("version", Build.VERSION.SDK_INT);
            mDeviceInfo.put("name", manager.getApplicationLabel(info).toString());
            mDeviceInfo.put("availMem",availMemSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts a background lookup and returns at once, so adId lands in mDeviceInfo some time
        // after onCreate finishes.
        getAdId();
        getFaceBookKey();
        Log.e("mDeviceInfo", mDeviceInfo.toString());

        // Plugins get the activity, the GL view and the saved state here, and later receive every
        // lifecycle event forwarded in the overrides below.
        PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);

        ImagePicker.getInstance().init(this);

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String sCurrentBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        Log.d("txOpenSLES", "sampleRate:" + sampleRate + " PROPERTY_OUTPUT_FRAMES_PER_BUFFER:" + sCurrentBuffer);

        //延迟3秒后申请通知权限，成功后再申请精确闹钟权限
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait happens on this worker thread so onCreate is not held up; an
                    // interruption only cuts the wait short.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                NotificationManager nManager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
                // The SDK check comes first, so areNotificationsEnabled is only called from N on,
                // and the permission is requested only while notifications are off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nManager.areNotificationsEnabled()) {
                    StaticUtil.requestPermission(me, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 40, new StaticUtil.ZbPermissionCallback() {
                        @Override
                        public void permissionSuccess(int requestCode) {
                            //权限申请成功回调。
                            if (requestCode == 40) {
                                AlarmManager clockManager = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
                                //申请精确闹钟权限
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !clockManager.canScheduleExactAlarms()) {
                                    StaticUtil.requestPermission(me, new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, 50, new StaticUtil.ZbPermissionCallback() {
                                        @Override
                                        public void permissionSuccess(int requestCode) {

                                        }

                                        @Override
                                        public void permissionFail(int requestCode) {

                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void permissionFail(int requestCode) {
                            //权限申请失败回调。
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Hides the status bar on every version. From P on, it also lets content extend into the
     * display cutout and sets immersive-sticky flags, so swiped-in system bars hide again.
     */
    private void makeWindowFullScreen() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            ApiModelHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
            getWindow().setAttributes(lp);

            int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    /**
     * 获取facebook登录需要的key值
     */
    void getFaceBookKey(){
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                try {
                    // "SHA" selects SHA-1, and each signing certificate's digest is logged as
                    // Base64; lookup failures are ignored, so nothing is logged in that case.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.e("tyl", "KeyHash=" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                } catch (NoSuchAlgorithmException e) {
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
    /**
     * Runs the advertising-id lookup off the UI thread; on any exception the error is logged and
     * adId stays absent from mDeviceInfo.
     */
    private void getAdId() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                AdvertisingIdClient.AdInfo adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(me);
                    String idStr = adInfo.getId();
                    boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    mDeviceInfo.put("adId",idStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取deviceid
     */
    private void getDeviceInfoMethod(String deviceId,String country){
        // A null id from StaticUtil.getDeviceId is replaced by StaticUtil.getUUID before it is
        // stored in both mDeviceId and deviceInfo.
        if (deviceId == null) {
            deviceId = StaticUtil.getUUID(this);
        }
        mDeviceId = deviceId;

        Log.e("VelverelActivity", "onCreate");
        try {
            mDeviceInfo.put("deviceId", mDeviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("mDeviceInfo", mDeviceInfo.toString());
    }

    /**
     * Stays null until onCreate has run.
     */
    public static String getDeviceid() {
        return mDeviceId;
    }


    public static String getDeviceInfo() {

        Log.e("VelverelActivity", "getDeviceInfo");
        return mDeviceInfo.toString();
    }
    /**
     * Stores the value as a string, replacing any earlier value under the same key, including the
     * fields set in onCreate.
     */
    public static void setDeviceInfo(String key,String value){
        try {
            mDeviceInfo.put(key,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("setDeviceInfo", mDeviceInfo.toString());
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so that static helpers called afterwards see no activity and
        // return early.
        me = null;
        super.onDestroy();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
        makeWindowFullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StaticUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The game renders through a LuaGLSurfaceView rather than the base Cocos2dxGLSurfaceView.
        return new LuaGLSurfaceView(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plugins get the result first and super sees only what they did not handle, while the
        // image picker receives every result.
        if (!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs me set and must run on the UI thread; the logo fills the content area, centred and
     * scaled down only if it does not fit.
     */
    private static void showSplash() {
        sSplashBgImageView = new ImageView(me);
        sSplashBgImageView.setImageResource(R.drawable.logo);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        me.addContentView(sSplashBgImageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT));
    }

    /**
     * The splash view is only set to GONE, not removed, and nothing happens if showSplash never
     * ran.
     */
    public static void hideSplash() {
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sSplashBgImageView != null) {
                    sSplashBgImageView.setVisibility(View.GONE);
                }
            }
        });
    }
    public static void openURL(String url) {
        if (me == null) {
            return;
        }

        // The literal "notification" is ignored, so no activity is launched for it.
        if(url.equals("notification")){
            return;
        }

        PackageManager pm = me.getPackageManager();
        Intent it = new Intent("android.intent.action.VIEW");
        if(url.contains("https://www.facebook.com/profile.php?id=")){
            String msgId = url.split("=")[1];
            Uri uri = Uri.parse("fb://page/" + msgId);
            it.setData(uri);
            List<ResolveInfo> ris = pm.queryIntentActivities(it,PackageManager.MATCH_DEFAULT_ONLY);
            if (ris.size() == 0){
                uri = Uri.parse(url);
                it.setData(uri);
            }
        }
        else{
            Uri uri = Uri.parse(url);
            it.setData(uri);
        }

        me.startActivity(it);
    }
    public static void pasteBoardString(final String content) {
        if (me ==null)
        {
            return;
        }
        // The clipboard is written on the UI thread; the call does nothing while me is null.
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 创建ClipData
                ClipData clip = ClipData.newPlainText("label", content);
// 添加ClipData 到 ClipboardManager
                ClipboardManager clipboard = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
            }
        });

    }
    public static void sendEmail(String recipient, String subject,
                                 String message) throws UnsupportedEncodingException {
        if (me == null) {
            return;
        }
        //小米和红米使用H5页面跳转
        String OEM_NAME = getDeviceBrand().toUpperCase();
        // The brand test is case-insensitive through upper-casing; matched brands get a web page
        // opened through openURL, with to, subject and body URL-encoded, instead of an email app.
        if(OEM_NAME.contains("XIAOMI") || OEM_NAME.contains("REDMI")){
            String openUrl = "http://chat.example:9983/promotion/mail?to=" +
                    URLEncoder.encode(recipient, "utf-8") +
                    "&subject=" +
                    URLEncoder.encode(subject, "utf-8") +
                    "&body=" +
                    URLEncoder.encode(message, "utf-8") ;
            openURL(openUrl);
            return;
        }

        // The mailto URI carries subject and body URI-encoded, and the same values are also passed
        // as extras for apps that read those instead.
        StringBuffer sb = new StringBuffer();
        sb.append("mailto:"+recipient);
        sb.append("?subject=").append(Uri.encode(subject));
        sb.append("&body=").append(Uri.encode(message));
        Uri uri = Uri.parse(sb.toString());
        Intent intent= new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ recipient });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // A chooser titled with the selectEmail string lets the user pick the mail app.
        me.startActivity(Intent.createChooser(intent, me.getResources().getString(R.string.selectEmail)));

    }
    static public String getDeviceBrand() {
        Log.e("--\u83b7\u53d6\u624b\u673a\u5382\u5546--:", android.os.Build.BRAND);
        return android.os.Build.BRAND;
    }

    private static int notifyNum = 0;
    /**
     * Used as the request code of the PendingIntent that clearLocalNotification cancels: the one
     * that postNotification and LocalNotificationReceiver set every alarm with.
     */
    private static int deleteNum = 177311;

    /**
     * 推送本地通知，按触发时间保存到本地，新通知最早触发时设置闹钟
     *
     * @param delay 推送的延迟时间，单位秒。
     * @param jsonStr 通知内容，或如下格式的JSON：
     * {"content":"...",
     *  "subject":"...","sound":"...",
     *  "badge":true,
     *  "title":"..."}
     *
     */
    public static void postNotification(int delay, String jsonStr) {
        if (me == null) {
            return;
        }
        // Key "n" holds the entry count, and keys "n0" to "n{count-1}" hold tab-separated entries
        // of time, content, sound, title, subject and badge, ordered from latest to earliest
        // trigger time.
        SharedPreferences sharedPreferences = me.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        int maxSize = sharedPreferences.getInt("n", 0);
        String sound = null;
        String content = jsonStr;
        String subject = null;
        String title = null;
        boolean badge = true;
        // A plain string is used as the content. A string starting with '{' is parsed as JSON with
        // a required content field; a parse failure keeps the raw string as content, plus any
        // fields read before the failure.
        if (jsonStr.startsWith("{")) {
            try {
                JSONObject jobj = new JSONObject(jsonStr);
                if (jobj.has("badge")) {
                    badge = jobj.getBoolean("badge");
                }
                if (jobj.has("title")) {
                    title = jobj.getString("title");
                }
                if (jobj.has("subject")) {
                    subject = jobj.getString("subject");
                }
                if (jobj.has("sound")) {
                    sound = jobj.getString("sound");
                }
                content = jobj.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            content = jsonStr;
        }
        // delay * 1000 is computed in int arithmetic, so delays are exact only up to 2147483
        // seconds.
        long triggerAtMillis = System.currentTimeMillis() + delay * 1000;
        int pos;
        // Finds the first stored entry that fires earlier than the new one; a missing or
        // shorter-than-10-character entry ends the call without saving anything.
        for (pos = 0; pos < maxSize; ++pos) {
            String kv = sharedPreferences.getString("n" + pos, null);
            if (kv == null || kv.length() < 10) {
                return;
            }
            String[] values = kv.split("\t");
            if (Long.parseLong(values[0]) < triggerAtMillis) {
                break;
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Entries from pos on shift up one slot. For example, stored times 300 and 200 with a new
        // time of 250 give pos 1 and the list 300, 250, 200; a new time of 100 gives pos 2 and is
        // appended. An equal time goes after existing ones.
        for (int i = maxSize; i > pos; --i) {
            editor.putString("n" + i, sharedPreferences.getString("n"  + (i - 1), null));
        }

        String value = triggerAtMillis +"\t"+content+"\t"+((sound==null)?"":sound)
                +"\t"+((title==null)?"":title)+"\t"+((subject==null)?"":subject)+"\t"
                + (badge?"true":"false");
        editor.putString("n" + pos, value);
        editor.putInt("n", maxSize + 1);
        editor.putString("localClass", me.getClass().getName());
        editor.commit();

        // Only a new earliest entry, which lands at the end of the list, replaces the pending
        // alarm; later entries just wait in storage.
        if (pos == maxSize) {
            AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(me, LocalNotificationReceiver.class);
            intent.setAction("lib.action.notify");
            intent.putExtra("content", content);
            intent.putExtra("when", triggerAtMillis);
            intent.putExtra("class", me.getClass().getName());
            intent.putExtra("num", pos);
            if (sound != null) {
                intent.putExtra("sound", sound);
            }
            if (title != null) {
                intent.putExtra("title", title);
            }
            if (subject != null) {
                intent.putExtra("subject", subject);
            }
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The fixed request code makes every call address the same PendingIntent, so the
                // cancel below removes any alarm set earlier through it; FLAG_UPDATE_CURRENT puts
                // this entry's extras in it.
                pendingIntent = PendingIntent.getBroadcast(me, 177311, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(me, 177311, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            am.cancel(pendingIntent);
            //没有精确闹钟权限时不设置闹钟
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M on, setExactAndAllowWhileIdle lets the alarm fire even while the device
                // is idle; older versions use setExact.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            }
        }
    }

    /**
     * 清除本地推送
     */
    public static void clearLocalNotification() {
        if (me == null) {
            return;
        }
        // Cancels the alarm and all shown notifications, then deletes every stored entry and the
        // count, so the next postNotification starts from an empty list.
        AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(me, LocalNotificationReceiver.class);
        intent.setAction("lib.action.notify");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(me, deleteNum, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(me, deleteNum, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        am.cancel(pendingIntent);
        NotificationManager mNotificationManager =  (NotificationManager)
                me.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        SharedPreferences sharedPreferences = me.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        int maxSize = sharedPreferences.getInt("n", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i = 0; i < maxSize; ++i) {
            mNotificationManager.cancel(i);
            editor.remove("n" + i);
        }
        editor.remove("n");
        editor.commit();
    }

    public static void keepAwaken (boolean on) {
        if (me != null) {
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Window flags are changed on the UI thread, which owns the window.
                    if (on) {
                        me.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        me.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
    }

    //--震动
    public static void shakeTime(final int mills) {
        if (me != null) {
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Vibrator vibrator = (Vibrator) me.getSystemService(Service.VIBRATOR_SERVICE);
                    // The argument is a duration in milliseconds; the deprecated single-argument
                    // vibrate is covered by the class-level suppression.
                    vibrator.vibrate(mills);
                }
            });
        }
    }

    // 返回 0:无网络 1:移动网络 2:wifi 3:其他
    public static int checkNetworkState() {
        if (me == null) {
            return 0;
        }

        // 创建连接管理器
        ConnectivityManager con = (ConnectivityManager)
                me.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取当前活动的网络连接
        NetworkInfo info = con.getActiveNetworkInfo();
        // No active network gives 0; any type other than mobile or Wi-Fi, such as Ethernet, gives
        // 3.
        if (info != null) {
            int type = info.getType();

            if (type == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 0;
        }
    }

    /**
     * which is -1, -2 or -3 for the positive, negative or neutral button, or the item index in
     * list dialogs; it is handed to native code on the GL thread instead of the UI thread where
     * the click arrives.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                alertCallback(which);
            }
        });
    }

    public static void showAlert(String title, String msg, int val1, String tag1,
                                 int val2, String tag2) {
        if (me == null) {
            return;
        }
        // The dialog is built and shown inside the CSAlertView constructor, so the instance need
        // not be kept.
        new CSAlertView(me, title, msg, val1, tag1, val2, tag2);
    }

    public static void showWebView(String title, String url, String v2) {
        // The CSWebView is created and shown on the UI thread.
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CSWebView csWebView = new CSWebView(me, title, url, v2);
                csWebView.show();
            }
        });
    }

    public static void showAlertJson(String jsonStr) {
        if (me == null) {
            return;
        }

        try {
            // Expects title, a buttons array and either list or msg. For example, buttons
            // ["OK","Cancel"] give OK as positive (which -1) and Cancel as negative (which -2),
            // with at most three buttons used. A missing field throws JSONException, which is
            // logged, and no dialog appears.
            JSONObject jobj = new JSONObject(jsonStr);
            String title = jobj.getString("title");
            JSONArray jbtn = jobj.getJSONArray("buttons");
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
            alertBuilder.setTitle(title);
            if (jobj.has("list")) {
                JSONArray jlst = jobj.getJSONArray("list");
                String[] items = new String[jlst.length()];
                for (int i = 0; i < items.length; ++i) {
                    items[i] = jlst.getString(i);
                }
                // List items report their index through the same onClick callback as the buttons.
                alertBuilder.setItems(items, me);
            } else {
                String msg = jobj.getString("msg");
                alertBuilder.setMessage(msg);
            }
            // The first button is required, so an empty buttons array ends in the JSONException
            // handler.
            alertBuilder.setPositiveButton(jbtn.getString(0), me);
            if (jbtn.length() > 1) {
                alertBuilder.setNegativeButton(jbtn.getString(1), me);
            }
            if (jbtn.length() > 2) {
                alertBuilder.setNeutralButton(jbtn.getString(2), me);
            }
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = alertBuilder.create();
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void savePicture(final String filename) {
        // Delegates to ImagePicker's savePicture.
        ImagePicker.getInstance().savePicture(filename);
    }

    public static void showLocalRate() {
        try {
            // Uses the Play in-app review API; the request and the launch finish asynchronously,
            // so only exceptions thrown while starting them reach the catch below.
            final ReviewManager manager = ReviewManagerFactory.create(me);
            //申请评分任务
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    //启动评分任务
                    Task<Void> flow = manager.launchReviewFlow(me, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        Log.e("showLocalRate", "comment success");
                    });
                } else {
                    // There was some problem, log or handle the error code.
                    Exception exception = task.getException(); //获取异常的信息
                    // The code from a ReviewException is logged; any other failure logs a generic
                    // message.
                    if (exception instanceof ReviewException) {
                        int errorCode = ((ReviewException) exception).getErrorCode();//根据getErrorCode返回码区分异常
                        Log.e("showLocalRate", "comment error code:" + errorCode);
                    } else {
                        Log.e("showLocalRate", "comment some other error code");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the inherited hideVirtualButton as a public method.
     */
    public void hideVirtualButtonPublic() {
        hideVirtualButton();
    }

}
