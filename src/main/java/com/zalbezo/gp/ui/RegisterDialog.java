/*
 * Shows a full-screen registration dialog that the back key cannot close, and reports the outcome
 * to a RegisterCallback. The quick-register button fills the username and password fields with
 * random digits and opens a ConfirmDialog2. That dialog's negative button saves a snapshot of the
 * result layout to the gallery. The register button checks the fields and stores them in this
 * object; register() then sends them to ZalbeZoApi.register while a progress wheel spins. Success
 * records flags and an event, closes the dialog and passes the credentials on; failure maps the
 * code to a toast.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalbezo.gp.config.ZalbeZoApi;
import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.listener.RegisterListener;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.security.SecureRandom;

/**
 * 注册弹窗
 */
public class RegisterDialog implements View.OnClickListener {
    private Activity activity;
    private Button fastRegisterButton; //快速注册按钮
    private Button registerButton; //注册按钮
    private ImageView backButton; //返回登录按钮

    /**
     * Must be non-null: the constructor builds nothing when it is null, leaving every view field
     * null.
     */
    private RegisterCallback listener;
    private Dialog registerDialog;
    private EditText usernameEdit; //游戏账号输入框
    private EditText passwordEdit; //游戏密码输入框
    private EditText emailEdit; //邮箱输入框

    /**
     * These are set from the inputs on each register press and read by register() and its success
     * callback, so register() uses whatever the last press stored.
     */
    private String username;
    private String password;
    private String email;
    private ProgressWheel progressWheel; //等待进度条
    private CheckBox showPasswordCheckBox; //密码显示与隐藏
    /**
     * Captured as a bitmap when the negative button of the quick-register confirmation is pressed.
     */
    private LinearLayout resultLayout;

    public RegisterDialog(Activity context, RegisterCallback readyRegistListener) {
        this.listener = readyRegistListener;
        if (listener == null) { //无监听则注册无效
            LogUtil.d("onRegistListener 监听失败");
        } else {
            activity = context;
            initDialog();
            loadGameInfo();
        }
    }

