/*
 * Shows the Facebook gift dialog. Each page sends the user to share, like or invite, then claims a
 * reward from the game server. The constructor captures the game and role fields, shows the dialog
 * and adds one page for each action whose stored switch equals "1". Each page button opens its
 * intent and at once posts a signed claim to the path configured for that action. A reply with
 * Status "1" disables the button and shows its completed text.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.CryptoUtil;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 礼包：分享 / 点赞 / 邀请（按 activeinfo 的 Share / Like / Invite 开关显示），完成后向服务器领取礼包
 */
public class GiftDialog {
    private Activity activity;
    private Dialog dialog;
    private String gameId, serverId, roleId, uid, ctext;

    public GiftDialog(Activity activity, String serverid, String roleid, String sdkuid, String ctext) {
        this.activity = activity;
        GameConfig config = GameConfig.getInstance(activity);
        gameId = config.gameId;
        serverId = serverid;
        roleId = roleid;
        uid = sdkuid;
        this.ctext = ctext;

        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_gift"));
        // The dialog is shown before any pages are added; if all three switches are off, the
        // container stays empty.
        dialog.show();
        dialog.findViewById(MResource.getIdByName(activity, "id", "rl_cha")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ViewGroup pages = (ViewGroup) dialog.findViewById(MResource.getIdByName(activity, "id", "viewpager_gift"));
        String storeUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        // The defaults differ: share and invite are hidden unless their switch is stored as "1",
        // while like is shown unless its switch is stored as something else.
        addPage(pages, "fbshare", "0", "layout_share_gift", "btn_share", "share_gift_hadsend", config.facebookSharePath,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(storeUrl))));
        addPage(pages, "fblike", "1", "layout_like_gift", "btn_like", "like_completed", config.facebookLikePath,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/plugins/like.php?href=" + URLEncoder.encode(storeUrl))));
        // Invite sends the store address as plain text through the system chooser, not through a
        // Facebook page.
        addPage(pages, "fbinvite", "0", "layout_invite_gift", "btn_invite", "invite_peo_hadsend", config.facebookInvitePath,
                Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, storeUrl), null));
    }

    /** 开关为 "1" 时加入该页；按钮打开 Facebook 后领取礼包 */
    private void addPage(ViewGroup pages, String flag, String flagDefault, String layout, String buttonId,
                         final String doneText, final String path, final Intent intent) {
        // The stored value must equal the string "1"; any other value, including a non-string one
        // such as Boolean true, hides the page.
        if (!"1".equals(SpUtil.get(activity, flag, flagDefault))) {
            return;
        }
        View page = LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", layout), pages, false);
        pages.addView(page);
        final Button button = (Button) page.findViewById(MResource.getIdByName(activity, "id", buttonId));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ClickGuard reports as fast for this button id is ignored, so it
                // neither reopens the intent nor sends a second claim.
                if (ClickGuard.isFastClick(v.getId())) return;
                activity.startActivity(intent);
                // The claim is sent as soon as the intent starts; nothing waits for the share,
                // like or invite to finish.
                claimGift(path, button, doneText);
            }
        });
    }

    private void claimGift(String path, final Button button, final String doneText) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gameid", gameId);
        params.put("serverid", serverId);
        params.put("roleid", roleId);
        params.put("uid", uid);
        params.put("Ctext", ctext);
        // The signature is computed from gameId and uid only, not from the server, role or Ctext
        // fields.
        params.put("sign", CryptoUtil.sign(gameId, uid));
        HttpUtil.post(GameConfig.getInstance(activity).getGameUrl() + path, params, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("gift " + response);
                try {
                    // Any other Status, or a reply that is not JSON, leaves the button enabled so
                    // the user can tap again; a parse error is only printed.
                    if ("1".equals(new JSONObject(response).optString("Status"))) {
                        button.setEnabled(false);
                        button.setText(MResource.getIdByName(activity, "string", doneText));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
