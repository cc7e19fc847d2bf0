/*
 * Shows the full-screen user-center menu and sends each entry to another screen: phone binding,
 * messaging, password change and top-up. The phone and password entries first call
 * ZalbeZoApi.checkBindPhone, and its three callbacks decide the next step. An unbound account
 * leads to PhoneBindDialog. A bound one leads to a confirmation for the phone entry, or to
 * PasswordChangeDialog for the password entry, and a failed check shows a busy toast. The menu is
 * dismissed before a child form opens, and each child gets a DialogShowListener that re-shows this
 * same Dialog. Two preference values read at build time decide whether the new-message dot and the
 * top-up entry are visible.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.floats.FloatLayout;
import com.zalbezo.gp.listener.CheckBindPhoneListener;
import com.zalbezo.gp.listener.DialogShowListener;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

public class UserCenterDialog implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private RelativeLayout contactLayout;
    private RelativeLayout serviceLayout;
    private RelativeLayout passwordLayout;
    private RelativeLayout topupLayout;
    private ImageView backButton;
    private String sdkUid;
    private String serverId;
    private String roleId;
    private String gameId;
    private String clientSecret;
    private FloatLayout floatView;
    private ImageView newPointIcon;
    /**
     * Static entry point. The new instance shows itself in its constructor and stays reachable
     * through the click listeners it registers, so the caller does not keep it.
     */
    public static void show(final Activity activity, String mserverId, String mroleId, String msdkUid, FloatLayout mfloatView){
        new UserCenterDialog(activity,mserverId,mroleId,msdkUid,mfloatView);
    }
    /**
     * Shows the dialog before reading game settings; nothing in showDialog uses them.
     */
    public UserCenterDialog(final Activity activity, String mserverId, String mroleId, String msdkUid, FloatLayout mfloatView) {
        this.activity = activity;
        this.serverId=mserverId;
        this.roleId=mroleId;
        this.sdkUid=msdkUid;
        this.floatView=mfloatView;
        showDialog();
        loadGameInfo();
    }

    public void loadGameInfo() {

        gameId = GameConfig.getInstance(activity).gameId;
        clientSecret = GameConfig.getInstance(activity).clientSecret;

        LogUtil.d("GAME_ID:" + gameId);
    }

    /**
     * requestWindowFeature precedes setContentView as Android requires. The dialog is not
     * cancelable, so only im_user_back or opening a child form takes it off screen.
     */
    public void showDialog() {
        dialog = new Dialog(activity,
                MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource
                .getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout",
                "dialog_user_layout"));
        dialog.setCancelable(false);
        contactLayout = (RelativeLayout) dialog.findViewById(MResource
                .getIdByName(activity, "id", "im_phone"));
        serviceLayout = (RelativeLayout) dialog.findViewById(MResource
                .getIdByName(activity, "id", "im_contest"));
        passwordLayout = (RelativeLayout) dialog.findViewById(MResource
                .getIdByName(activity, "id", "im_mima"));
        topupLayout = (RelativeLayout) dialog.findViewById(MResource
                .getIdByName(activity, "id", "im_topup"));
        newPointIcon= (ImageView) dialog.findViewById(MResource
                .getIdByName(activity, "id", "iv_new_point"));
        // "isnew" defaults to false. When true the dot is shown, and it is hidden again when the
        // messaging entry is tapped.
        Boolean isnew = (Boolean) SpUtil.get(activity, "isnew",false);
        if(isnew){
            newPointIcon.setVisibility(View.VISIBLE);
        }else{
            newPointIcon.setVisibility(View.GONE);
        }
        // The top-up entry is visible only when "paymentflag" holds exactly "1"; a missing value
        // defaults to "0" and hides it.
        String isOpen = (String) SpUtil.get(activity, "paymentflag","0");
        if(isOpen.equals("1")){
            topupLayout.setVisibility(View.VISIBLE);
        }else{
            topupLayout.setVisibility(View.GONE);
        }
        backButton = (ImageView) dialog.findViewById(MResource
                .getIdByName(activity, "id", "im_user_back"));
        contactLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        // The listener is set even while the entry is hidden; a GONE view receives no clicks.
        topupLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity, "id", "im_phone")) {
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }
            // The menu stays open until the check answers. onUnbound then dismisses it and opens
            // the bind form, whose listener re-shows this same dialog after back or a successful
            // bind.
            ZalbeZoApi.getInstance().checkBindPhone(activity,serverId,roleId,sdkUid, new CheckBindPhoneListener() {
                @Override
                public void onUnbound() {
                    dialog.dismiss();

                    new PhoneBindDialog(activity,serverId,roleId,sdkUid, new DialogShowListener() {
                        @Override
                        public void notifyLoginDialogShow() {
                            dialog.show();
                        }
                    });

                }

                @Override
                public void onBound() {
                    // Already bound: a ConfirmDialog whose two buttons both just close it. Inside
                    // those listeners, dialog is the ConfirmDialog parameter, not this menu.
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                    builder.setPositiveButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                }

                @Override
                public void onFailure() {

                    // When the check fails the menu stays open and only the busy toast appears.
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_buzy"), Toast.LENGTH_SHORT).show();

                }
            });


        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_contest")) {
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }
            // Clears the floating view's mark and hides the dot before opening messaging. The
            // "isnew" preference is not changed here, so the dot returns the next time the menu is
            // built if it is still true.
            floatView.clearNewMark();
            newPointIcon.setVisibility(View.GONE);
            EyouSDK.getInstance().showIM(serverId, roleId, sdkUid);
            return;

        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_mima")) {
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }
            // Changing the password needs a bound phone, so the same check decides between the
            // bind prompt and the password form.
            ZalbeZoApi.getInstance().checkBindPhone(activity,serverId,roleId,sdkUid, new CheckBindPhoneListener() {
                @Override
                public void onUnbound() {
                    // Unbound: an info prompt. Its positive button closes both the prompt and this
                    // menu, then opens the bind form. UserCenterDialog.this.dialog is needed
                    // because the listener's dialog parameter hides the field.
                    final InfoDialog.Builder builder = new InfoDialog.Builder(activity);
                    builder.setPositiveButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UserCenterDialog.this.dialog.dismiss();
                            new PhoneBindDialog(activity,serverId,roleId,sdkUid, new DialogShowListener() {
                                @Override
                                public void notifyLoginDialogShow() {
                                    UserCenterDialog.this.dialog.show();
                                }
                            });

                        }
                    });
                    // The negative button closes only the prompt and leaves the menu open.
                    builder.setNegativeButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                }

                @Override
                public void onBound() {
                    // Bound: the menu is dismissed and the password form opens; its listener
                    // re-shows the menu after back or a successful change.
                    dialog.dismiss();
                    new PasswordChangeDialog(activity,sdkUid, new DialogShowListener() {
                        @Override
                        public void notifyLoginDialogShow() {
                            dialog.show();
                        }
                    });
                }

                @Override
                public void onFailure() {

                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "im_buzy"), Toast.LENGTH_SHORT).show();

                }
            });

        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_topup")) {
            if (ClickGuard.isFastClick(v.getId())) {
                return;
            }
            // Top-up is fast-click guarded and passes the stored ids with an empty final argument.
            EyouSDK.getInstance().morePay(activity, serverId, roleId, sdkUid,"");
        }else if (v.getId() == MResource.getIdByName(activity, "id", "im_user_back")) {
            // Back only dismisses this menu; unlike the child forms, there is no listener to
            // notify.
            dialog.dismiss();
        }
    }

}
