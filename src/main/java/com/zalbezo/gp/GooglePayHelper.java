/*
 * Runs in-app purchases through Google Play billing for a game: it sets up the billing helper,
 * places a server-side order, launches the purchase, reports the purchase to the game server and
 * then consumes it. A pay call stores the order fields, checks them and queries the inventory.
 * inventoryListener either resubmits an owned purchase or looks up the SKU's currency, submits an
 * order and launches the purchase flow. purchaseListener, submitOrder, handleServerResponse and
 * consumeListener then run in that order. Every end point reports through notifySuccess or
 * notifyFailure, and callbacks stop early once release has cleared billingHelper.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.e.BillingHelper;
import com.zalbezo.gp.e.BillingResult;
import com.zalbezo.gp.e.Inventory;
import com.zalbezo.gp.e.Purchase;
import com.zalbezo.gp.listener.GoogleOrderListener;
import com.zalbezo.gp.listener.OnGooglePayListener;
import com.zalbezo.gp.listener.OnPayFinishListener;
import com.zalbezo.gp.listener.OnQueryPricesListener;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayHelper {
    //Helper实例
    BillingHelper billingHelper;
    //只能初始化一次成功后setupFinished就为true了
    private boolean setupFinished = false;
    //结算服务
    private IInAppBillingService billingService;
    //弹框监听
    private OnPayFinishListener dialogListener;
    /**
     * Receives onSuccess or onFaile for the whole flow, while dialogListener only gets
     * onPayFinish; notifySuccess and notifyFailure call both, so the dialog closes whichever way
     * the flow ends.
     */
    private OnGooglePayListener payListener;
    private int responseNum;

    private Context context;
    private Activity activity;
    //单例
    private static GooglePayHelper instance = null;
    //请求下单时回传数据
    private String gameId;
    /**
     * These order fields are written by pay and read later by the asynchronous inventory, order
     * and purchase callbacks, so a second pay call made before the first flow ends replaces the
     * values the first flow is still using.
     */
    private String coin;
    private String product;
    private String roleId;
    private String sdkUid;
    private String amount;
    private String coOrderId;
    private String serverId;
    private String ctext;
    private String sku;
    /**
     * Filled from the price_currency_code of the SKU details before the order is submitted; it
     * becomes field 10 of the purchase payload.
     */
    private String currencyCode = "";
    public void setPayListener(OnGooglePayListener payListener) {
        this.payListener= payListener;
    }
    /**
     * 获取GooglePayHelperSingleton
     */
    public static GooglePayHelper getInstance(Context context) {
        // Double-checked locking: the unlocked check skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from both constructing it.
        if (instance == null) {
            synchronized (GooglePayHelper.class) {
                if (instance == null) {
                    // Only the context passed on the first call is kept; later getInstance calls
                    // ignore their argument and return this same instance.
                    instance = new GooglePayHelper(context);
                }
            }
        }
        return instance;
    }
    public GooglePayHelper(Context context) {
        this.context = context;
        // The cast throws ClassCastException unless the context is an Activity, so callers must
        // pass an Activity here.
        this.activity= (Activity) context;
        //新建实例后设置flag为false
        setupFinished = false;
        LogUtil.i("base64EncodedPublicKey=  " + GameConfig.getInstance(context).gmKey);
        //创建Helper
        billingHelper = new BillingHelper(context, GameConfig.getInstance(context).gmKey);
        //只能初始化一次--Helper没创建完成
        if (!setupFinished) {
            // Setup finishes asynchronously; until onIabSetupFinished succeeds, setupFinished
            // stays false and pay cannot start a purchase.
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onIabSetupFinished(BillingResult result) {
                    LogUtil.d("Setup finished");
                    if (!result.isSuccess()) {
                        showToast("Problem setting up in-app com.android.vending.billing: " + result);
                        return;
                    } else {
                        //销毁了释放了
                        if (billingHelper == null) return;
                        LogUtil.d("Setup successful. Querying inventory.");
                        // The inventory query below runs before any pay call, when sku is still
                        // null, so the branch that places a new order is skipped.
                        setupFinished = true;
                        try {
                            //查询已拥有的商品，结果在inventoryListener中处理
                            billingHelper.queryInventoryAsync(inventoryListener);
                        } catch (Exception e) {
                            showToast("Error querying inventory. Another async operation in progress.");
                        }
                    }
                }
            });
        }
    }
    /**
     * 点击支付按钮
     */
    public void pay(Activity activity, String serverId, String roleId, String sdkUid, String product,
                    String amount, String coOrderId, String sku, String ctext, OnPayFinishListener dialogListener) {
        this.dialogListener = dialogListener;
        this.activity = activity;
        // gameId and coin come from GameConfig rather than the caller, so they match whatever the
        // config holds at pay time.
        gameId = GameConfig.getInstance(context).gameId;
        coin = GameConfig.getInstance(context).currency;
        this.product= product;
        this.roleId = roleId;
        this.sdkUid = sdkUid;
        this.amount = amount;
        this.coOrderId = coOrderId;
        this.serverId = serverId;
        this.ctext = ctext;
        this.sku=sku;
        LogUtil.d("sku"+ sku);
        LogUtil.d("Gameid: "+gameId+"roleId:"+roleId+" sdkUid:"+sdkUid+" serverId:"+serverId
                +" coOrderId:"+coOrderId +" amount:"+amount +" product:"+product +"coin"+coin
                +"Ctext"+ctext);
        // An empty sku or "0" ends the flow here: the dialog is closed and a toast is shown, but
        // payListener gets no callback.
        if(TextUtils.isEmpty(sku)||sku.equals("0")){
            if (this.dialogListener != null)
                this.dialogListener.onPayFinish();
            Toast.makeText(context, "sku不能为0或则NULL", Toast.LENGTH_SHORT).show();
            return;
        }
        // product and ctext are not checked; an empty ctext is replaced later, before the payload
        // is built.
        if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(sdkUid)
                || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(coOrderId)
                || TextUtils.isEmpty(amount)) {
            if (this.dialogListener != null)
                this.dialogListener.onPayFinish();
            Toast.makeText(context, "请检查参数类型是否正确", Toast.LENGTH_SHORT).show();
            return;
        }
        //先判断是否安装了 google play
        boolean isGpInstalled = checkGooglePlayInstalled();
        // Without the Play Store package, or before setup has succeeded, the dialog is closed with
        // no payListener callback and no purchase is attempted.
        if (isGpInstalled) {
            if (setupFinished) {
                try {
                    //查询已拥有的商品，结果在inventoryListener中处理
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (Exception e) {
                    showToast("Error querying inventory. Another async operation in progress.");
                }
            } else {
                if (this.dialogListener != null)
                    this.dialogListener.onPayFinish();
            }
        } else {
            if (this.dialogListener != null)
                this.dialogListener.onPayFinish();
        }
    }
    /**
     * Toast信息
     * @param msg 提示内容
     */
    void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Runs the billing service's getSkuDetails call on the calling thread with API version 3 and
     * type "inapp". It calls querySuccess with the DETAILS_LIST JSON strings when RESPONSE_CODE is
     * 0 and queryFaile otherwise. Nothing is called back when billingHelper or its service is
     * null.
     */
    public void querySkuDetails(ArrayList< String> skuList, OnQueryPricesListener onQueryPricesListener) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        if (billingHelper != null){
            billingService= billingHelper.getService();
            if (null != billingService) {
                try {
                    Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    // 0 is the billing service's OK code; any other code, such as an
                    // item-unavailable response, goes to queryFaile.
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        onQueryPricesListener.querySuccess(responseList);
                    } else {
                        LogUtil.d("reNum========" + responseNum);
                        onQueryPricesListener.queryFaile();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //查询已拥有商品的回调
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        // Runs after each inventory query, both the one from setup and the one from pay. An owned,
        // unconsumed purchase of the current sku is reported to the server again rather than
        // bought a second time, which completes a purchase whose earlier report failed.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            LogUtil.d("Query inventory finished.");
            //已销毁
            if (billingHelper == null) return;
            if (result.isFailure()) {
                // handle error
                showToast("Failed to query inventory: " + result);
                notifyFailure();
                return;
            }
            // The purchase is looked up by the locally passed sku, not by the sku that the order
            // server may return later.
            Purchase gasPurchase = inventory.getPurchase(sku);
            if (gasPurchase != null && isPayloadValid(gasPurchase)) {
                //已拥有未消耗的商品，直接提交订单
                LogUtil.d(" inventory query go to callback pay");
                handlePurchase(gasPurchase);
            } else if (!TextUtils.isEmpty(sku)) {

                // The details query needs a list, so the single sku is wrapped in one.
                final ArrayList< String> skuList = new ArrayList< String>();
                skuList.add(sku);
                querySkuDetails(skuList, new OnQueryPricesListener() {
                    @Override
                    public void querySuccess(ArrayList< String> responseList) {
                        LogUtil.d("querySuccess");
                        if(responseList.size() ==0){
                            notifyFailure();
                            LogUtil.i("queryFaile responseList 为 0 ");
                        }else{
                            // Each details entry submits its own server order and launches its own
                            // purchase, so one order is placed per JSON entry returned.
                            for (String thisResponse : responseList) {
                                JSONObject object = null;
                                try {
                                    object = new JSONObject(thisResponse);
                                    // Also saved in SpUtil under "currency_code" so other code can
                                    // read the last currency seen.
                                    currencyCode = object.getString("price_currency_code");
                                    SpUtil.put(context,"currency_code",currencyCode);
                                    LogUtil.d("currency_code"+ currencyCode);
                                    // submitGoogleOrder registers the order with the game server
                                    // before any Play purchase; onSuccess receives the server's
                                    // raw JSON text.
                                    ZalbeZoApi.getInstance().submitGoogleOrder(context, gameId, serverId, roleId, sdkUid, product, amount, coOrderId, sku, coin, ctext, new GoogleOrderListener() {


                                        @Override
                                        public void onSuccess(String str) {
                                            String skunet="";
                                            String repadload;
                                            try {
                                                JSONObject jo = new JSONObject(str);
                                                // The order counts as accepted only when status is
                                                // "1" and code is "100"; anything else shows the
                                                // server's message and ends the flow as a failure.
                                                String status = jo.optString("status");//请求是否成功 1成功 其他失败
                                                String code = jo.optString("code");
                                                String message = jo.optString("message");//描述信息
                                                //判断下单是否成功
                                                if (!(status.equals("1") && code.equals("100"))) {
                                                    notifyFailure();
                                                    Toast.makeText(activity,""+message, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                    //下单成功
                                                String data =jo.optString("data");//实际发起支付的数据
                                                // "data" holds a JSON document as a string, so it is
                                                // parsed a second time to read the order ids, sku
                                                // and amount.
                                                JSONObject datajo = new JSONObject(data);
                                                //返回的订单号
                                                String ey_order_id = datajo.optString("ey_order_id");
                                                String cp_order_id = datajo.optString("cp_order_id");
                                                skunet=datajo.optString("sku");
                                                String amoutnet = datajo.optString("amount");
                                                // An empty amount or sku from the server falls back
                                                // to the values passed to pay, so the payload always
                                                // carries both.
                                                if(ZalbeZoUtil.isNullOrEmpty(amoutnet)){
                                                    amoutnet=amount;
                                                }
                                                if(ZalbeZoUtil.isNullOrEmpty(skunet)){
                                                    skunet =sku;
                                                }
                                                // ctext is the last payload field, and String.split
                                                // drops trailing empty strings. Replacing an empty
                                                // ctext keeps the split result at 12 entries. For
                                                // example "a$b$" splits to 2 entries while
                                                // "a$b$ctext" splits to 3.
                                                if(ZalbeZoUtil.isNullOrEmpty(ctext)){
                                                    ctext ="ctext";
                                                }
                                                // Builds the 12-field developer payload that
                                                // submitOrder and handleServerResponse read back by
                                                // index: gameId, coin, serverId, roleId, sdkUid,
                                                // amount, product, cp_order_id, sku, currencyCode,
                                                // ey_order_id, ctext. For example
                                                // "g1$USD$s1$r1$u1$0.99$gem$cp9$sku_a$USD$ey5$ctext".
                                                repadload = gameId + "$" + coin + "$" + serverId + "$"
                                                        + roleId + "$" + sdkUid + "$" + amoutnet + "$"
                                                        + product + "$" + cp_order_id + "$" + skunet + "$"
                                                        + currencyCode + "$" + ey_order_id + "$" + ctext;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            try {
                                                // The flow is launched with the server-returned sku
                                                // and request code 10001. Its result reaches
                                                // purchaseListener only after the activity passes
                                                // onActivityResult through to this class.
                                                billingHelper.launchPurchaseFlow(activity, skunet,
                                                        10001, purchaseListener, repadload);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFaile() {
                                            notifyFailure();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void queryFaile() {
                        notifyFailure();
                        LogUtil.i("queryFaile");
                    }
                });

                LogUtil.d("Initial inventory query finished; enabling main UI.");
            }
        }

    };
    //消耗后的回调
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        // Consumption is the last step: a successful consume is the only path that calls
        // notifySuccess, so payListener.onSuccess arrives only after the server call and the
        // consume have both succeeded.
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            LogUtil.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
            //销毁了
            if (billingHelper == null) return;
            if (result.isSuccess()) {
                LogUtil.d("Consumption successful. Provisioning.");
                notifySuccess();
            } else {
                // handle error
                notifyFailure();
                LogUtil.d("Consumption faile ");
            }
        }
    };
    //购买后的回调
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        // A purchase that succeeded but has a null developer payload gets a toast and no listener
        // callback.
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            LogUtil.d("Purchase finished: " + result + ", purchase: " + purchase);
            //销毁了
            if (billingHelper == null) return;
            // Covers both a failed purchase and a cancelled one; both end the flow as a failure.
            if (result.isFailure()) {
                // handle error
                notifyFailure();
                return;
            } else if (!isPayloadValid(purchase)) {
                showToast("Error purchasing. Authenticity verification failed.");
                return;
            }
            LogUtil.d("Purchase successful.");
            //提交订单后消耗该物品
            handlePurchase(purchase);
        }
    };

    /**
     * Shared by the inventory path and the fresh-purchase path, so both report to the server in
     * the same way.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase != null){
            submitOrder(purchase);
        }else{
            //purchase为空了
            notifyFailure();
            LogUtil.i("purchase null ");
        }

    }
    /**
     * 用完Helper记得调用这个方法
     */
    public void release() {
        // Only clears the reference; the listeners and onActivityResult check for null and stop,
        // so results that arrive after release are ignored.
        if (billingHelper != null) {
            billingHelper = null;
        }
    }

    // activity 回传
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            // 等待结果的回调，在purchaseListener中处理结果
            if (billingHelper == null) return;
            // Returns true when the helper recognised the request and handled the result, which
            // then reaches purchaseListener.
            if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                LogUtil.d("onActivityResult handled by IABUtil.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Collects the package names of all installed packages and checks for com.android.vending, the
     * Google Play Store package.
     */
    private boolean checkGooglePlayInstalled() {
        List<String> packages = new ArrayList<>();
        List<PackageInfo> appList = getInstalledPackages(context);
        for (int i = 0; i < appList.size(); i++) {
            PackageInfo pinfo = appList.get(i);
            packages.add(pinfo.packageName);
        }
        return packages.contains("com.android.vending");
    }

    /**
     * 获取已安装应用的信息
     * @param context 上下文
     * @return 已安装应用列表
     */
    public static List<PackageInfo> getInstalledPackages(Context context) {
        // Copies the PackageManager list into a new ArrayList; the flags value 0 asks for basic
        // package info only.
        List<PackageInfo> apps = new ArrayList<>();
        List<PackageInfo> paklist = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < paklist.size(); i++) {
            PackageInfo pak = paklist.get(i);
            apps.add(pak);
        }
        return apps;
    }
    //回调
    private void submitOrder(final Purchase purchase) {
        // The payload is the '$'-joined string set at launch; payloads that do not have the
        // 12-field shape are consumed without being reported to the server.
        String payload = purchase.getDeveloperPayload();
        // '$' is a regex end anchor, so it must be escaped for split to break on the literal
        // character.
        String[] payData = payload.split("\\$");
        // A payload with some '$' but not exactly 12 fields, for example 5, is consumed without a
        // server report. This frees the sku so it can be bought again.
        if (payData.length > 1 && payData.length != 12) {
            Toast.makeText(context, "paydata length error " + payData.length, Toast.LENGTH_SHORT)
                    .show();
            try {
                billingHelper.consumeAsync(purchase, consumeListener);
            } catch (Exception e) {
                showToast("Error consuming gas. Another async operation in progress.");
            }
            return;
        }
        // One field means there was no '$' at all, for example a payload from another flow; the
        // purchase is consumed without a server report.
        if (payData.length==1){
            try {
                billingHelper.consumeAsync(purchase, consumeListener);
            } catch (Exception e) {
                showToast("Error consuming gas. Another async operation in progress.");
            }
            return;
        }
        LogUtil.d("payData.length" +payData.length);
        // The indexes follow the order in which the payload was built in the order callback;
        // changing one side means changing the other.
        String payGameid = payData[0];
        String payCoin = payData[1];
        String payServerid = payData[2];
        String payRoid= payData[3];
        String paySdkuid= payData[4];
        String payAmout= payData[5];
        String payProduct= payData[6];
        String payCoOrderid= payData[7];
        String paySku= payData[8];
        String payCuCoin= payData[9];
        String payeyoder= payData[10];
        String payCtext= payData[11];
        LogUtil.d("payAmout"+payAmout);
        LogUtil.d("payload"+payload);
        LogUtil.d("purchase ==================sku:"+purchase.getSku());
        LogUtil.d("CurrencyCode=============+"+payCuCoin);
        // The device id is read from SpUtil; concatenating with "" turns the stored Object into a
        // String, and the default keeps it non-null.
        String hdid = "" + SpUtil.get(context,"android_device_id","") ;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Success", "1");
        map.put("Mode", "1");
        map.put("game_id", payGameid);
        map.put("Coin", payCoin);
        map.put("Product", payProduct );
        map.put("Uid",payRoid);
        map.put("Amount", payAmout);
        map.put("cp_order_id",payCoOrderid);
        // Sku and Gorid are taken from the Play purchase itself, while the other order fields come
        // from the payload.
        map.put("Sku", purchase.getSku());
        map.put("Lnid",paySdkuid);
        map.put("Isfix", "0");
        map.put("Gorid",purchase.getOrderId());
        map.put("ServerId",payServerid);
        map.put("ctext", payCtext);
        map.put("hdid",hdid);
        // tax and pay_account_region both hold the value that getCurrencyCode derives from the
        // payload's currency code, while CurrencyPayCode keeps the raw code.
        map.put("tax", ZalbeZoUtil.getCurrencyCode(payCuCoin));
        map.put("CurrencyPayCode",payCuCoin);
        map.put("signture",purchase.getSignature());
        map.put("OriginalJson",purchase.getOriginalJson());
        map.put("package_name", purchase.getPackageName());
        map.put("receipt_token", purchase.getToken());
        map.put("pay_account_region", ZalbeZoUtil.getCurrencyCode(payCuCoin));
        map.put("ey_order_id", payeyoder);
        // spliceParam turns the whole map into one string, which is sent as the single order_info
        // form parameter.
        String orderInfo = ZalbeZoUtil.spliceParam(map);
        // 请求服务器
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("order_info", orderInfo);
        // The URL is the game base URL followed by the configured Google payment callback path.
        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).googlePaymentCallbackPath, param, new HttpCallback() {

            @Override
            public void onResponse(String response, int id) {
                handleServerResponse(response, purchase);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                // On a network failure the purchase is left unconsumed, so a later pay call for
                // the same sku finds it in the inventory and submits it again.
                notifyFailure();
                LogUtil.d("SECOND_REQUEST Call" + call + "Exception " + e.toString() + "id " + id);
                LogUtil.d("支付成功，提交服务器失败,尝试重新请求");
                Toast.makeText(context, MResource.getIdByName(context, "string", "network_error_request_again"), Toast.LENGTH_LONG).show();
            }
        });

    }
    /**
     * 服务器响应数据处理
     * 成功或已补单、黑名单时消耗该购买
     * @param result 服务器返回数据
     * @param purchase 购买信息
     */
    private void handleServerResponse(String result, Purchase purchase) {
        // A null or blank body counts as a failed order request.
        if (result != null && !"".equals(result.trim())) {
            LogUtil.d("服务器返回数据 : " + result);
            try {
                JSONObject jo = new JSONObject(result);
                String status = jo.optString("status");//请求是否成功 1 成功 其他代表失败
                String message = jo.optString("message");//描述成功失败的信息
                String code = jo.optString("code");//返回的业务状态码
                // On status "1" the server has credited the purchase, and the purchase is then
                // consumed; payListener hears of success only from consumeListener.
                if (status.equals("1")) {
                    Toast.makeText(context, MResource.getIdByName(context, "string", "successful_recharge"), Toast.LENGTH_SHORT)
                            .show();
                    //消耗该支付消息，利于再次购买
                    String[] payData = purchase.getDeveloperPayload().split("\\$");
                    // The payload is split again here because only the Purchase object reaches
                    // this method; a length other than 12 skips both the event report and the
                    // consume.
                    if (payData.length != 12) {
                        Toast.makeText(context, "paydata length error " + payData.length, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    String payServerid = payData[2];
                    String payRoid= payData[3];
                    String paySdkuid= payData[4];
                    String payAmout= payData[5];
                    //埋点上传统计
                    EventReporter.getInstance().reportPayment(context, payRoid+"_"+payServerid+"_"+paySdkuid, payAmout, "googlePay");
                    LogUtil.v("请求成功    mHelper是否为空: " + (billingHelper == null));
                    // The event key is roleId_serverId_sdkUid, with the payload amount and
                    // "googlePay" as the payment type.
                    try {
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } catch (Exception e) {
                        showToast("Error consuming gas. Another async operation in progress.");
                    }
                } else {
                    // Any other code leaves the purchase unconsumed, so it can be reported again
                    // on a later pay call for that sku.
                    notifyFailure();
                    Toast.makeText(context, code+":"+message, Toast.LENGTH_SHORT)
                            .show();
                    //失败时仍需消耗的情况
                    //已补单（409）
                    //黑名单（466）
                    if (code.equals("409")) {
                        LogUtil.i("服务端已加过元宝");
                        try {
                            billingHelper.consumeAsync(purchase, consumeListener);
                        } catch (Exception e) {
                            showToast("Error consuming gas. Another async operation in progress.");
                        }
                    } else if (code.equals("466")) {
                        LogUtil.i("黑名单支付失败");
                        try {
                            billingHelper.consumeAsync(purchase, consumeListener);
                        } catch (Exception e) {
                            showToast("Error consuming gas. Another async operation in progress.");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, MResource.getIdByName(context, "string", "request_order_error"),
                    Toast.LENGTH_LONG).show();
            notifyFailure();
        }
    }
    /**
     * A purchase counts as valid when its developer payload is non-null; the content of the
     * payload is not checked here.
     */
    boolean isPayloadValid(Purchase p) {
        String payload = p.getDeveloperPayload();

        return payload != null ;
    }

    /**
     * Closes the dialog after payListener has been told of success.
     */
    private void notifySuccess() {
        if (this.payListener != null)
            this.payListener.onSuccess();
        if (this.dialogListener != null)
            this.dialogListener.onPayFinish();
    }
    /**
     * Mirrors notifySuccess: payListener gets onFaile and the dialog is closed, so the UI does not
     * hang on a failed step.
     */
    private void notifyFailure() {
        if (this.payListener != null)
            this.payListener.onFaile();
        if (this.dialogListener != null)
            this.dialogListener.onPayFinish();
    }
}
