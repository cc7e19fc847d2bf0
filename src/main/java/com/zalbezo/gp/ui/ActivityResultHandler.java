/*
 * Opens a web chat page for the signed-in player and passes files picked on that page through the
 * system content picker. start URL-encodes the account values into the page address and opens it.
 * The web view's chooser hook saves the WebView callback in a static field and launches the
 * picker. handleResult or onCanceled later answers that callback and clears the field. The host
 * activity must forward its onActivityResult to handleResult, or the page never receives the
 * chosen file.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.net.URLEncoder;

/**
 * 客服聊天页面；页面选择的文件经 onActivityResult 交回
 */
public class ActivityResultHandler {
    private static final int FILE_CHOOSER_REQUEST = 10010;
    /**
     * Static so that any instance's handleResult, and the static onCanceled, can answer the
     * callback saved by the chooser; at most one request is pending at a time.
     */
    private static ValueCallback<Uri[]> filePathCallback;

    private Activity activity;

    public ActivityResultHandler(Activity activity) {
        this.activity = activity;
    }

    public static void start(Activity activity, String serverid, String roleid, String sdkuid, String imToken, String extra) {
        new ActivityResultHandler(activity).open("https://imserver.example:12333/chat?token=" + URLEncoder.encode(imToken)
                + "&serverid=" + URLEncoder.encode(serverid) + "&roleid=" + URLEncoder.encode(roleid)
                + "&uid=" + URLEncoder.encode(sdkuid) + "&Ctext=" + URLEncoder.encode(extra));
    }

    private void open(String url) {
        new ActivityLauncher(activity, "dialog_im", url).webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Answers any earlier pending request with null before replacing it, so no
                // callback is dropped unanswered.
                onCanceled();
                filePathCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                // Returning true tells the WebView that this code owns the chooser and will answer
                // the callback later.
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                return true;
            }
        });
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // A cancelled or empty result gives a null Uri, which is passed on as a null array
            // rather than an array holding null.
            Uri uri = data == null ? null : data.getData();
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            filePathCallback = null;
        }
    }

    public static void onCanceled() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }
}
