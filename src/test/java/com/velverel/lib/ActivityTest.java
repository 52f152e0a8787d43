/*
 * The activity's jobs: start, device info, splash, dialogs, web page, links, mail, clipboard,
 * window flags, vibration, network state and the in-app review.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverel.GameTest;
import com.velverel.NativeGame;
import com.velverel.plugin.PluginUtils;
import com.google.android.play.core.review.ReviewManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests the activity's jobs. Each test starts VelverelActivity through GameTest.launch and drives
 * the static entry points the native game calls. It checks the outcome through Robolectric
 * shadows: started intents, the latest dialog, window flags and system services. Calls back into
 * native code are checked through NativeGame.calls. Many entry points hand their work to the main
 * thread, so idle(0) comes before the asserts that depend on it.
 */
public class ActivityTest extends GameTest {

    private Intent nextStarted() {
        // Each call takes the oldest intent not yet read, so consecutive calls see consecutive
        // starts, and null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Job 1 and 2: the start, its window, game view, splash and the device info the game reads.
    @Test
    public void startShowsGameViewSplashAndDeviceInfo() throws Exception {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(Cocos2dxGLSurfaceView.getInstance() instanceof LuaGLSurfaceView);
        assertEquals(activity, PluginUtils.getInstance().getMainActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The game view is the content's first child and the splash its second, so the splash is
        // drawn above the game.
        assertEquals(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        View splash = content.getChildAt(1);
        assertTrue(splash instanceof ImageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        VelverelActivity.hideSplash();
        // The splash is still visible until idle(0) runs the queued main-thread work.
        idle(0);
        assertEquals(View.GONE, splash.getVisibility());

        JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
        for (String key : new String[]{"deviceId", "country", "language", "model", "version", "name", "availMem"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("Heroes", info.getString("name"));
        String deviceId = VelverelActivity.getDeviceid();
        assertEquals(deviceId, info.getString("deviceId"));
        // setDeviceInfo adds a new key and also overrides one the activity filled in, such as
        // name.
        VelverelActivity.setDeviceInfo("k", "v");
        VelverelActivity.setDeviceInfo("name", "other");
        info = new JSONObject(VelverelActivity.getDeviceInfo());
        assertEquals("v", info.getString("k"));
        assertEquals("other", info.getString("name"));

        // No id from Android: the kept UUID, the same on the next start.
        controller.pause().stop().destroy();
        // The relaunch shares the app's storage with the first one, so the kept UUID is read back
        // instead of a new one being made.
        launch();
        assertEquals(deviceId, VelverelActivity.getDeviceid());
    }

    // Job 2: the advertising id, read from Play services' service over its binder, joins the device info.
    @Test
    public void advertisingIdJoinsDeviceInfo() throws Exception {
        // The fake service follows AdvertisingIdClient's protocol. enforceInterface fails without
        // the descriptor token, and code 1, FIRST_CALL_TRANSACTION, answers the id. Any other code
        // echoes back the int the client wrote.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-1234");
                } else {
                    reply.writeInt(data.readInt());
                }
                return true;
            }
        };
        // The action and package must equal those AdvertisingIdClient builds, or the shadow won't
        // route its bindService to this binder.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        launch();
        // The id is read on another thread. The loop polls up to 100 times, idling the looper so
        // onServiceConnected is delivered and sleeping 20 ms each time, about two seconds at most.
        for (int i = 0; i < 100 && !new JSONObject(VelverelActivity.getDeviceInfo()).has("adId"); i++) {
            idle(0);
            Thread.sleep(20);
        }
        assertEquals("ad-1234", new JSONObject(VelverelActivity.getDeviceInfo()).getString("adId"));
    }

    // Job 7: hideVirtualButtonPublic hides the navigation bar, sticky immersive.
    @Test
    public void hideVirtualButtonSetsImmersiveFlags() {
        launch();
        // Clearing the flags first means the assert sees only what hideVirtualButtonPublic sets.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.hideVirtualButtonPublic();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The mask compares just these two flags, so other flags set alongside don't fail the
        // test.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    // Job 5: showAlert; the back key does not close it, value 2 pauses and ends the process.
    @Test
    public void showAlertEndsProcessOnlyForValueTwo() {
        launch();
        VelverelActivity.showAlert("t", "one button", 1, "OK", 0, null);
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With one button the negative button still exists but is GONE.
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The back key leaves it showing, since the alert can't be cancelled.
        alert.onBackPressed();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(alert.isShowing());
        // The positive button carries value 0, which dismisses without ending the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        VelverelActivity.showAlert("t", "two buttons", 1, "Later", 2, "Quit");
        idle(0);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button carries value 2, which ends the process.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The killed-process record is static, so clearing it keeps later tests from seeing this
        // kill.
        ShadowProcess.clearKilledProcesses();
    }

    // Job 5: showAlertJson; clicks reach alertCallback through the GL thread.
    @Test
    public void showAlertJsonReportsClicks() {
        launch();
        VelverelActivity.showAlertJson("{\"title\":\"t\",\"msg\":\"m\",\"buttons\":[\"a\",\"b\",\"c\"]}");
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("m", shadowOf(alert).getMessage());
        // "c" is the third button and sits in the neutral slot. The game receives
        // AlertDialog.BUTTON_NEUTRAL's value, -3, as the index.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals("alertCallback -3", NativeGame.calls.get(NativeGame.calls.size() - 1));

        VelverelActivity.showAlertJson("{\"title\":\"t\",\"list\":[\"x\",\"y\"],\"buttons\":[\"a\"]}");
        idle(0);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        // A list click reports the item's position: item 1 ("y") gives alertCallback 1.
        shadowOf(alert).clickOnItem(1);
        idle(0);
        assertEquals("alertCallback 1", NativeGame.calls.get(NativeGame.calls.size() - 1));

        VelverelActivity.showAlertJson("{\"title\":\"none\",\"msg\":\"m\"}");
        idle(0);
        // JSON with no buttons shows no dialog, so the latest is still the list dialog.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    // Job 6: showWebView loads the page with its title; back steps back, then closes.
    @Test
    public void showWebViewLoadsPageAndCloses() {
        launch();
        // "1" allows closing, so the bar with back and close buttons is shown.
        VelverelActivity.showWebView("News", "https://example.com/news/today", "1");
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CSWebView && dialog.isShowing());
        assertEquals("News", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        WebView webView = dialog.findViewById(R.id.webview);
        assertEquals("https://example.com/news/today", shadowOf(webView).getLastLoadedUrl());
        // While the page can go back, the back button steps back once and the dialog stays.
        shadowOf(webView).setCanGoBack(true);
        dialog.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // With no history left, the same button closes the dialog.
        dialog.findViewById(R.id.back).performClick();
        assertFalse(dialog.isShowing());

        VelverelActivity.showWebView("Rules", "https://example.com/rules", "0");
        idle(0);
        dialog = ShadowDialog.getLatestDialog();
        // "0" hides the bar that holds the back and close buttons.
        assertEquals(View.GONE, dialog.findViewById(R.id.relayout).getVisibility());
    }

    // Error paths of the web page: a load or certificate error closes it, also with no delegate; a
    // redirect that the delegate claims closes it with the spinner of the page still loading.
    @Test
    public void webViewClosesOnErrorsAndClaimedRedirect() {
        launch();
        for (int i = 0; i < 2; i++) {
            // A null delegate is passed here. Pass 0 sends a load error and pass 1 a certificate
            // error, and both must still dismiss.
            WebViewDialog dialog = new WebViewDialog(activity, "https://example.com/a", null, true);
            dialog.show();
            WebView web = dialog.findViewById(R.id.webview);
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (i == 0) {
                client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", "https://example.com/a");
            } else {
                client.onReceivedSslError(web, Shadow.newInstanceOf(SslErrorHandler.class), null);
            }
            assertFalse(dialog.isShowing());
        }
        WebViewDialog dialog = new WebViewDialog(activity, "https://example.com/a", new WebViewDialog.WebViewDialogDelegate() {
            @Override
            public void closeWebView() {
            }

            @Override
            public boolean checkRedirectUrl(String url) {
                return url.startsWith("game://");
            }
        }, true);
        dialog.show();
        WebView web = dialog.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page start on an unclaimed URL shows the loading spinner, which becomes the latest
        // dialog.
        client.onPageStarted(web, "https://example.com/a", null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageStarted(web, "game://done", null);
        assertFalse(dialog.isShowing() || spinner.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    // Job 7: openURL, with the facebook page app when one handles it.
    @Test
    public void openUrlStartsView() {
        launch();
        // "notification" is not a URL, so nothing is started.
        VelverelActivity.openURL("notification");
        assertNull(nextStarted());
        VelverelActivity.openURL("https://example.com/a");
        assertEquals("https://example.com/a", nextStarted().getDataString());
        String profile = "https://www.facebook.com/profile.php?id=42";
        VelverelActivity.openURL(profile);
        // With no handler for the page scheme, the profile link opens as given.
        assertEquals(profile, nextStarted().getDataString());

        Intent fb = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("fb://page/42"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.facebook.katana";
        handler.activityInfo.name = "Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(fb, handler);
        VelverelActivity.openURL(profile);
        assertEquals("fb://page/42", nextStarted().getDataString());
    }

    // Job 7: clipboard, mail (chooser, or the web link on Xiaomi), keepAwaken, shakeTime.
    @Test
    public void clipboardMailAwakeAndVibration() throws Exception {
        launch();
        VelverelActivity.pasteBoardString("code 123");
        idle(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is set by posted work, hence the idle(0) before the read.
        assertEquals("code 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        VelverelActivity.sendEmail("a@b.c", "Hi", "Body");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.selectEmail), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // "Hi" and "Body" need no escaping, so the mailto data shows them as given.
        assertEquals("mailto:a@b.c?subject=Hi&body=Body", mail.getDataString());
        String brand = Build.BRAND;
        // BRAND is changed by reflection to reach the web-link branch and restored in finally so
        // later tests see the real value.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Redmi");
        try {
            assertEquals("Redmi", VelverelActivity.getDeviceBrand());
            VelverelActivity.sendEmail("a@b.c", "Hi there", "x&y");
            // The web link form-encodes its fields: '@' becomes %40, a space '+' and '&' %26.
            assertTrue(nextStarted().getDataString().endsWith("mail?to=a%40b.c&subject=Hi+there&body=x%26y"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }

        VelverelActivity.keepAwaken(true);
        idle(0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        VelverelActivity.keepAwaken(false);
        idle(0);
        // keepAwaken(false) clears the flag again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        VelverelActivity.shakeTime(300);
        idle(0);
        // The vibrator receives the duration as given, in milliseconds.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    // Job 7: checkNetworkState: none 0, mobile 1, Wi-Fi 2, other 3.
    @Test
    public void checkNetworkStateByType() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The index i maps to the expected state i + 1, so mobile gives 1, Wi-Fi 2 and Ethernet,
        // standing for any other type, 3.
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(i + 1, VelverelActivity.checkNetworkState());
        }
        // No active network gives 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, VelverelActivity.checkNetworkState());
    }

    // Job 7: showLocalRate requests the review, then launches it; a failed request logs its code.
    @Test
    public void showLocalRateLaunchesReview() {
        launch();
        // The count is taken first because the launched-flows list can already hold entries, so
        // only the change is checked.
        int launched = ReviewManager.getLaunchedFlows().size();
        VelverelActivity.showLocalRate();
        idle(0);
        // With no store package installed the request fails, nothing is launched and the first log
        // line carries error code -1.
        assertEquals(launched, ReviewManager.getLaunchedFlows().size());
        assertTrue(ShadowLog.getLogsForTag("showLocalRate").get(0).msg.contains("error code:-1"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // With the store package installed the request succeeds, one more flow is launched and a
        // second log line reports success.
        shadowOf(activity.getPackageManager()).installPackage(store);
        VelverelActivity.showLocalRate();
        idle(0);
        assertEquals(launched + 1, ReviewManager.getLaunchedFlows().size());
        assertEquals("comment success", ShadowLog.getLogsForTag("showLocalRate").get(1).msg);
    }
}
