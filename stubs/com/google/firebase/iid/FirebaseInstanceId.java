// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: a fixed push token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return "stub-fcm-token";
    }
}
