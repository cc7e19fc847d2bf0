/*
 * Gives device login a persistent device uuid kept in SpUtil, plus AES encryption through
 * AesCipher that returns an empty string when it fails.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备登录用：设备 uuid 与请求内容加密
 */
public class CryptoHelper {

    private static final CryptoHelper instance = new CryptoHelper();

    public static CryptoHelper getInstance() {
        return instance;
    }

    /**
     * 本设备的 uuid，由 ANDROID_ID 生成（取不到时随机生成），保存后不再改变
     */
    public String getDeviceUuid(Activity activity) {
        String uuid = (String) SpUtil.get(activity, "device_uuid", "");
        if (uuid.length() == 0) {
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID gives the same uuid again
            // after local data is cleared. The random fallback is kept only while the saved value
            // lasts.
            uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()).toString() : UUID.randomUUID().toString();
            SpUtil.put(activity, "device_uuid", uuid);
        }
        return uuid;
    }

    /**
     * AES 加密，失败时返回空串
     */
    public String encrypt(String text) {
        try {
            return new AesCipher().encrypt(text);
        } catch (Exception e) {
            e.printStackTrace();
            // The empty string stands for failure, so callers must check for it before sending.
            return "";
        }
    }
}
