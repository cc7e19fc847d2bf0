/*
 * Shows a full-screen dialog that the back key cannot close, where a player logged in as a guest
 * binds a username, password and email. The constructor builds and shows the dialog at once, then
 * reads the game id and secret from GameConfig. Pressing the bind text sends the typed values to
 * ZalbeZoApi.bindUser, together with the stored sdkuid, tourname and tourpassword. Success
 * rewrites the stored login values and closes the dialog; failure shows a toast and keeps the
 * dialog open. Pressing back closes it and asks the DialogShowListener to show the login dialog
 * again.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.listener.BindUserListener;
import com.zalbezo.gp.listener.DialogShowListener;
import com.zalbezo.gp.utils.AesCipher;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

/**
 * 游客登陆后绑定账号
 *
 */
public class BindAccountDialog implements View.OnClickListener {
    private Dialog dialog;
    private EditText usernameEdit; //游戏账号输入框
    private EditText passwordEdit; //游戏密码输入框
    private EditText emailEdit; //邮箱输入框
    private TextView bindOkText;
    private ImageView backButton;
    private Activity activity;
    /**
     * Must be non-null: with a null listener the constructor only logs, so no dialog is built and
     * every view field stays null.
     */
    private DialogShowListener listener;
    private String gameId;
    private String clientSecret;

    public BindAccountDialog(Activity activity, DialogShowListener listener) {
        this.listener = listener;
        // initDialog runs before loadGameInfo, so the dialog is already showing when the game id
        // is read.
        if (this.listener == null) { //无监听则绑定无效
            LogUtil.d("onRegistListener 监听失败");
        } else {
            this.activity = activity;
            initDialog();
            loadGameInfo();
        }
    }

    public void loadGameInfo()
    {
        // Both values come from the GameConfig instance obtained with this activity.
        this.gameId = GameConfig.getInstance(activity).gameId;
        this.clientSecret = GameConfig.getInstance(activity).clientSecret;

        LogUtil.d("GAME_ID:"+this.gameId);
    }
    public void initDialog() {
        // Every style, layout and view id here is looked up by type and name through
        // MResource.getIdByName rather than through R constants.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen")); //创建自定义样式dialog
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim"); //设置窗口弹出动画
        // The keyboard starts hidden, and the window resizes when the keyboard opens so the input
        // fields stay visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // This must come before setContentView, because Android rejects window features requested
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //设置无标题
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_bindding_layout")); //设置窗口布局
        // The back key and outside taps cannot close the dialog; the back image or a successful
        // bind are the ways out.
        dialog.setCancelable(false);
        usernameEdit = (EditText) dialog.findViewById(MResource.getIdByName(activity, "id", "et_name")); //用户名输入
        passwordEdit = (EditText) dialog.findViewById(MResource.getIdByName(activity, "id", "et_mima")); //密码输入
        emailEdit = (EditText) dialog.findViewById(MResource.getIdByName(activity, "id", "et_email")); //邮箱输入
        bindOkText = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id", "tv_bind_ok")); //立即绑定
        backButton = (ImageView) dialog.findViewById(MResource.getIdByName(activity, "id", "im_bind_back")); //返回按钮
        bindOkText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        dialog.show(); //显示弹窗
    }

    @Override
    public void onClick(View v) {
        // This uses the same name lookup as initDialog, so the id matches the view that was wired
        // there.
        if (v.getId() == MResource.getIdByName(activity, "id", "tv_bind_ok")) {
            // Values are trimmed but not checked for emptiness here, so blank input is passed to
            // bindUser as is.
            final String username = usernameEdit.getText().toString().trim();
            final String usermima = passwordEdit.getText().toString().trim();
            // bindUser also receives the stored sdkuid, tourname and tourpassword, each read with
            // "" passed to SpUtil.get as the default.
            String useremail = emailEdit.getText().toString().trim();
            //立即绑定
            ZalbeZoApi.getInstance().bindUser(activity, (String) SpUtil.get(activity,"sdkuid", ""),
                    username, usermima, useremail, (String) SpUtil.get(activity, "tourname", ""), (String) SpUtil.get(activity, "tourpassword", ""),
                    new BindUserListener() {
                        @Override
                        public void onSuccess(String playername) {
                            // Marks the account as no longer a guest (istour "0") and stores the
                            // new username, with the password encrypted by encryptPassword.
                            SpUtil.put(activity, "istour", "0");
                            SpUtil.put(activity, "oneTour", true);
                            SpUtil.put(activity, "username", username);
                            SpUtil.put(activity, "password", encryptPassword(usermima));
                            // The int overload of Toast.makeText treats the id as a string
                            // resource.
                            Toast.makeText(activity,  MResource.getIdByName(activity, "string", "user_bind_succsee"), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure(String result) {
                            // Code "401" gets a fixed message. Any other code is appended to the
                            // user_bind_fail text; for example, "500" shows that text followed by
                            // 500.
                            if(result.equals("401")){
                            Toast.makeText(activity,  "新アカウントは既に登録されています", Toast.LENGTH_SHORT).show();
                        } else {
                                String message = activity.getString(MResource.getIdByName(activity, "string", "user_bind_fail")) + result;
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "im_bind_back")) {
            // The dialog is dismissed first, then the listener is asked to show the login dialog.
            dialog.dismiss(); //隐藏弹窗
            listener.notifyLoginDialogShow(); //通知返回显示登录弹窗
        }
    }

    //加密
    private String encryptPassword(String password) {
        // If AesCipher throws, this "" is returned unchanged, and that empty value is what gets
        // stored as the password.
        String encodePassword = "";
        try {
            AesCipher aesCipher = new AesCipher();
            encodePassword = aesCipher.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodePassword;
    }
}
