/*
 * Shows a payment web page inside a dialog and, when the user leaves it, fetches that user's
 * payment records from a server and reports each one. The constructor stores the identifiers and
 * at once builds and shows the dialog, whose web view loads a page whose query carries the game,
 * server, user, role and ctext values. Leaving happens through the cancel button, a back press
 * when the web view has no history, or the page calling closeJs on the "ncp" bridge. Each of these
 * calls requestPayData, and both its failure path and its response handler end in close(), which
 * notifies the listener and dismisses the dialog.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.listener.OnMorePayListener;
import com.zalbezo.gp.utils.CryptoUtil;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.JsonParser;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorePayDialog {
    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    private Button cancelButton;
    private ProgressBar progressBar;
    private ImageView logoView;
    private WebSettings webSettings;
    private String userId;
    private String gameId;
    private String roleId;
    private String serverId;
    private String ctext;
    private OnMorePayListener payListener;

    /**
     * The constructor already shows the dialog, so the listener is set while it is visible; only
     * close() uses it.
     */
    public void setPayListener(OnMorePayListener onMorePayDialogListener) {
        this.payListener = onMorePayDialogListener;
    }

    /**
     * Creating an instance shows the dialog immediately; gameId comes from GameConfig, not from
     * the caller.
     */
    public MorePayDialog(Activity activity,String serverId,String roleId,String userId,String ctext) {
        this.activity = activity;
        gameId = GameConfig.getInstance(activity).gameId;
        this.userId = userId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.ctext = ctext;
        showDialog();
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource
                .getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout",
                "dialog_molpay"));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first, non-repeated back event is handled; with web history both down
                // and up are consumed, and the page goes back on up only, so one press moves back
                // one page.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getRepeatCount() == 0)) {
                    if (webView != null && webView.canGoBack()) {

                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            webView.goBack();
                        }
                        return true;

                    } else {
                        // Without history the pay-data request starts on key up, and returning
                        // false lets the dialog's own back handling run as well.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            LogUtil.d("postCountPayTask");
                            requestPayData(gameId, userId);
                        }
                    }
                }
                return false;
            }
        });
        dialog.show();
        cancelButton = (Button) dialog.findViewById(MResource.getIdByName(
                activity, "id", "btn_cancel"));
        webView = (WebView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "web_molpay"));
        progressBar = (ProgressBar) dialog.findViewById(MResource.getIdByName(
                activity, "id", "web_progress"));
        logoView = (ImageView) dialog.findViewById(MResource.getIdByName(activity,
                "id", "morelogo"));

        // Reads the stored flag; "1" hides the logo, and any other value, including the default
        // "0", shows it.
        String cnpaymentflag = (String) SpUtil.get(activity, "cnpaymentflag", "0");
        if (cnpaymentflag.equals("1")){
            logoView.setVisibility(View.GONE);
        }else {
            logoView.setVisibility(View.VISIBLE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the request so repeated taps send no further
                // requests; it is not re-enabled because the request ends in close().
                cancelButton.setClickable(false);
                requestPayData(gameId,userId);

            }
        });
        // Before KitKat image loading starts off and is switched on in onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webView.requestFocusFromTouch();
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page scripts see JsBridge as "ncp"; closeJs is its only method marked
        // @JavascriptInterface, so it is the only one they can call.
        webView.addJavascriptInterface(new JsBridge(), "ncp");
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only shows the loading_error toast; the dialog stays open.
                Toast.makeText(activity,MResource.getIdByName(activity,"string","loading_error") , Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // On older devices the first finished page turns image loading on; on KitKat and
                // later it is already on, so nothing changes.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);

                }
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(View.VISIBLE);
                boolean isOverride = false;
                LogUtil.d("---->url:" + url);
                // Payment app schemes are handed to the installed client app
                if (url.startsWith("weixin:") || url.startsWith("alipayqr:") || url.startsWith("alipays:")) {
                    try {
                        LogUtil.d("启动微信客户端-------");
                        isOverride = true;
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // If no installed app handles the payment scheme, the user is told to
                        // check the client app and the whole dialog closes through close().
                        Toast.makeText(activity, "请检查是否安装客户端", Toast.LENGTH_SHORT).show();
                        close();
                    }
                } else {
                    LogUtil.d("http-------");
                    // Other URLs use the default WebViewClient decision, so the WebView loads them
                    // itself.
                    isOverride = super.shouldOverrideUrlLoading(view, url);
                }

                return isOverride;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        // Every query value is URI-encoded, so an identifier containing & or = cannot break the
        // query string; ctype is fixed at 1.
        String otherUrl = "https://mpay.sdkhost.example/index.php/Home/Index/index?" +
                "gameid=" + Uri.encode(gameId) + "&serverid=" + Uri.encode(serverId) + "&uid=" + Uri.encode(userId) +
                "&roleid=" + Uri.encode(roleId) + "&ctype=1&Ctext="+Uri.encode(ctext);
        LogUtil.d(otherUrl);
        // A fixed desktop browser user agent is sent with every page request from this web view.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        webView.loadUrl(otherUrl);
    }

    /**
     * Posts gameid, userid and a signature that CryptoUtil.sign derives from the same two values.
     * If the configured game URL contains the host named in the check, a fixed endpoint is used;
     * otherwise userPayDataPath is appended to the game URL.
     */
    public void requestPayData(String gameId,String userId){
        HashMap<String,String> param = new HashMap<>();
        param.put("gameid",gameId);
        param.put("userid",userId);
        param.put("sign",CryptoUtil.sign(gameId,userId));
        LogUtil.d(CryptoUtil.sign(gameId,userId));
        String url;
        if (GameConfig.getInstance(activity).getGameUrl().contains("sdkhost.example")) {
            url = "http://glog.sdkhost.example/getuserpaydata.php";
        }else{
            url = GameConfig.getInstance(activity).getGameUrl()+GameConfig.getInstance(activity).userPayDataPath;
        }
        // Both outcomes end the dialog: a failure closes it at once, and a response closes it
        // after handlePayData.
        HttpUtil.post(url, param, new HttpCallback() {

            @Override
            public void onFailure(Call call, Exception e, int id) {
                close();
            }

            @Override
            public void onResponse(String response, int id) {
                handlePayData(response);
            }
        });
    }
    /**
     * Payments are reported only when the mapped Status equals the string "1". Each Data entry's
     * amount and channel are then reported with the top-level Userid, so a Data array of two
     * objects gives two reportPayment calls before close(). Any other Status reports nothing but
     * still closes, and unparsable JSON is caught and also closes.
     */
    private void handlePayData(String result) { // 处理支付交互
        try {
            JSONObject jo = new JSONObject(result);
            Map<?, ?> map = JsonParser.toMap(jo);

            if ("1".equals(map.get("Status"))){

                JSONArray jsonArray = jo.getJSONArray("Data");
                int len= jsonArray.length();
                // An empty Data array reports nothing, and the dialog still closes below.
                if (len > 0){ // 记录充值数据
                    for (int i = 0; i < len; i++) {
                        JSONObject payOb = (JSONObject) jsonArray.get(i);
                        String amount= payOb.optString("amount");
                        String channel= payOb.optString("channel");
                        LogUtil.d("amount="+amount + "channel" + channel);
                        EventReporter.getInstance().reportPayment(activity,jo.optString("Userid"),amount,channel);
                    }
                }
            }
            LogUtil.d(jo.toString());
            close();

        } catch (JSONException e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread; closeJs starts
     * the same pay-data request as the cancel button.
     */
    final class JsBridge {
        @JavascriptInterface
        public void closeJs() {
            requestPayData(gameId,userId);
        }
    }
    /**
     * The new instance is not returned, so a caller using this entry point cannot attach a pay
     * listener.
     */
    public static void start(Activity activity,String serverId, String roleId,
                             String userId,String ctext){
        new MorePayDialog(activity, serverId, roleId, userId, ctext);
    }
    /**
     * The listener is told before the dialog is dismissed; each is null-checked, so close() still
     * runs when no listener was set.
     */
    public void close() {
        if (payListener != null) {
            payListener.onClose();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
