/*
 * startEyouService puts the server id, role id, SDK uid and custom text into Intent extras and
 * starts EYOUService. setUserInfo posts the same kind of data, together with the configured game
 * id and a signature from CryptoUtil.sign, to the game server's pay-data path. When the response
 * has Status "1" and a Data array, each entry is reported to EventReporter as a payment with its
 * amount and channel, under the response's Userid.
 */
package com.zalbezo.gp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalbezo.gp.config.GameConfig;
import com.zalbezo.gp.utils.CryptoUtil;
import com.zalbezo.gp.utils.EventReporter;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import okhttp3.Call;

/**
 * Pay-order reporting: EYOUService asks the SDK server for the role's pay orders and reports them.
 */
public class PayOrderManager {

    private Context context;

    public PayOrderManager(Context context) {
        this.context = context;
    }

    /**
     * The extra keys differ from the parameter names: roleid goes under lnid and sdkuid under uid,
     * so the service must read those keys.
     */
    public static void startEyouService(Activity activity, String serverid, String roleid, String sdkuid, String cText) {
        Intent intent = new Intent(activity, EYOUService.class);
        intent.putExtra("uid", sdkuid);
        intent.putExtra("lnid", roleid);
        intent.putExtra("serverid", serverid);
        intent.putExtra("cText", cText);
        activity.startService(intent);
    }

    public void setUserInfo(String userId, String lnId, String serverId, String customText) {
        String gameId = GameConfig.getInstance(context).gameId;
        HashMap<String, String> param = new HashMap<>();
        param.put("gameid", gameId);
        param.put("userid", userId);
        param.put("roleid", lnId);
        param.put("serverid", serverId);
        param.put("ctext", customText);
        // sign is computed from gameid and userid only.
        param.put("sign", CryptoUtil.sign(gameId, userId));
        HttpUtil.post(GameConfig.getInstance(context).getGameUrl() + GameConfig.getInstance(context).userPayDataPath, param, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("pay data: " + response);
                try {
                    JSONObject jo = new JSONObject(response);
                    JSONArray data = jo.optJSONArray("Data");
                    // Status is read with optString, so both the string "1" and the number 1
                    // match; any other status, or a missing Data array, reports nothing.
                    if ("1".equals(jo.optString("Status")) && data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject payOb = data.getJSONObject(i);
                            // Userid is read from the top-level response, not from each entry, so
                            // every payment in one response is reported under the same user.
                            EventReporter.getInstance().reportPayment(context, jo.optString("Userid"),
                                    payOb.optString("amount"), payOb.optString("channel"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop at that entry; payments reported before it
                    // stay reported.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
            }
        });
    }
}