    /**
     * loadGameInfo fills these after initDialog has already shown the dialog.
     */
    private String gameId;
    private String clientSecret;
    public void loadGameInfo()
    {
        gameId = GameConfig.getInstance(activity).gameId;
        clientSecret = GameConfig.getInstance(activity).clientSecret;

        LogUtil.d("GAME_ID:"+gameId);
    }
    public void initDialog() {
        registerDialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen")); //创建自定义样式dialog
        registerDialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim"); //设置窗口弹出动画
        // The keyboard starts hidden, and the window resizes when the keyboard opens so the fields
        // remain reachable.
        registerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // This has to precede setContentView, since window features cannot be requested once
        // content exists.
        registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //设置无标题
        registerDialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_register")); //设置窗口布局
        registerDialog.setCancelable(false);

        progressWheel = (ProgressWheel) registerDialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel")); //进度条
        fastRegisterButton = (Button) registerDialog.findViewById(MResource.getIdByName(activity, "id", "btn_registfast")); //快速注册按钮
        registerButton = (Button) registerDialog.findViewById(MResource.getIdByName(activity, "id", "btn_regist")); //注册按钮
        backButton = (ImageView) registerDialog.findViewById(MResource.getIdByName(activity, "id", "btn_back")); //返回按钮
        usernameEdit = (EditText) registerDialog.findViewById(MResource.getIdByName(activity, "id", "edt_reg_username")); //用户名输入
        passwordEdit = (EditText) registerDialog.findViewById(MResource.getIdByName(activity, "id", "edt_reg_psw")); //密码输入
        emailEdit = (EditText) registerDialog.findViewById(MResource.getIdByName(activity, "id", "edt_email")); //邮箱输入
        resultLayout=(LinearLayout)registerDialog.findViewById(MResource.getIdByName(activity,"id","layout_res"));
        showPasswordCheckBox = (CheckBox) registerDialog.findViewById(MResource.getIdByName(activity, "id", "show_password_chk")); //密码显示与隐藏开关

        backButton.setOnClickListener(this); //设置返回按钮点击事件
        fastRegisterButton.setOnClickListener(this); //设置快速注册按钮点击事件
        registerButton.setOnClickListener(this); //设置注册按钮点击事件
        //密码显示与隐藏开关点击会执行isChecked回调
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checked masks the password; unchecked shows plain text, with
                // HideReturnsTransformationMethod still hiding carriage returns.
                if (isChecked) {
                    //隐藏密码
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        registerDialog.show(); //显示弹窗
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_registfast")) {//快速注册
            if (!ClickGuard.isFastClick(v.getId())) {
                // EventReporter is prepared with the activity before the random account is
                // generated.
                EventReporter.getInstance().prepare(activity);
                //生成随机账号
                int usernamenum1 = (int) ((Math.random() * 9 + 1) * 10000);
                // Each factor lies in [1, 10), so each part runs from 10000 to 99999; for example,
                // random 0.5 gives (4.5+1)*10000 = 55000. Joining the two parts gives a 10-digit
                // username such as 5500012345.
                int usernamenum2 = (int) ((Math.random() * 9 + 1) * 10000);
                //生成随机密码
                int passwordenum = 100000 + new SecureRandom().nextInt(900000);
                // The password, 100000 + nextInt(900000) from SecureRandom, spans 100000 to 999999
                // and so always has six digits. Filling the fields sends nothing; the player still
                // has to press register.
                usernameEdit.setText(usernamenum1 + "" + usernamenum2 + "");
                passwordEdit.setText(passwordenum + "");

                // Only a negative listener is set on this builder. Pressing that button snapshots
                // resultLayout, saves the image, and then dismisses.
                ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(activity);
                builder.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This uses the no-argument ClickGuard.isFastClick, unlike the id-based
                        // checks elsewhere in this class.
                        if (!ClickGuard.isFastClick()) {
                            Bitmap resBit = ZalbeZoUtil.getViewBitmap(resultLayout);
                            //保存结果布局截图到相册
                            ZalbeZoUtil.saveImageToGallery(activity,resBit);
                            dialog.dismiss();
                        }
                    }
                });
                builder.create().show();
            }
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_regist")) { //注册
            // The press is gated per view id by ClickGuard.isFastClick.
            if (!ClickGuard.isFastClick(v.getId())) {
                username = usernameEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                email = emailEdit.getText().toString().trim();
                // Only username and password must be non-empty after trimming; email may be blank.
                if (ZalbeZoUtil.isNullOrEmpty(username) || ZalbeZoUtil.isNullOrEmpty(password)) {
                    //账号或者密码为空
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                } else {
                    register(); //账号密码检查成功后执行注册
                }
            }
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) { //返回登录弹窗
            // The dialog is dismissed before the callback asks for the login dialog.
            registerDialog.dismiss(); //隐藏注册弹窗
            listener.notifyLoginDialogShow(); //通知显示登录弹窗
        }
    }

    /**
     * Does nothing when findViewById found no progress_wheel; hideProgress follows the same rule.
     */
    private void showProgress() {
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();//显示进度条
        }
    }

    private void hideProgress() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * 请求注册
     */
    public void register() {
        // The wheel spins until a failure hides it; on success the whole dialog is dismissed
        // instead.
        showProgress();
        ZalbeZoApi.getInstance().register(activity, username, password, email, new RegisterListener() {
            @Override
            public void onSuccess(String playername) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "successful_registration"), Toast.LENGTH_SHORT).show();
                // Records flag1 as true and flag2 as false through SpUtil before tracking the
                // registration.
                SpUtil.put(activity, "flag1", true);
                SpUtil.put(activity, "flag2", false);
                EventReporter.getInstance().trackRegistration(activity, playername, "Zalbezo");
                registerDialog.dismiss();
                // The playername returned by the server is passed as the third argument, which the
                // callback names sdkuid.
                listener.onRegisterSuccess(username, password, playername);
            }

            @Override
            public void onFailure(String result) {
                hideProgress();
                // Codes 101, 102, 103 and 401 map to their own messages; any other code, for
                // example "500", shows network_error.
                switch (result) {
                    case "101"://账号校验失败
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "username_verification_failure"), Toast.LENGTH_SHORT).show();
                        break;
                    case "102"://程序错误
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "program_error"), Toast.LENGTH_SHORT).show();
                        break;
                    case "103"://密码校验失败
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "password_verification_failure"), Toast.LENGTH_SHORT).show();
                        break;
                    case "401"://账号已存在
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "username_already_exists"), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        });
    }

    //注册回调
    public interface RegisterCallback {
        /**
         * Receives the trimmed username and password that were sent, plus the server's player
         * name.
         */
        void onRegisterSuccess(String username, String password, String sdkuid);//注册成功回调

        /**
         * Called when back is pressed, after the register dialog has been dismissed.
         */
        void notifyLoginDialogShow();
    }

}
