/*
 * Adds a floating button view to the activity's window through WindowManager. Clicking it opens a
 * menu panel on the left or right side, chosen by the side flag stored in FloatPrefs. The show
 * methods record the server, role and user ids and an account type, and these decide which menu
 * entries appear and what the dialogs receive. The menu entries open SDK dialogs, start or
 * register a customer-contact chat, or open links fetched from a server. The isShowing flag blocks
 * a second add, so removeFloat must run before the float can be shown again. getInstance keeps one
 * shared instance per activity.
 */
package com.zalbezo.gp.floats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.listener.DialogShowListener;
import com.zalbezo.gp.listener.RegisterListener;
import com.zalbezo.gp.ui.BbsDialog;
import com.zalbezo.gp.ui.BindAccountDialog;
import com.zalbezo.gp.ui.ConfirmDialog;
import com.zalbezo.gp.ui.RewardDialog;
import com.zalbezo.gp.ui.UserCenterDialog;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.security.SecureRandom;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatManager {
    /**
     * One params object, created with platform defaults, is handed both to each FloatLayout and to
     * addView, so both work on the same instance.
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private Activity activity;

    private FloatPrefs prefs;
    private String serverId;
    private String roleId;
    private String sdkUid;
    private String accountType;
    /**
     * Set by show/showDefault and cleared by removeFloat; while true, further show calls are
     * ignored and keep the earlier ids.
     */
    private boolean isShowing = false;
    FloatLayout floatLayout;
    private PopupWindow popupWindow;
    private View contentView;
    private boolean isRight;
    /**
     * Shared instance; getInstance replaces it whenever a different activity asks for it.
     */
    private static FloatManager instance = null;

    /**
     * 关闭弹出窗口
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // This runs even when no popup was open, so the layout is told of a dismissal on every
        // call.
        if (floatLayout != null) {
            floatLayout.onPopupDismiss();
        }
    }

    /**
     * Each click inflates a fresh content view and builds a new PopupWindow. The side is read from
     * prefs at click time, so the layout, animation and gravity all follow the last stored side.
     */
    private NoDuplicateClickListener clickListener = new NoDuplicateClickListener() {
        @Override
        public void onNoDuplicateClick(View v) {
            floatLayout.onPopupShow();
            isRight = prefs.isRight();
            if (isRight) {
                contentView = View.inflate(activity, MResource.getIdByName(activity, "layout", "float_popup_window_right"), null);
            } else {
                contentView = View.inflate(activity, MResource.getIdByName(activity, "layout", "float_popup_window_left"), null);
            }
            // This must come after contentView is inflated, because every lookup and visibility
            // rule in initPopupViews reads from contentView.
            initPopupViews();

            popupWindow = new PopupWindow(contentView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setTouchable(true);
            // With clipping disabled, the popup may extend past the screen edges instead of being
            // pushed inside them.
            popupWindow.setClippingEnabled(false);

            if (isRight) {
                popupWindow.setAnimationStyle(MResource.getIdByName(activity, "style", "popupWindowRightAnimation"));
                // The popup is anchored to the float's window and placed at the right edge with
                // zero offsets, matching the right-hand layout chosen above.
                popupWindow.showAtLocation(floatLayout, Gravity.RIGHT, 0, 0);
            } else {
                popupWindow.setAnimationStyle(MResource.getIdByName(activity, "style", "popupWindowAnimation"));
                popupWindow.showAtLocation(floatLayout, Gravity.LEFT, 0, 0);
            }
        }
    };
    private WindowManager windowManager;

    /**
     * 初始化弹窗
     */
    private void initPopupViews() {
        //要显示or隐藏的配置项
        final RelativeLayout ll_float_account = (RelativeLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_account"));
        // View ids are resolved by name at runtime through MResource, and each cast assumes both
        // side layouts declare these ids with these view types.
        final RelativeLayout ll_float_contect = (RelativeLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_contect"));
        final LinearLayout ll_float_rate = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_rate"));
        //btn
        final LinearLayout ll_float_gg = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_gg"));
        final LinearLayout ll_float_twitter = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_twitter"));
        final LinearLayout ll_float_mainbtn = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_main_btn"));
        final LinearLayout ll_float_gl = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_gl"));
        final LinearLayout ll_float_bind = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_bind"));
        final LinearLayout ll_float_setting = (LinearLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_setting"));
        //活动中心
        final RelativeLayout ll_float_reward = (RelativeLayout) contentView.findViewById(MResource.getIdByName(activity, "id", "ll_float_reward"));

        //活动中心点击事件
        ll_float_reward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RewardDialog.show(activity, serverId, roleId, sdkUid, "");
            }
        });
        // points
        final ImageView iv_new_point = (ImageView) contentView.findViewById(MResource.getIdByName(activity, "id", "iv_new_point"));//protocol new point
        final ImageView iv_contect_point = (ImageView) contentView.findViewById(MResource.getIdByName(activity, "id", "iv_contect_point"));//contect new point

        //动态显示or隐藏具体配置项；新消息小红点显示or隐藏
        if (accountType.equals("0")) {
            ll_float_account.setVisibility(View.GONE);
            ll_float_contect.setVisibility(View.VISIBLE);
            if ((boolean) SpUtil.get(activity, "isnew", false)) {
                iv_contect_point.setVisibility(View.VISIBLE);
            } else {
                iv_contect_point.setVisibility(View.GONE);
            }
        }
        // The protocol dot follows the stored "isnew" flag, which removeFloat resets to false.
        if ((boolean) SpUtil.get(activity, "isnew", false)) {
            iv_new_point.setVisibility(View.VISIBLE);
        } else {
            iv_new_point.setVisibility(View.GONE);
        }

        // The bind entry appears only when the stored "istour" value is exactly "1"; the default
        // "0" hides it.
        if (((String) SpUtil.get(activity, "istour", "0")).equals("1")) {
            ll_float_bind.setVisibility(View.VISIBLE);
        } else {
            ll_float_bind.setVisibility(View.GONE);
        }

        //绑定
        ll_float_bind.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopupOnClick(view);
                new BindAccountDialog(activity, new DialogShowListener() {
                    @Override
                    public void notifyLoginDialogShow() {
                    }
                });
            }
        });

        ll_float_gg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike most entries, this one leaves the popup open while the dialog shows.
                new BbsDialog(activity, serverId, roleId, sdkUid, "1", "");
            }
        });
        //关闭弹窗
        ll_float_mainbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        ll_float_account.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupOnClick(v);
                // This hides the dot only in the current view and leaves "isnew" unchanged, so the
                // next popup, rebuilt from prefs, shows the dot again.
                iv_new_point.setVisibility(View.GONE);
                UserCenterDialog.show(activity, serverId, roleId, sdkUid, floatLayout);
            }
        });

        //联系客服
        ll_float_contect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopupOnClick(view);
                iv_contect_point.setVisibility(View.GONE);
                // "isContest" defaults to true. The first contact click registers a random
                // account, then stores false and the returned uid, and later clicks go straight to
                // the chat with that stored uid.
                if ((boolean) SpUtil.get(activity, "isContest", true)) {
                    // The entry is disabled until the register callback answers, so repeated taps
                    // cannot start overlapping registrations. Both callbacks re-enable it.
                    ll_float_contect.setClickable(false);
                    // Math.random() is in [0,1), so the product is in [10000, 100000). For
                    // example, 0.5 gives 5.5 * 10000 = 55000, always a five-digit number.
                    int usernamenum = (int) ((Math.random() * 9 + 1) * 10000);
                    // nextInt(900000) gives 0 to 899999, so the password runs from 100000 to
                    // 999999, always six digits.
                    int passwordenum = 100000 + new SecureRandom().nextInt(900000);
                    LogUtil.d("注册客服");
                    ZalbeZoApi.getInstance().register(activity, usernamenum + "", passwordenum + "", "", new RegisterListener() {

                        @Override
                        public void onSuccess(String sdkUid) {
                            ll_float_contect.setClickable(true);
                            // The flag and uid are stored only on success, so a failed
                            // registration leaves "isContest" true and the next click tries again.
                            SpUtil.put(activity, "isContest", false);
                            SpUtil.put(activity, "limsdkuid", sdkUid);
                            EyouSDK.getInstance().showIM("0", "0", sdkUid);
                        }

                        @Override
                        public void onFailure(String res) {
                            ll_float_contect.setClickable(true);
                            Toast.makeText(activity, "net error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    LogUtil.d("调用客服" + SpUtil.get(activity, "limacciud", ""));
                    // This reuses the uid saved by a successful registration.
                    EyouSDK.getInstance().showIM("0", "0", (String) SpUtil.get(activity, "limsdkuid", ""));
                }
            }
        });

        //设置
        ll_float_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming removes the whole float; cancelling only closes the dialog and leaves
                // the popup as it was.
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeFloat();
                    }
                });
                builder.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // 加入Twitter
        ll_float_twitter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base URL comes from the "buttonLinkUrl" preference or the built-in default,
                // with the game id added as a query, giving base + "?gameId=" + gameId.
                String url = SpUtil.get(activity, "buttonLinkUrl", "https://api.sdk.example/getButtonLink.php") + "?gameId=" + GameConfig.getInstance(activity).gameId;
                HttpUtil.get(url, new HttpCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // optString returns an empty string for a missing key. Parse errors
                            // are only printed, and the empty onFailure means network errors give
                            // no feedback.
                            JSONObject jo = new JSONObject(response);
                            String twitterId = jo.optString("Twitter");
                            String wiki = jo.optString("Wiki");

                            ZalbeZoUtil.getInstance().followUsOnTwitter(activity, twitterId, wiki);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                    }
                });
            }
        });

        //评价
        ll_float_rate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupOnClick(v);
                // The rate entry opens the same RewardDialog as the reward entry, but closes the
                // popup first.
                RewardDialog.show(activity, serverId, roleId, sdkUid, "");
            }
        });

        ll_float_gl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = SpUtil.get(activity, "buttonLinkUrl", "https://api.sdk.example/getButtonLink.php") + "?gameId=" + GameConfig.getInstance(activity).gameId;
                HttpUtil.get(url, new HttpCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jo = new JSONObject(response);

                            String wiki = jo.optString("Wiki");

                            // Whatever "Wiki" URL the server returns is opened with ACTION_VIEW.
                            // If no app handles it, the ActivityNotFoundException is caught and
                            // printed.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wiki));

                            activity.startActivity(intent);

                        } catch (JSONException | ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                    }
                });
            }
        });
    }

    public FloatManager(final Activity activity) {
        this.activity = activity;
        prefs = new FloatPrefs(activity);
        // The window manager is kept so the float can be added and removed later and is passed
        // into each FloatLayout.
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    public static FloatManager getInstance(final Activity context) {
        // The same check is repeated inside the lock so two threads racing here do not both create
        // an instance. A replaced instance keeps its float; nothing here removes it.
        if (instance == null || instance.activity != context) {
            synchronized (FloatManager.class) {
                if (instance == null || instance.activity != context)
                    instance = new FloatManager(context);
            }
        }
        return instance;
    }

    /**
     * 显示插件
     */

    public void show(String serverId, String roleid, String sdkuid) {
        if (!isShowing) {
            // A new FloatLayout is built on each show, and removeFloat releases it before the next
            // show.
            floatLayout = new FloatLayout(activity, layoutParams, windowManager);
            floatLayout.setNoDuplicateClickListener(clickListener);
            windowManager.addView(floatLayout, layoutParams);
            isShowing = true;
            this.serverId = serverId;
            this.roleId = roleid;
            this.sdkUid = sdkuid;
            // "1" marks a logged-in account, which drives the visibility rules in initPopupViews.
            this.accountType = "1";
        }
    }

    /**
     * 游客浮标
     */
    public void showDefault() {
        if (!isShowing) {
            floatLayout = new FloatLayout(activity, layoutParams, windowManager);
            floatLayout.setNoDuplicateClickListener(clickListener);
            windowManager.addView(floatLayout, layoutParams);
            isShowing = true;
            // The guest float uses "0" for every id and "0" as the account type, so the contact
            // entry replaces the account entry.
            this.serverId = "0";
            this.roleId = "0";
            this.sdkUid = "0";
            this.accountType = "0";
        }
    }

    /**
     * 删除插件
     */
    public void removeFloat() {
        // This runs before the isShowing check, so the new-message dot is cleared even when no
        // float is showing.
        SpUtil.put(activity, "isnew", false);
        if (isShowing) {
            dismissPopup();
            if (floatLayout != null) {
                // The layout is released before it is removed from the window.
                floatLayout.release();
                windowManager.removeView(floatLayout);
            }
            isShowing = false;
        }

    }

    /**
     * 游戏回调刷新悬浮框
     */
    public void refresh(Boolean loginStatus) {
        // The float is rebuilt only on a true login status and while "isShowFloat" is "1", which
        // is also its default.
        if (loginStatus) {
            if (getInstance(activity) != null) {
                if (SpUtil.get(activity, "isShowFloat", "1").equals("1")) {
                    // Removing first clears isShowing so show can add a new layout. show reuses
                    // the stored ids but sets the account type to "1", so a guest float comes back
                    // as a logged-in one.
                    FloatManager.getInstance(activity).removeFloat();
                    FloatManager.getInstance(activity).show(serverId, roleId, sdkUid);
                }
            }
        }
    }

    /**
     * 非重复点击时关闭弹窗
     */
    public void dismissPopupOnClick(View v) {
        // ClickGuard judges speed per view id; for a fast repeat click the popup stays open, but
        // the caller's own action still runs.
        if (!ClickGuard.isFastClick(v.getId())) {
            dismissPopup();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    break;
            }
        }
    };
}
