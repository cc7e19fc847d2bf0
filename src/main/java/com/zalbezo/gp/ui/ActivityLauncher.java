/*
 * Builds a dialog from a named style and layout, shows it, then finds its WebView and loads the
 * given URL with JavaScript enabled and a bridge named android, through which the page can close
 * the dialog. launch opens the activity page. pageUrl builds page addresses whose query carries
 * the role data as AES-encrypted JSON, and the package-private constructor lets other classes in
 * this package reuse the dialog with their own layout and page. The back key steps back through
 * the page history before it may close the dialog.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 活动页面（韩国礼包、回归活动）；也是奖励页和客服页共用的网页弹窗
 */
public class ActivityLauncher {
    final Activity activity;
    private Dialog dialog;
    WebView webView;

    ActivityLauncher(Activity activity, String layout, String url) {
        this.activity = activity;
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        // Styles, the layout and the view id are looked up by name through MResource at run time,
        // so those names must exist in the host app's resources.
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", layout));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first event of a held back key goes back in the WebView; when there is
                // no history, the key is left to the dialog's default handling, which closes it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                        && webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        dialog.show();

        // The layout passed in must contain a WebView with the id web_molpay.
        webView = (WebView) dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Exposes JsBridge as the global android object, so page script can call android.closeJs()
        // to dismiss the dialog.
        webView.addJavascriptInterface(new JsBridge(), "android");
        // Transparent background, so the dialog style shows through until the page draws.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The toast text is a string resource id resolved by name and shown for each load
                // error the WebView reports.
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "loading_error"), Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation loads inside this WebView instead of being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }
        });
        LogUtil.d(url);
        webView.loadUrl(url);
    }

    public static void launch(Activity activity, String serverid, String roleid, String sdkuid, String ctext) {
        new ActivityLauncher(activity, "dialog_recallgift", pageUrl(activity, "activity", serverid, roleid, sdkuid, ctext));
    }

    /** 活动站点页面地址，角色参数经 AES 加密后放入 secret */
    static String pageUrl(Activity activity, String page, String serverid, String roleid, String sdkuid, String ctext) {
        String gameId = GameConfig.getInstance(activity).gameId;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("gameid", gameId);
        map.put("serverid", serverid);
        map.put("uid", sdkuid);
        map.put("roleid", roleid);
        map.put("ctype", "1");
        map.put("Ctext", ctext);
        map.put("OS", "1");
        // If encryption throws, the exception is printed and the URL is still built with an empty
        // secret.
        String secret = "";
        try {
            // The map is turned into JSON, encrypted, and trimmed of surrounding whitespace, then
            // URL-encoded below so the cipher text stays one query value.
            secret = new AesCipher().encrypt(new JSONObject(map).toString()).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path joins a g prefix to the game id, then the page name; for example, game id 12
        // and page activity give home/g12/activity?secret=...
        return "https://h5.portal.example/index.php/home/g" + gameId + "/" + page + "?secret=" + URLEncoder.encode(secret);
    }

    public void close() {
        // Also reached from page script through JsBridge.
        dialog.dismiss();
    }

    final class JsBridge {
        @JavascriptInterface
        public void closeJs() {
            close();
        }
    }
}
