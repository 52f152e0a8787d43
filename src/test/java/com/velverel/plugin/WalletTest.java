/*
 * PluginWallet: item list, purchase, verify, consume, restore on Resume and the pending
 * state, against the Play Store stand-in and the pay server stand-in on loopback.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.velverel.GameTest;
import com.velverel.NativeGame;
import com.velverel.lib.StaticUtil;
import com.velverel.lib.VelverelActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import payserver.PayServer;

public class WalletTest extends GameTest {
    private final PayServer server = new PayServer();
    private PluginWallet wallet;

    @Before
    public void setUp() throws Exception {
        PlayStore.reset();
        PlayStore.addProduct("gem1", "inapp", "$0.99");
        PlayStore.addProduct("gem2", "inapp", "$1.99");
        server.start();
        launch();
        wallet = (PluginWallet) PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Configures the wallet as the game does, leaving out the keys named. */
    private void configure(String... drop) throws Exception {
        JSONObject config = new JSONObject().put("secret", "s").put("verifyUrl", server.url("/verify"))
                .put("generateUrl", server.url("/generate")).put("clientId", 7)
                .put("products", new JSONArray("[\"gem1\",\"gem2\"]"))
                .put("productNames", new JSONArray("[\"Gems\",\"Big gems\"]"));
        for (String key : drop) config.remove(key);
        wallet.changeConfigs(config);
        idle(100);
    }

    private static JSONObject buy(String product) throws Exception {
        return new JSONObject().put("product", product).put("price", 19.99).put("uid", "42");
    }

    /** Waits (HTTP runs on a worker thread) for the first native call starting with prefix; returns the rest. */
    private static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(10);
            for (String call : NativeGame.calls) {
                if (call.startsWith(prefix)) return call.substring(prefix.length());
            }
            Thread.sleep(50);
        }
        fail("no " + prefix + " in " + NativeGame.calls);
        return null;
    }

    // Item list (command 3) gives each held product's price under its name.
    @Test
    public void itemListGivesPricesUnderNames() throws Exception {
        configure();
        wallet.sendCommand(3, 3, new JSONObject());
        String result = await("onPluginResult 3 ");
        assertTrue(result, result.startsWith("0 "));
        JSONObject prices = new JSONObject(result.substring(2));
        assertEquals(2, prices.length());
        assertEquals("$0.99", prices.getString("Gems"));
        assertEquals("$1.99", prices.getString("Big gems"));
    }

    // A purchase the store leaves unpaid ends in 4 and the order is cancelled.
    @Test
    public void unpaidPurchaseFails() throws Exception {
        configure();
        wallet.sendCommand(4, 0, buy("gem1"));
        assertEquals("4 null", await("onPluginResult 4 "));
        assertTrue(PlayStore.getRequests().toString(), PlayStore.getRequests().stream()
                .anyMatch(r -> r.startsWith("launchBillingFlow gem1 {\"invoice\":")));
        List<TalkingDataSDK.Call> calls = TalkingDataSDK.getCalls();
        assertEquals("onCancelOrder", calls.get(calls.size() - 1).name);
    }

    // An approved purchase is verified, answered 0, consumed, and the order placed then paid.
    @Test
    public void approvedPurchaseIsVerifiedAndConsumed() throws Exception {
        configure();
        int before = TalkingDataSDK.getCalls().size();
        PlayStore.approveNextPurchase();
        wallet.sendCommand(4, 0, buy("gem1"));
        assertEquals("0 null", await("onPluginResult 4 "));
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
        assertTrue(PlayStore.getRequests().stream().anyMatch(r -> r.startsWith("consume ")));
        assertEquals("google 7 gem1 42", String.join(" ", server.getReceived().get(0).get("func"),
                server.getReceived().get(0).get("clientId"), server.getReceived().get(0).get("product"),
                server.getReceived().get(0).get("uid")));
        String invoice = server.getReceived().get(1).get("invoice");
        List<TalkingDataSDK.Call> calls = TalkingDataSDK.getCalls().subList(before, TalkingDataSDK.getCalls().size());
        assertEquals(2, calls.size());
        assertEquals("onPlaceOrder [order " + invoice + " 1999 USD, 42]", calls.get(0).toString());
        assertEquals("onOrderPaySucc", calls.get(1).name);
        assertSame(calls.get(0).args.get(0), calls.get(1).args.get(0));
    }

    // A product the store doesn't hold gives 4 ItemNotExist without a billing flow.
    @Test
    public void unknownProductFails() throws Exception {
        configure();
        wallet.sendCommand(4, 0, buy("gem9"));
        assertEquals("4 {\"reason\":\"ItemNotExist\"}", await("onPluginResult 4 "));
        assertFalse(PlayStore.getRequests().stream().anyMatch(r -> r.startsWith("launchBillingFlow")));
    }

    // Pay server down gives 4; also HttpRequestTask's non-200 path (status 404) gives 4.
    @Test
    public void payServerFailureFails() throws Exception {
        configure();
        wallet.changeConfigs(new JSONObject().put("generateUrl", server.url("/missing")));
        wallet.sendCommand(4, 0, buy("gem1"));
        assertEquals("4 HTTP 404", await("onPluginResult 4 "));
        PayServer gone = new PayServer();
        gone.start();
        String url = gone.url("/generate");
        gone.stop();
        wallet.changeConfigs(new JSONObject().put("generateUrl", url));
        wallet.sendCommand(5, 0, buy("gem1"));
        assertTrue(await("onPluginResult 5 ").startsWith("4 "));
        assertFalse(PlayStore.getRequests().stream().anyMatch(r -> r.startsWith("launchBillingFlow")));
    }

    // A second purchase while one runs gives 2.
    @Test
    public void secondPurchaseIsBusy() throws Exception {
        configure();
        wallet.sendCommand(4, 0, buy("gem1"));
        wallet.sendCommand(5, 0, buy("gem2"));
        assertEquals("2 null", await("onPluginResult 5 "));
        assertEquals("4 null", await("onPluginResult 4 "));
    }

    // Without secret or without verifyUrl there is no billing client: any command gives 1.
    @Test
    public void noClientWithoutSecretOrVerifyUrl() throws Exception {
        configure("verifyUrl");
        wallet.sendCommand(3, 3, new JSONObject());
        wallet.sendCommand(4, 0, buy("gem1"));
        PluginUtils.unloadPlugin(wallet);
        wallet = (PluginWallet) PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
        configure("secret");
        wallet.sendCommand(5, 3, new JSONObject());
        assertEquals("1 null", await("onPluginResult 3 "));
        assertEquals("1 null", await("onPluginResult 4 "));
        assertEquals("1 null", await("onPluginResult 5 "));
        assertTrue(PlayStore.getRequests().isEmpty());
    }

    // On Resume an owned, unconsumed purchase is verified, consumed and reported as PayRefresh.
    @Test
    public void resumeRestoresOwnedPurchase() throws Exception {
        configure();
        idle(30_000); // the start's deferred purchase query
        PlayStore.addOwnedPurchase("gem1", Purchase.PurchaseState.PURCHASED,
                "{\"invoice\":\"" + server.issueInvoice() + "\"}");
        controller.pause().resume();
        assertEquals("", await("sendEvent 5 2 PayRefresh"));
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
    }

    // A pending purchase is kept in purchaseState.txt and device info, and blocks purchases with 2.
    @Test
    public void pendingPurchaseBlocksPurchases() throws Exception {
        configure();
        PlayStore.leaveNextPurchasePending();
        wallet.sendCommand(4, 0, buy("gem1"));
        assertEquals("2 null", await("onPluginResult 4 "));
        assertFalse(VelverelActivity.getDeviceInfo().contains("\"isPendingPurchase\":\"True\""));
        idle(30_000); // the deferred purchase query finds it pending
        assertEquals("True", StaticUtil.readFileData(activity, "purchaseState.txt"));
        assertTrue(VelverelActivity.getDeviceInfo().contains("\"isPendingPurchase\":\"True\""));
        wallet.sendCommand(5, 0, buy("gem1"));
        assertEquals("2 PendingPurchase", await("onPluginResult 5 "));
        // A new run finds the flag on disk.
        PluginUtils.unloadPlugin(wallet);
        wallet = (PluginWallet) PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
        configure();
        wallet.sendCommand(6, 0, buy("gem1"));
        assertEquals("2 PendingPurchase", await("onPluginResult 6 "));
    }
}
