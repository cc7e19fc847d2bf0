/*
 * Signs requests with a lowercase hex MD5 digest of the UTF-8 text. The two-argument form signs
 * gameId, userId and the pay-data key joined in that order with no separator.
 */
package com.zalbezo.gp.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名：MD5 小写十六进制
 */
public class CryptoUtil {

    // the SDK's real pay-data key is not part of this source
    private static final String PAY_DATA_KEY = "PAY_DATA_KEY_PLACEHOLDER";

    public static String sign(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "& 0xff" turns the signed byte into 0-255 and %02x pads it to two digits, so -1
                // becomes "ff" and 10 becomes "0a". The digest is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 充值数据查询签名
     */
    public static String sign(String gameId, String userId) {
        return sign(gameId + userId + PAY_DATA_KEY);
    }
}
