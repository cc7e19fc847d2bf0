/*
 * Shows a policy document in a WebView dialog and notifies a caller-supplied callback when the
 * dialog closes. The constructor shows the dialog only when the callback is non-null; otherwise it
 * logs and builds nothing. The back key and the page's closeJs both dismiss the dialog before
 * calling onDismiss, so the callback runs once the dialog is gone. TermsDialog relies on this to
 * show its own dialog again.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

public class TermInfoDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;
    private TermInfoCallback callback;
    private WebView webView;
    private WebSettings webSettings;


    /**
     * With a null callback, activity stays unassigned and showDialog is never called.
     */
    public TermInfoDialog(Activity activity, TermInfoCallback onPriavcyTermInfoListener) {
        this.callback = onPriavcyTermInfoListener;

        if (callback == null) {
            LogUtil.d("onPriavcyTermInfoListenerFail");
        }else {

            this.activity = activity;

            showDialog();
        }

    }



    public void showDialog(){
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The no-title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_term_agreement_info_layout"));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog rather than walking web history. Returning false still
                // passes the event on to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    callback.onDismiss();
                }
                return false;
            }
        });
        dialog.show();

        webView = (WebView)dialog.findViewById(MResource.getIdByName(activity, "id", "web_term"));

        // Before KitKat, images are deferred until onPageFinished turns them back on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        webView.requestFocusFromTouch();

        webSettings = webView.getSettings();


        webSettings.setJavaScriptEnabled(true);
        // Exposes closeJs to page script as android.closeJs().
        webView.addJavascriptInterface(new TermInfoBridge(), "android");


        webSettings.setBuiltInZoomControls(true);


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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links inside the policy page are not followed
                return true;
            }

        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

        });

        // The address is fixed, so nothing from the caller goes into the request.
        String URL = "https://docs.example/doc/policy-jp/";
        LogUtil.d(URL);
        webView.loadUrl(URL);

    }


    @Override
    public void onClick(View v) {

    }

    /**
     * closeJs is invoked on a WebView background thread, so the dismissal and the callback are
     * posted to the activity's UI thread. There the callback can work with views directly.
     */
    final class TermInfoBridge {
        @JavascriptInterface
        public void closeJs() {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                    callback.onDismiss();
                }
            });

        }
    }

    /**
     * Implemented by the caller, and onDismiss is called after the dialog has been dismissed.
     */
    public interface TermInfoCallback {
        public void onDismiss();
    }
}
