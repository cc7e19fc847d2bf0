/*
 * Takes a JSON reply whose "data" array lists entries, each with an id and an "app" object. It
 * flattens them into a numbered form along with the game's client id and secret, then posts that
 * form to the game server's checkFacebookPath. The reply goes to a FacebookBindCallback, which
 * reads this object's context and listener. Parse errors and transport failures go straight to the
 * listener's onFailure.
 */
package com.zalbezo.gp.config;

import android.content.Context;

import com.zalbezo.gp.listener.FacebookLoginCallback;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookFriendsCallback implements HttpCallback {

    final String gameId;

    final String clientSecret;

    final Context context;

    final FacebookLoginCallback facebookLoginListener;

    FacebookFriendsCallback(ZalbeZoApi zalbeZoApi, String gameId, String clientSecret, Context context, FacebookLoginCallback facebookLoginListener) {
        this.gameId = gameId;
        this.clientSecret = clientSecret;
        this.context = context;
        this.facebookLoginListener = facebookLoginListener;
    }

    @Override
    public void onResponse(String response, int id) {
        // A new map is built for each response, so entries from earlier calls never carry over.
        HashMap<String, String> map = new HashMap<>();
        map.put("Client_id", gameId);
        map.put("Client_secret", clientSecret);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getJSONArray throws if "data" is absent or not an array, which ends in onFailure. An
            // empty array posts only the two client fields.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject j_ob = jsonArray.optJSONObject(i);
                // Keys take the array index. For example, two entries produce fb_id_0, app_id_0,
                // fb_id_1 and app_id_1. A missing id is stored as "".
                map.put("fb_id_" + i, j_ob.optString("id"));
                JSONObject app = j_ob.optJSONObject("app");
                map.put("app_id_" + i, app.optString("id"));
            }
            // checkFacebookPath is assigned only in GameConfig.init(), so init must have run
            // before this reply arrives.
            HttpUtil.post(GameConfig.getInstance(context).getGameUrl()
                         + GameConfig.getInstance(context).checkFacebookPath, map,
                    new FacebookBindCallback(this, map));
        } catch (JSONException e) {
            e.printStackTrace();
            facebookLoginListener.onFailure(e.toString());
        }
    }

    @Override
    public void onFailure(Call call, Exception e, int id) {
        facebookLoginListener.onFailure(e.toString());
    }
}
