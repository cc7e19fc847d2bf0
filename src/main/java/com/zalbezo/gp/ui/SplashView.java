/*
 * Shows a full-screen dialog that plays a bundled splash video, choosing a landscape or portrait
 * clip from the current orientation. The dialog closes when the video ends, fails, or 2.5 seconds
 * pass, whichever comes first. The static show methods use a channel value and a flag to decide
 * whether to show it at all, and store that decision under the isshow preference. Constructing a
 * SplashView prepares the dialog and starts the video and timer at once, while show() only makes
 * the dialog visible, so it should follow construction closely. An optional listener is told once
 * when the splash ends.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zalbezo.gp.listener.OnSimpleListener;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.OrientationUtil;
import com.zalbezo.gp.utils.SpUtil;

public class SplashView {
    private Activity mActivity;
    private ImageView ivLogo;

    private Dialog mDialog;
    private OnSimpleListener onSplashVideoListener;

    int mVideoHeight;
    private int mVideoWidth;
    int showVideoHeight;
    float scale;
    private int delay;

    VideoView videoview;

    private static SplashView instance = null;

    /**
     * Reuses the cached instance only for the same activity; a different activity gets a fresh
     * one, because the dialog is bound to the activity it was built with.
     */
    public static SplashView getInstance(Activity activity) {
        if (instance == null || instance.mActivity != activity) {
            synchronized (SplashView.class) {
                if (instance == null || instance.mActivity != activity) {
                    instance = new SplashView(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Also rebuilds when the listener differs; because the field is cleared after it fires, a
     * later call with the same listener builds a new instance too.
     */
    public static SplashView getInstance(Activity activity, OnSimpleListener onSplashVideoListener) {
        if (instance == null || instance.mActivity != activity || instance.onSplashVideoListener != onSplashVideoListener) {
            synchronized (SplashView.class) {
                if (instance == null || instance.mActivity != activity || instance.onSplashVideoListener != onSplashVideoListener) {
                    instance = new SplashView(activity, onSplashVideoListener);
                }
            }
        }
        return instance;
    }

    public static void show(Activity activity) {
        // A missing channel value counts as egoogle; this form skips the splash only for other and
        // huanp and shows it for any other value.
        String chanelName = ZalbeZoUtil.getDatainfo(activity, "eyouchannel") == null ? "egoogle" : ZalbeZoUtil.getDatainfo(activity, "eyouchannel");
        if (chanelName.equals("other") || chanelName.equals("huanp")) {
            SpUtil.put(activity, "isshow", false);
        } else {
            SpUtil.put(activity, "isshow", true);
            getInstance(activity).show();
        }
    }

    public static void show(Activity activity, OnSimpleListener onSplashVideoListener) {
        String chanelName = ZalbeZoUtil.getDatainfo(activity, "eyouchannel") == null ? "egoogle" : ZalbeZoUtil.getDatainfo(activity, "eyouchannel");
        // Stricter than the one-argument form: only egoogle shows the splash, and for every other
        // channel the listener is never called.
        if (!chanelName.equals("egoogle")) {
            SpUtil.put(activity, "isshow", false);
        } else {
            SpUtil.put(activity, "isshow", true);
            getInstance(activity, onSplashVideoListener).show();
        }
    }
    public static void show(Activity activity,boolean iShow) {
        SpUtil.put(activity, "isshow", iShow);
        if (iShow) {
            // Bypasses the cached instance and builds a new one on every call.
            new SplashView(activity).show();
        }
    }

    public SplashView(Activity mActivity) {
        this.mActivity = mActivity;
        initUI();
    }

    public SplashView(Activity mActivity, OnSimpleListener onSplashVideoListener) {
        this.mActivity = mActivity;
        initUI();
        // The callbacks created in initUI read this field when they run, so setting it after
        // initUI still reaches them.
        this.onSplashVideoListener = onSplashVideoListener;
    }

    public void initUI() {
        mDialog = new Dialog(mActivity, MResource.getIdByName(mActivity, "style", "custom_dialog"));
        mDialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(mActivity, "style", "dialogAnim");
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(MResource.getIdByName(mActivity, "layout", "dialog_video"));
        videoview = mDialog.findViewById(MResource.getIdByName(mActivity, "id", "videoview"));
        // The clip is chosen by orientation at construction time, and a later rotation does not
        // swap it.
        if (OrientationUtil.isLandscape(mActivity)) {
            videoview.setVideoURI(Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + MResource.getIdByName(mActivity, "raw", "logo_land")));
        } else {
            videoview.setVideoURI(Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + MResource.getIdByName(mActivity, "raw", "logo_port")));
        }
        videoview.setZOrderOnTop(true);
        // Playback starts here, before show() makes the dialog visible.
        videoview.start();

        // Shared end handler that dismisses the dialog and fires the listener at most once,
        // nulling it so a second call from the error path or the timer does not repeat onDone.
        final MediaPlayer.OnCompletionListener onEnd = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mDialog.dismiss();
                if (onSplashVideoListener != null) {
                    onSplashVideoListener.onDone();
                    onSplashVideoListener = null;
                }
            }
        };
        videoview.setOnCompletionListener(onEnd);

        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.d("videoview onError ========");
                // An error ends the splash the same way completion does, and returning true marks
                // the error as handled.
                onEnd.onCompletion(mp);
                return true;
            }
        });

        // The Handler binds to the looper of the thread running initUI, so construction must
        // happen on a thread with a looper, normally the main thread.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Caps the splash at 2500 ms from construction and passes null for the player,
                // which onEnd never reads; if the video already ended, the dialog is dismissed
                // again and no listener fires.
                onEnd.onCompletion(null);
            }
        }, 2500);
    }

    public void show() {
        // Showing a dialog for a finishing activity can fail with a bad window token, so it is
        // skipped then.
        if (!mActivity.isFinishing()) {
            if (mDialog != null) {
                mDialog.show();
            }
        }
    }
}
