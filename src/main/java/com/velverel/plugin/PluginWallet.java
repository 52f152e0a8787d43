/*
 * Connects a Cocos2d-x game's payment commands to the Google Play Billing library. It loads
 * product prices, launches purchases with an invoice fetched from a server, verifies completed
 * purchases against a second server URL and then consumes them. All work passes through a queue of
 * RequestListItem entries: doWorks moves one entry into workingItem, starts its asynchronous step
 * and returns, and the step's callback clears workingItem and calls doWorks again. sendCommand
 * hands its arguments to _doCommand on the UI thread, and billing-library callbacks (setup,
 * purchase updates, detail responses) feed the same queue. A "True"/"False" flag in
 * purchaseState.txt, mirrored into device info, records whether a pending purchase should block
 * new ones.
 */
package com.velverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, ProductDetailsResponseListener {
    /**
     * Log tag passed to MoYuLog in every billing callback.
     */
    private static final String TAG_WALLET = "PluginWallet";
    /**
     * Sent as the "func" value to both the invoice-generation server and the verification server.
     */
    private static final String PayFunc = "google";
    /**
     * Kinds of queued work, stored in each RequestListItem and dispatched by doWorks; they are
     * separate from the command codes that sendCommand receives.
     */
    private static final int Func_GetItems = 1;
    private static final int Func_Purchase = 2;
    private static final int Func_Verify = 3;
    private static final int Func_Consume = 4;

    /**
     * Analytics order opened when the billing flow is launched. It is reported paid when
     * verification succeeds, and cancelled when verification or the purchase fails, then reset to
     * null so it is reported only once.
     */
    private TalkingDataOrder _myOrder;
    /**
     * User id reported with the analytics order; taken from the purchase command's "uid"
     * parameter, or empty.
     */
    private String _myUid;

    private int clientId;
    /**
     * key and verifyUrl must both be set by changeConfigs before initIabHelper builds the billing
     * client.
     */
    private String key = null;
    private String verifyUrl = null;
    private String generateUrl;
    /**
     * Filled by changeConfigs: ids containing "subscription" go to productsForSubs, all others to
     * products.
     */
    private List<String> products;
    private List<String> productsForSubs;

    /**
     * Arguments of the latest sendCommand, held until _doCommand runs on the UI thread; _doCommand
     * reads whatever values are present at that moment.
     */
    private int cmdRequestCode;
    private int cmdFunc;
    private JSONObject cmdParams;

    /**
     * The single item in progress. While it is non-null, doWorks starts nothing else, and each
     * asynchronous step must clear it and call doWorks for the queue to advance.
     */
    private RequestListItem workingItem = null;
    private BillingClient billingClient = null;
    /**
     * Set when a purchase is queued. Cleared in onPurchasesUpdated, or in the purchase callback
     * when the billing flow is never launched.
     */
    private boolean inPurchase = false;
    private boolean serviceConnected = false;
    /**
     * Starts true, so _doCommand does not start a second connection while initIabHelper's first
     * one is still in progress.
     */
    private boolean serviceConnecting = true;
    /**
     * Concurrent queue because items are added from billing callbacks as well as from UI-thread
     * code.
     */
    private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<>();

    /**
     * Maps a product id to the key under which answerSkuList reports its price.
     */
    private Map<String, String> productNames = new HashMap<>();

    /**
     * Price caches filled by the detail responses; the legacy SKU maps are used when useSku is
     * true, productDetailsMap otherwise.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private Map<String, SkuDetails> skuDetailsMapForSubs = new HashMap<>();
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * Set when a purchase query finds a purchase that is not yet PURCHASED, that is, a pending
     * purchase.
     */
    private boolean hasUnfinished = false;
    private boolean hasUnfinishedSubs = false;

    Context mContext = PluginUtils.getInstance().getMainActivity();
    /**
     * Posts the delayed purchase re-queries on the main looper.
     */
    private Handler _handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());

    /**
     * True while a delayed in-app (or subscription) purchase query is scheduled; it prevents a
     * second one from being scheduled and is cleared when the response arrives.
     */
    private boolean delayWaiting = false;
    private boolean delayWaitingSubs = false;

    /**
     * Multiplied by 30 in the re-query scheduling, giving a 30 000 ms delay.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L; // 15分钟

    /**
     * Chosen in onBillingSetupFinished: true when the device does not support the PRODUCT_DETAILS
     * feature, so the older SKU-details API is used instead.
     */
    private boolean useSku = false;

    /**
     * Builds the billing client at most once, and only after both the secret and verifyUrl are
     * configured.
     */
    private void initIabHelper() {
        if (key==null || verifyUrl==null) return;
        if (billingClient != null) return;
        // Request code -1 marks an internal load: once the prices arrive, answerSkuList drops the
        // answer instead of replying, but the price caches are still filled.
        RequestListItem item = new RequestListItem(-1, Func_GetItems, "Init", null);
        workList.add(item);
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases().setListener(this).build();
        serviceConnecting = true;
        // onBillingSetupFinished will call doWorks, which processes this queued load first.
        billingClient.startConnection(this); //开始与Google服务器的连接

        // 获取之前保存在本地的数据

        String data = StaticUtil.readFileData(mContext,"purchaseState.txt");
        // A pending-purchase flag saved earlier is written again, so the device-info value matches
        // the file.
        if(data.equals("True")){
            this._savePurchaseState(data);
        }

    }

    /**
     * Replies to the current GetItems request with a JSON object mapping each product's display
     * key to its formatted price, for example products ["gem1"] with productNames gem1→"Gems"
     * gives {"Gems":"$0.99"}. The SKU map takes precedence over productDetailsMap, and
     * subscription SKU prices are then added. Internal items (request code below zero) get no
     * reply. A JSON error answers code 4, and in every case workingItem is cleared.
     */
    private void answerSkuList() {
        if (workingItem==null || workingItem.getRequestCode() < 0) {
            workingItem = null;
            return;
        }
        try {
            JSONObject result = new JSONObject();
            if (!skuDetailsMap.isEmpty()) {
                // The details are fetched with the product id before the loop variable is replaced
                // by the display name.
                for (String key : skuDetailsMap.keySet()) {
                    SkuDetails skuDetails = skuDetailsMap.get(key);
                    if (productNames.containsKey(key)) {
                        key = productNames.get(key);
                    }
                    if (skuDetails != null) {
                        result.put(key, skuDetails.getPrice());
                    } else {
                        result.put(key, "");
                    }
                }
            } else if (!productDetailsMap.isEmpty()) {
                for (String key : productDetailsMap.keySet()) {
                    ProductDetails productDetails = productDetailsMap.get(key);
                    if (productNames.containsKey(key)) {
                        key = productNames.get(key);
                    }
                    if (productDetails != null) {
                        result.put(key, productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    } else {
                        result.put(key, "");
                    }
                }
            }
            if (!skuDetailsMapForSubs.isEmpty()) {
                for (String key : skuDetailsMapForSubs.keySet()) {
                    SkuDetails skuDetails = skuDetailsMapForSubs.get(key);
                    if (productNames.containsKey(key)) {
                        key = productNames.get(key);
                    }
                    if (skuDetails != null) {
                        result.put(key, skuDetails.getPrice());
                    } else {
                        result.put(key, "");
                    }
                }
            }
            workingItem.result(0, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            workingItem.result(4, null);
        }
        workingItem = null;
    }

    /**
     * Each configuration key is optional, and only the keys present overwrite earlier values.
     * Sending "products" rebuilds both product lists.
     */
    @Override
    public void changeConfigs(JSONObject params) {
        if (params != null){
            try {
                if(params.has("secret")){
                    key = params.getString("secret");
                }
                if(params.has("verifyUrl")){
                    verifyUrl = params.getString("verifyUrl");
                }
                if(params.has("generateUrl")) {
                    generateUrl = params.getString("generateUrl");
                }
                if(params.has("products")){
                    JSONArray productIds = params.getJSONArray("products");
                    products = new ArrayList<>();
                    productsForSubs = new ArrayList<>();
                    for (int i = 0; i < productIds.length(); i++) {
                        if (productIds.getString(i).indexOf("subscription") == -1) {
                            products.add(productIds.getString(i));
                        } else {
                            productsForSubs.add(productIds.getString(i));
                        }
                    }
                    // Names are matched to ids by position within each list; an id without a
                    // matching name is mapped to itself.
                    if (params.has("productNames")) {
                        JSONArray names = params.getJSONArray("productNames");
                        productNames.clear();
                        for (int i = 0; i < products.size(); i++) {
                            if (i >= names.length()) {
                                productNames.put(products.get(i), products.get(i));
                            } else {
                                productNames.put(products.get(i), names.getString(i));
                            }
                        }
                        for (int i = 0; i < productsForSubs.size(); i++) {
                            if (i >= names.length()) {
                                productNames.put(productsForSubs.get(i), productsForSubs.get(i));
                            } else {
                                productNames.put(productsForSubs.get(i), names.getString(i));
                            }
                        }
                    }
                }
                if(params.has("clientId")){
                    clientId = params.getInt("clientId");
                }

                // Runs on the UI thread. Because initIabHelper returns once a client exists, later
                // configuration calls do not reconnect.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initIabHelper();
                    }
                });



            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Persists the pending-purchase flag and exposes it to the rest of the app under the
     * device-info key "isPendingPurchase".
     */
    public void _savePurchaseState(String SwitchState){
        StaticUtil.writeFileData(this.mContext, "purchaseState.txt", SwitchState);

        VelverelActivity.setDeviceInfo("isPendingPurchase",SwitchState);

    }

    /**
     * Handles one command on the UI thread. Code 1 is returned when billing has not been
     * initialised. A purchase is refused with code 2 when another purchase is running, or with
     * "PendingPurchase" when a pending purchase is known. Otherwise the item is queued and
     * processed now if connected, or after reconnection. Other func values queue nothing but still
     * trigger doWorks or a reconnect.
     */
    public void _doCommand() {

        int request = this.cmdRequestCode;
        int func = this.cmdFunc;
        JSONObject params = this.cmdParams;

        if (billingClient == null) {
            PluginUtils.onPluginResultAsync(request, 1, null);
            return;
        }

        // Command codes: 0 = purchase, 3 = query items
        if (func == 0) {
            if (this.inPurchase) {
                PluginUtils.onPluginResultAsync(request, 2, null);
                return;
            }

            // A pending purchase found by the last query, with a re-query still scheduled, blocks
            // new purchases until that query clears it.
            if ((this.hasUnfinished && this.delayWaiting) ||
                    (this.hasUnfinishedSubs && this.delayWaitingSubs)) {

                this._savePurchaseState("True");
                PluginUtils.onPluginResultAsync(request, 2, "PendingPurchase");
                return;
            }

            // 通过判断本地谷歌是否存储了 未完成交易，以便正确弹出提示

            String data = StaticUtil.readFileData(mContext,"purchaseState.txt");
            if(data.equals("True")){
                PluginUtils.onPluginResultAsync(request, 2, "PendingPurchase");
                return;
            }

            // Set before queuing, so a second purchase command arriving before this one finishes
            // gets code 2.
            inPurchase = true;
            RequestListItem item = new RequestListItem(request, Func_Purchase, null, params);
            workList.add(item);

        } else if (func == 3) {
            RequestListItem item = new RequestListItem(request, Func_GetItems, "Init", null);
            workList.add(item);
        }

        if (serviceConnected) {
            doWorks();
        } else {
            // Reconnects only when no connection attempt is already in progress;
            // onBillingServiceDisconnected clears both flags to allow this.
            if (!serviceConnecting) {
                serviceConnecting = true;
                billingClient.startConnection(this); //开始与Google服务器的连接
            }
        }
    }

    @Override
    public void sendCommand(int request, final int func, final JSONObject params) {
        cmdRequestCode = request;
        cmdFunc = func;
        cmdParams = params;
        PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _doCommand();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle bundle) {
        // On each resume, owned in-app and subscription purchases are queried again so that
        // completed ones get verified.
        if (lifeCycle.equals(InterfacePlugin.ActivityLifeCycle.Resume)) {
            startAsyncRequest(false);
            startAsyncSubsRequest(false);
        }
    }

    @Override
    public void setDebugMode(boolean debug) {

    }

    /**
     * Queries owned in-app purchases. The query runs at once only when the plugin is idle and no
     * re-query is pending. Otherwise it is deferred by 30 s, and delayWaiting ensures at most one
     * deferred query at a time. force is passed on an error retry and when a pending purchase was
     * seen.
     */
    private void startAsyncRequest(boolean force) {
        if (!serviceConnected) return;
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                delayWaiting = false;
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
                    // A failed query schedules another one 30 s later.
                    startAsyncRequest(true);
                } else {
                    hasUnfinished = false;
                    // Outcome of the scan: 0 found nothing, 1 found a pending purchase, 2 queued
                    // at least one verification.
                    int result = 0;
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Request code -1: a successful verification then raises the
                            // PayRefresh event instead of answering a caller.
                            RequestListItem item = new RequestListItem(-1, Func_Verify, purchase, null);
                            workList.add(item);
                            result = 2;
                        } else if (result == 0) {
                            hasUnfinished = true;
                            startAsyncRequest(true);
                            result = 1;
                        }
                    }
                    // When an item is already running, its own callback will call doWorks, so it
                    // is not called here.
                    if (result == 2 && workingItem == null) {
                        doWorks();
                    }
                }

                // delayWaiting was cleared at the top, so "True" is saved only when this response
                // scheduled a retry while a pending purchase is known. Example: one pending
                // purchase sets hasUnfinished, startAsyncRequest(true) sets delayWaiting, and
                // "True" is written.
                String saveStr = "False";
                if((delayWaiting==true && hasUnfinished==true) || ((delayWaitingSubs==true && hasUnfinishedSubs==true))) {
                    saveStr = "True";
                }
                _savePurchaseState(saveStr);
            }
        };
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // A busy plugin (purchase running, queue not empty or item in progress) defers the query,
        // so its verifications do not compete with the current work.
        if (force || delayWaiting || inPurchase || !workList.isEmpty() || workingItem != null) {
            if (!delayWaiting) {
                delayWaiting = true;
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.queryPurchasesAsync(params, listener);
                    }
                }, RECONNECT_TIMER_START_MILLISECONDS * 30);
            }
        } else {
            billingClient.queryPurchasesAsync(params, listener);
        }
    }

    /**
     * Same deferral and scan as startAsyncRequest, for subscription purchases, using its own
     * delayWaitingSubs and hasUnfinishedSubs flags and the product-type overload of
     * queryPurchasesAsync.
     */
    private void startAsyncSubsRequest(boolean force) {
        if (!serviceConnected) return;
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                delayWaitingSubs = false;
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
                    startAsyncSubsRequest(true);
                } else {
                    hasUnfinishedSubs = false;
                    int result = 0;
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            RequestListItem item = new RequestListItem(-1, Func_Verify, purchase, null);
                            workList.add(item);
                            result = 2;
                        } else if (result == 0) {
                            hasUnfinishedSubs = true;
                            startAsyncSubsRequest(true);
                            result = 1;
                        }
                    }
                    if (result == 2 && workingItem == null) {
                        doWorks();
                    }
                }

                // The saved flag combines the in-app and subscription states, so either kind of
                // pending purchase keeps it "True".
                String saveStr = "False";
                if((delayWaiting==true && hasUnfinished==true) || ((delayWaitingSubs==true && hasUnfinishedSubs==true))) {
                    saveStr = "True";
                }

                _savePurchaseState(saveStr);
            }
        };
        if (force || delayWaitingSubs || inPurchase || !workList.isEmpty() || workingItem != null) {
            if (!delayWaitingSubs) {
                delayWaitingSubs = true;
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, listener);
                    }
                }, RECONNECT_TIMER_START_MILLISECONDS * 30);
            }
        } else {
            billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, listener);
        }
    }

    /**
     * Takes queued items one at a time until one starts an asynchronous step, which then returns
     * and later clears workingItem and calls doWorks. Only GetItems answered from cache, and items
     * failed for lack of a connection, finish inside the loop.
     */
    private void doWorks() {
        while(this.workingItem == null) {
            this.workingItem = workList.poll();
            if (workingItem == null) return;
            // Verification talks only to the server, so it proceeds without a billing connection;
            // every other kind of work fails with code 4.
            if (!serviceConnected && workingItem.getFunc() != Func_Verify) {
                workingItem.result(4, null);
                workingItem = null;
                continue;
            }

            if (workingItem.getFunc() == Func_GetItems) {
                // With no cached details, a query is started and the detail response answers and
                // resumes the queue; with cached details, the answer is immediate.
                if (skuDetailsMap.isEmpty() && productDetailsMap.isEmpty()) {
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Counts detail responses; onSkuDetailsResponse increments it.
                            GetItem_Flag = 0;
                            // The SKU API needs one query per product type, whereas the
                            // product-details API takes in-app and subscription ids in a single
                            // request.
                            if (useSku) {
                                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(products).build(), PluginWallet.this);
                                // workingItem is set at this point, so this purchase query is
                                // deferred by 30 s rather than run now.
                                startAsyncRequest(false);
                                if (productsForSubs.size() > 0) {
                                    billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(productsForSubs).build(), PluginWallet.this);
                                    startAsyncSubsRequest(false);
                                }
                            } else {
                                List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>(products.size());
                                for (String product : products) {
                                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(BillingClient.ProductType.INAPP).build());
                                }
                                if (productsForSubs != null) {
                                    for (String product : productsForSubs) {
                                        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(BillingClient.ProductType.SUBS).build());
                                    }
                                }
                                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                                        .setProductList(productList)
                                        .build();
                                billingClient.queryProductDetailsAsync(queryProductDetailsParams, PluginWallet.this);
                                startAsyncRequest(false);
                            }
                        }
                    });
                    return;
                }
                else {
                    answerSkuList();
                    continue;
                }
            } else if (workingItem.getFunc() == Func_Purchase) {
                // Captured so the callback can detect that the item it belongs to is no longer the
                // current one.
                final RequestListItem myWorkItem = workingItem;
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TaskCallback callback = new TaskCallback() {
                            @Override
                            public void onTaskCallback(boolean success, String result) {
                                if (workingItem != myWorkItem) return;
                                if (success) {
                                    try {
                                        String productId = null;
                                        String invoice = null;
                                        String profileId = null;
                                        // The generation server replies either with JSON holding
                                        // "invoice" (and optionally "product") or with the bare
                                        // invoice string.
                                        if (result.startsWith("{")) {
                                            JSONObject results = new JSONObject(result);
                                            if (results.has("product")) {
                                                productId = results.getString("product");
                                            }
                                            invoice = results.getString("invoice");
                                            profileId = String.format("{\"invoice\":\"%s\"}", results.getString("invoice"));
                                        } else {
                                            invoice = result;
                                            profileId = String.format("{\"invoice\":\"%s\"}", result);
                                        }
                                        if (productId == null) {
                                            // Without a product in the server reply, the product
                                            // id comes from the command's own "product" parameter.
                                            productId = workingItem.getParams().getString("product");
                                        }
                                        // A product missing from every cache cannot be launched,
                                        // so the request fails with reason ItemNotExist.
                                        if (!skuDetailsMap.containsKey(productId) && !skuDetailsMapForSubs.containsKey(productId) && !productDetailsMap.containsKey(productId)) {
                                            workingItem.result(4, "{\"reason\":\"ItemNotExist\"}");
                                            workingItem = null;
                                        } else {
                                            // Price is sent to analytics in cents, rounded to
                                            // the nearest cent: 19.99 becomes 1999.
                                            int price = (int) Math.round(workingItem.getParams().getDouble("price") * 100);
                                            // The analytics currency is fixed to USD whatever the
                                            // store price.
                                            _myOrder = TalkingDataOrder.createOrder(invoice, price, "USD");
                                            _myUid = "";
                                            if (myWorkItem.getParams()!=null && myWorkItem.getParams().has("uid")) {
                                                _myUid = myWorkItem.getParams().optString("uid");
                                            }
                                            TalkingDataSDK.onPlaceOrder(_myOrder, _myUid);

                                            BillingFlowParams params;
                                            if (useSku) {
                                                SkuDetails skuDetails = null;
                                                if (skuDetailsMap.containsKey(productId)) {
                                                    skuDetails = skuDetailsMap.get(productId);
                                                } else if (skuDetailsMapForSubs.containsKey(productId)) {
                                                    skuDetails = skuDetailsMapForSubs.get(productId);
                                                }
                                                params = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(skuDetails)
                                                        .setObfuscatedAccountId("test")
                                                        .setObfuscatedProfileId(profileId)
                                                        .build();
                                            } else{
                                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                .setProductDetails(productDetailsMap.get(productId)).build());
                                                params = BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .setObfuscatedAccountId("test")
                                                        .setObfuscatedProfileId(profileId)
                                                        .build();
                                            }


                                            billingClient.launchBillingFlow(PluginUtils.getInstance().getMainActivity(), params); //Google平台调起界面
                                            // workingItem and inPurchase stay set;
                                            // onPurchasesUpdated clears them and resumes the queue
                                            // when the billing flow ends.
                                            return;
                                        }
                                    } catch (Exception e) {
                                        workingItem.result(4, "{\"reason\":\"JSON error!\"}");
                                        workingItem = null;
                                    }
                                } else {
                                    workingItem.result(4, result);
                                    workingItem = null;
                                }
                                // Reached only when the billing flow was not launched, so the
                                // purchase lock is released here.
                                inPurchase = false;
                                doWorks();
                            }
                        };
                        HttpRequestTask task = new HttpRequestTask(generateUrl, callback);
                        task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
                        task.execute();
                    }
                });
                return;
            } else if (workingItem.getFunc() == Func_Verify) {
                // Sends the purchase signature and original JSON to verifyUrl. On a server reply,
                // consumption of the purchase is queued, and the current item is then cleared and
                // the queue resumed.
                final RequestListItem myWorkItem = workingItem;
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myWorkItem != workingItem) return;
                        final Purchase purchase = (Purchase) workingItem.getPluginParam();
                        TaskCallback callback = new TaskCallback() {
                            @Override
                            public void onTaskCallback(boolean success, String result) {
                                if (success) {
                                    // Only the exact body "success" counts as verified; any other
                                    // reply answers code 4 but still queues consumption.
                                    if ("success".equals(result)) {
                                        // Purchases found by a query (request code below zero)
                                        // have no caller, so the game is notified through the
                                        // PayRefresh event on the GL thread.
                                        if (workingItem.getRequestCode() >= 0) {
                                            workingItem.result(0, null);
                                        } else {
                                            Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VelverelActivity.sendEvent(5, 2, "PayRefresh");
                                                }
                                            }, false);
                                        }
                                        if (_myOrder != null) {
                                            TalkingDataSDK.onOrderPaySucc(_myOrder, "GoogleWallet", _myUid);
                                            _myOrder = null;
                                        }
                                    } else {
                                        workingItem.result(4, null);
                                    }

                                    RequestListItem item = new RequestListItem(-1, Func_Consume, purchase, null);
                                    workList.add(item);
                                } else {
                                    if (_myOrder != null) {
                                        TalkingDataSDK.onCancelOrder(_myOrder);
                                        _myOrder = null;
                                    }
                                    // A failed request leaves the purchase unconsumed, so a later
                                    // purchase query finds it and queues verification again.
                                    workingItem.result(4, result);
                                }
                                workingItem = null;
                                doWorks();
                            }
                        };
                        HttpRequestTask task = new HttpRequestTask(verifyUrl, callback);
                        Map<String, String> params = new HashMap<>();
                        params.put("clientId", String.valueOf(clientId));
                        params.put("func", PayFunc);
                        params.put("signature", purchase.getSignature());
                        params.put("response", purchase.getOriginalJson());
                        // The profile id holds either the invoice set at launch or a roleId/sid
                        // pair; if it is not valid JSON, it is only logged and the request is sent
                        // without these fields.
                        String profileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                        try {
                            JSONObject profileJson = new JSONObject(profileId);
                            if (profileJson.has("invoice")) {
                                params.put("invoice", profileJson.optString("invoice"));
                            } else {
                                params.put("uid", profileJson.optString("roleId"));
                                params.put("sid", profileJson.optString("sid"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        task.setParams(params);
                        task.execute();
                    }
                });
                return;
            } else if (workingItem.getFunc() == Func_Consume) {
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Purchase purchase = (Purchase) workingItem.getPluginParam();
                        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                workingItem = null;
                                doWorks();
                            }
                        });
                    }
                });
                return;
            }
        }
    }

    /**
     * Reset before each detail query and incremented by onSkuDetailsResponse.
     */
    private int GetItem_Flag = 0;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int code = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onPurchasesUpdated", code + " " + billingResult.getDebugMessage());
        if (code != BillingClient.BillingResponseCode.OK) {
            if (_myOrder != null) {
                TalkingDataSDK.onCancelOrder(_myOrder);
                _myOrder = null;
            }
            if (workingItem != null) {
                workingItem.result(4, null);
            }
            // Empty caches, or a purchase rejected because the item is already owned, queue a
            // fresh price load; in the second case the caches are emptied first so that the load
            // really queries.
            if (skuDetailsMap.isEmpty() && productDetailsMap.isEmpty()) {
                RequestListItem item1 = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(item1);
            }else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                skuDetailsMap.clear();
                skuDetailsMapForSubs.clear();
                productDetailsMap.clear();
                RequestListItem item1 = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(item1);
            }
        } else {
            if (workingItem != null) {
                int result = 0;
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // The verification item inherits the caller's request code and parameters,
                        // so the verification result answers the original purchase command.
                        RequestListItem item1 = new RequestListItem(workingItem.getRequestCode(), Func_Verify, purchase, workingItem.getParams());
                        workList.add(item1);
                        result = 2;
                    } else if (result == 0) {
                        hasUnfinished = true;
                        startAsyncRequest(true);
                        result = 1;
                    }
                }
                if (result == 1) {
                    workingItem.result(2, null);
                }
            } else {
                // An update with no item in progress did not come from this plugin's billing flow,
                // so owned purchases are queried instead.
                startAsyncRequest(false);
            }
        }
        inPurchase = false;
        workingItem = null;
        doWorks();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clearing both flags lets the next _doCommand start a new connection.
        serviceConnected = false;
        serviceConnecting = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        int code = result.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onBillingSetupFinished", code + " " + result.getDebugMessage());
        serviceConnecting = false;
        if (code != BillingClient.BillingResponseCode.OK) {
            if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || code == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                if (workingItem != null) {
                    workingItem.result(1, null);
                }
            } else {
                if (workingItem != null) {
                    workingItem.result(4, null);
                }
            }
            serviceConnected = false;
            workingItem = null;
        } else {
            serviceConnected = true;
            BillingResult featureSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            if (featureSupported.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                useSku = false;
            } else {
                useSku = true;
            }
        }
        doWorks();
    }


    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        int code = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", code + " " + billingResult.getDebugMessage());

        GetItem_Flag++;

        if (code == BillingClient.BillingResponseCode.OK && list != null) {
            for (SkuDetails details : list) {
                String sku = details.getSku();
                // The configured lists decide which map receives the details; SKUs in neither list
                // are dropped.
                if (products.contains(sku)) {
                    skuDetailsMap.put(sku, details);
                } else if (productsForSubs.contains(sku)) {
                    skuDetailsMapForSubs.put(sku, details);
                }
            }
        }

        if (!skuDetailsMap.isEmpty()) {
            answerSkuList();
            doWorks();
        }

    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        int code = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", code + " " + billingResult.getDebugMessage());

        if (code == BillingClient.BillingResponseCode.OK && list != null) {
            for (ProductDetails details : list) {
                String sku = details.getProductId();
                productDetailsMap.put(sku, details);
            }
        }

        answerSkuList();
        doWorks();

    }

    @Override
    public int getPluginFunc() {
        return 9;
    }

    @Override
    public String getPluginInfo() {
        return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:devuser";
    }

}
