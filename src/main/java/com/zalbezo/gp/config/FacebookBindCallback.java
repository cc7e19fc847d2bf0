/*
 * Handles the server's reply to the Facebook binding check that FacebookFriendsCallback posts. On
 * status "2" it saves the posted form fields through FacebookInfoStore and passes the returned uid
 * and new-user flag to the login listener held by that callback. Any other status, a null reply, a
 * JSON parse error or a transport failure goes to the same listener's onFailure.
 */
package com.zalbezo.gp.config;

import com.zalbezo.gp.utils.FacebookInfoStore;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.LogUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookBindCallback implements HttpCallback {
    /**
     * The same form map that was posted: client id, client secret and the numbered fb_id_/app_id_
     * entries. It is stored only when the server reports success.
     */
    final HashMap<String, String> map;

    /**
     * Provides both the Context and the login listener, so this callback holds no state of its own
     * beyond the map.
     */
    final FacebookFriendsCallback friendsCallback;

    FacebookBindCallback(FacebookFriendsCallback facebookFriendsCallback, HashMap<String, String> map) {
        this.friendsCallback =  facebookFriendsCallback;
        this.map = map;
    }
    @Override
    public void onResponse(String response, int id) {
        LogUtil.i("关联Facebook接口： " + response);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.optString("Status");
                // Only the string "2" counts as success. A missing Status becomes "" through
                // optString and falls to onFailure with the raw response text.
                if ("2".equals(status)) {
                    String uid = jsonObject.optString("Uid");
                    String is_new = jsonObject.optString("Is_new");
                    FacebookInfoStore facebookInfoStore = new FacebookInfoStore(
                            friendsCallback.context.getApplicationContext(),
                            map);
                    // save() is called before the listener is told of success.
                    facebookInfoStore.save();
                    friendsCallback.facebookLoginListener.onSuccess(uid, is_new);
                } else {
                    friendsCallback.facebookLoginListener.onFailure(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Here the failure message is the exception text, not the server response.
                friendsCallback.facebookLoginListener.onFailure(e.toString());
            }
        } else {
            friendsCallback.facebookLoginListener.onFailure("response is null");
        }
    }

    @Override
    public void onFailure(Call call, Exception e, int id) {
        friendsCallback.facebookLoginListener.onFailure(e.toString());

    }
}
