package com.zalbezo.gp.push;

import com.zalbezo.gp.utils.LogUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives token refreshes, including the first token. Each one is logged and passed to
 * sendRegistrationToServer.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // getToken can still return null at this point, and that null is passed on unchanged.
        if (instanceId != null) {
            String refreshedToken = instanceId.getToken();
            LogUtil.d("Refreshed token: " + refreshedToken);
            sendRegistrationToServer(refreshedToken);
        }
    }

    private void sendRegistrationToServer(String token) {
    }
}
