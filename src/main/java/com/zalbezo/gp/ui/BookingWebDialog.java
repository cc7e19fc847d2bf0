/*
 * Shows a web page inside a dialog and passes it an AES-encrypted JSON payload of game, server,
 * user and role IDs as a query parameter. The constructor stores the IDs and calls open right
 * away, so creating an instance, or calling launch, is what displays the dialog. open builds the
 * window, configures the WebView, attaches a JavaScript bridge and the navigation clients, then
 * encrypts the payload and loads the page. The dialog closes from the back key once the WebView
 * has no history left, or when the page calls the bridge's closeJs.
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

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class BookingWebDialog {

    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    private WebSettings webSettings;
    private String gameId,uid,roleId,serverId,ctext;

    public BookingWebDialog(Activity activity,String serverid,String roleid,String sdkuid,String Ctext) {
        this.activity = activity;
        // The game ID comes from the GameConfig singleton for this activity, not from the caller's
        // arguments.
        gameId = GameConfig.getInstance(this.activity).gameId;
        uid = sdkuid;
        roleId = roleid;
        serverId = serverid;
        ctext = Ctext;
        open();
    }

    public void open() {
        // Style, layout and view IDs are looked up by resource name through MResource, so these
        // names must exist in the host app's resources.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Window features must be requested before setContentView, which is why this line comes
        // before the next one.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_mygift"));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first event of a back press is handled. While the WebView has history,
                // ACTION_UP steps back one page, and true is returned for both down and up so the
                // dialog stays open. With no history, close runs on ACTION_UP, and false leaves
                // the event to the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    if (webView != null && webView.canGoBack()){
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            webView.goBack();
                        }
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        LogUtil.d("postCountPayTask");
                        close();
                    }
                }
                return false;
            }
        });
        dialog.show();

        webView = (WebView)dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));

        // Before KitKat, images are held back during loading and switched on again in
        // onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        webView.requestFocusFromTouch();

        webSettings = webView.getSettings();


        webSettings.setJavaScriptEnabled(true);
        // Page script can call android.closeJs() to dismiss the dialog.
        webView.addJavascriptInterface(new JsBridge(), "android");

        webSettings.setBuiltInZoomControls(true);


        webView.setBackgroundColor(0);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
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

            // Every link is loaded in this same WebView, and returning true tells WebView the
            // navigation was handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

        });

        String secret = gameId+"&serverid="+serverId+"&uid="+uid+"&roleid="+roleId+"&ctype=1&Ctext="+ctext+"&OS=1";

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("gameid", gameId);
        map.put("serverid", serverId);
        map.put("uid", uid);
        map.put("roleid", roleId);
        map.put("ctype", "1");
        map.put("Ctext", "");
        map.put("OS", "1");
        // The map becomes a JSON object, and because HashMap has no fixed order, the key order in
        // the JSON string is not fixed either.
        JSONObject json = new JSONObject(map);
        LogUtil.d("secret:" + json.toString());
        LogUtil.d("secret:" + encrypt(json.toString().trim()));
        // If encryption throws, encrypt returns an empty string and the page is loaded with an
        // empty secret.
        secret = encrypt(json.toString()).trim();
        // The ciphertext is URL-encoded so any reserved characters survive as a query value.
        String url = "https://reservation.example/home/index/index?secret="+ URLEncoder.encode(secret);
        LogUtil.d(url);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        webView.loadUrl(url);
    }

    public static void launch(Activity activity,String serverid,String roleid,String sdkuid,String Ctext) {
        new BookingWebDialog(activity,serverid,roleid,sdkuid,Ctext);
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread. Dialog.dismiss may be called
     * from any thread, so close is called directly.
     */
    final class JsBridge {
        @JavascriptInterface
        public void closeJs() {
            close();
        }
    }

    /**
     * Creates a fresh AesCipher on each call and trims the result. If anything throws, it prints
     * the stack trace and returns an empty string.
     */
    private String encrypt(String text) {
        String result = "";
        try {
            AesCipher aesUtil = new AesCipher();
            result = aesUtil.encrypt(text).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
