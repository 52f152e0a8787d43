/* The Google sign-in plugin (PluginGooglePlus) as the game drives it. */
package com.velverel.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.velverel.GameTest;
import com.velverel.NativeGame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class GooglePlusTest extends GameTest {
    static final String GP = "com/velverel/plugin/PluginGooglePlus", ANN = "{\"id\":\"123\",\"name\":\"Ann\"}";
    static final Intent ACCOUNT = new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, "123")
            .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Ann");
    InterfacePlugin p;

    /** Starts the game, with or without Google Play services, and loads and configures the plugin. */
    private void start(boolean services, String config) throws Exception {
        launch();
        if (services) installServices();
        p = PluginUtils.loadPlugin(GP);
        p.changeConfigs(new JSONObject(config));
    }

    private void installServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    /** Sends a command and returns what the game heard after it (and after the main looper ran). */
    private String send(int req, int type, String params) throws Exception {
        p.sendCommand(req, type, new JSONObject(params));
        return heard();
    }

    private static String heard() {
        idle(10);
        String s = String.join("|", NativeGame.calls);
        NativeGame.calls.clear();
        return s;
    }

    /** The sign-in screen the plugin started, checked to be under a registered code >= 20. */
    private IntentForResult signInScreen() {
        IntentForResult f = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, f.intent.getAction());
        assertTrue(f.requestCode >= 20);
        return f;
    }

    private String answer(IntentForResult f, int code, Intent data) {
        shadowOf(activity).receiveResult(f.intent, code, data);
        return heard();
    }

    // Sign-in with an account -> 0 with id and name; a second account command while pending -> 2.
    @Test
    public void signIn() throws Exception {
        start(true, "{\"SenderId\":\"123\"}");
        assertEquals("", send(5, 4, "{}"));
        IntentForResult f = signInScreen();
        assertEquals("onPluginResult 6 2 null", send(6, 4, "{}"));
        assertEquals("onPluginResult 5 0 " + ANN, answer(f, Activity.RESULT_OK, ACCOUNT));
    }

    // Sign-in outcomes: OK without account -> 4 {"code":2}, cancelled -> 2, any other code -> 4.
    @Test
    public void signInFailures() throws Exception {
        start(true, "{\"SenderId\":\"123\"}");
        Object[][] cases = {{Activity.RESULT_OK, "4 {\"code\":2}"}, {Activity.RESULT_CANCELED, "2 null"}, {7, "4 null"}};
        for (Object[] c : cases) {
            send(5, 4, "{}");
            assertEquals("onPluginResult 5 " + c[1], answer(signInScreen(), (Integer) c[0], new Intent()));
        }
    }

    // {"signout":true} signs out and {"logout":true} revokes; both answer 0.
    @Test
    public void signOutAndRevoke() throws Exception {
        start(true, "{\"SenderId\":\"123\"}");
        int n = GoogleSignInClient.getRequests().size();
        assertEquals("onPluginResult 5 0 null", send(5, 4, "{\"signout\":true}"));
        assertEquals("onPluginResult 6 0 null", send(6, 4, "{\"logout\":true}"));
        assertEquals(List.of("signOut", "revokeAccess"), GoogleSignInClient.getRequests().subList(n, n + 2));
    }

    // Token commands: init and delete -> 4 with the token, neither -> 1 {"code":2}; also without SenderId.
    @Test
    public void token() throws Exception {
        start(true, "{\"SenderId\":\"123\"}");
        assertEquals("onPluginResult 3 4 null", send(3, 3, "{\"init\":true}"));
        assertEquals("onPluginResult 4 4 null", send(4, 3, "{\"delete\":true}"));
        assertEquals("onPluginResult 5 1 {\"code\":2}", send(5, 3, "{}"));
        // Without SenderId a token request is answered, and frees its slot.
        PluginUtils.unloadPlugin(p);
        p = PluginUtils.loadPlugin(GP);
        assertEquals("onPluginResult 6 4 null", send(6, 3, "{\"init\":true}"));
        assertEquals("onPluginResult 7 4 null", send(7, 3, "{\"delete\":true}"));
    }

    // Play services missing -> 4 {"code":1}; with click the error dialog's fix runs: cancelled -> 2,
    // RESULT_OK -> the stored sign-in runs and its result arrives.
    @Test
    public void playServicesMissing() throws Exception {
        start(false, "{\"SenderId\":\"123\"}");
        assertEquals("onPluginResult 5 4 {\"code\":1}", send(5, 4, "{}"));
        for (int code : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            assertEquals("", send(6, 4, "{\"click\":true}"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
            IntentForResult fix = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("market://details?id=com.google.android.gms", fix.intent.getDataString());
            if (code == Activity.RESULT_OK) installServices();
            String got = answer(fix, code, null);
            if (code == Activity.RESULT_CANCELED) assertEquals("onPluginResult 6 2 null", got);
        }
        assertEquals("onPluginResult 6 0 " + ANN, answer(signInScreen(), Activity.RESULT_OK, ACCOUNT));
    }

    // Resume asks again whether Play services is there.
    @Test
    public void resumeRechecks() throws Exception {
        start(false, "{\"SenderId\":\"123\"}");
        installServices();
        controller.pause().resume();
        assertEquals("", send(5, 4, "{}"));
        answer(signInScreen(), Activity.RESULT_CANCELED, null);
    }
}
