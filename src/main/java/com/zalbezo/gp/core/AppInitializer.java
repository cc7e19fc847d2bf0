/*
 * Keeps one instance, created when the class loads, whose init passes the application context, not
 * the context it was given, to the Facebook SDK.
 */
package com.zalbezo.gp.core;

import android.content.Context;

import com.facebook.FacebookSdk;

/**
 * SDK 启动时的初始化：Facebook SDK 须先初始化（LoginManager、FacebookSdk.getApplicationContext 依赖它）
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }
}
