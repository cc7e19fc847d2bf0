/*
 * Shows an in-game forum page inside a full dialog that holds a WebView. The constructor stores
 * the server, role, user and display values, then builds and shows the dialog at once. showDialog
 * packs those values with fixed fields into a JSON object, encrypts it with AesCipher, URL-encodes
 * it as the secret query value and loads the page. The page can call back through an object
 * exposed to JavaScript as "android", either to close the dialog or to save the next midnight in
 * shared preferences. The back key steps back through web history first and closes the dialog only
 * when there is no history.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 遊戲中論壇
 */

public class BbsDialog {
    private Activity activity;

    private Dialog dialog;
    private WebView webView;
    private WebSettings webSettings;

    private String gameId;
    private String userId;
    private String serverId;
    private String roleId;
    private String displayType;

    /**
     * The game id comes from GameConfig rather than the caller, and showDialog runs here, so
     * creating the object displays the dialog immediately.
     */
    public BbsDialog(Activity act, String serverid, String roleid, String sdkuid, String type, String Ctext) {
        this.activity = act;
        gameId = GameConfig.getInstance(activity).gameId;
        userId = sdkuid;
        roleId = roleid;
        serverId = serverid;
        displayType = type;
        showDialog();
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_bbs"));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The key listener sees both the down and the up event of a back press. When there
                // is history, both are consumed but only ACTION_UP goes back, so one press moves
                // back exactly one page.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    if (webView != null && webView.canGoBack()) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            webView.goBack();
                        }
                        return true;
                    } else {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            LogUtil.d("postCountPayTask");
                            dismiss();
                        }
                    }
                }
                return false;
            }
        });
        dialog.show();
        webView = (WebView) dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));
        // On versions below KitKat, image loading starts off and is turned on in onPageFinished,
        // so the page text renders before its images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4以上
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.requestFocusFromTouch();

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);   //可用JS
        // Exposes BbsJsInterface to page scripts as window.android, and only its
        // @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(new BbsJsInterface(), "android");
        webSettings.setBuiltInZoomControls(true); // 設置顯示 縮放按鈕
        // Colour 0 is fully transparent, so the dialog style shows behind the page until it
        // paints.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "loading_error"), Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this same WebView, so navigation stays in the dialog
                // and adds to the history that the back key walks.
                view.loadUrl(url);
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });

        // The ctype and OS fields are always "1", and Ctext is always sent empty.
        Map<String, String> params = new HashMap<String, String>();
        params.put("gameid", gameId);
        params.put("serverid", serverId);
        params.put("uid", userId);
        params.put("roleid", roleId);
        params.put("ctype", "1");
        params.put("Ctext", "");
        params.put("OS", "1");
        params.put("display_force", displayType);
        JSONObject object = new JSONObject(params);
        String orderStr = object.toString();
        // If encryption fails, encryptParams returns "", and the page is then requested with an
        // empty secret.
        String secretStr = encryptParams(orderStr).trim();
        LogUtil.d("aes" + secretStr);
        // The ciphertext is URL-encoded so that any reserved characters in it survive as a single
        // query value.
        String otherUrl = "https://h5.portal.example/index.php/home/g" + gameId + "/bbs?secret=" + URLEncoder.encode(secretStr);
        LogUtil.d(otherUrl);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        webView.loadUrl(otherUrl);


    }

    /**
     * Catches any exception from AesCipher and prints its stack trace, returning "" instead of
     * throwing.
     */
    private String encryptParams(String parms) {
        String res = "";
        try {
            AesCipher aesCipher = new AesCipher();
            res = aesCipher.encrypt(parms).trim();//进行加密
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * The null check makes this a no-op if the dialog was never created.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    final class BbsJsInterface {
        @JavascriptInterface
        public void closeJs() {
            dismiss();
            LogUtil.d("BbsDialog Close");
        }

        @JavascriptInterface
        public void androidDayClose() {
            // Setting HOUR_OF_DAY to 24 on the lenient default Calendar rolls over to 00:00 of the
            // next day. Milliseconds are not cleared, so a call at 15:42:10.123 stores the next
            // day's 00:00:00.123.
            Calendar todayMidnight = Calendar.getInstance();
            todayMidnight.set(Calendar.HOUR_OF_DAY, 24);
            todayMidnight.set(Calendar.MINUTE, 0);
            todayMidnight.set(Calendar.SECOND, 0);
            long daytime = todayMidnight.getTimeInMillis();

            SpUtil.put(activity, "dayClosetime", daytime);
            LogUtil.d("BbsDialog androidDayClose");
        }
    }


}
