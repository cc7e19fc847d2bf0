package com.zalbezo.gp.utils;

import okhttp3.Call;

/**
 * HttpUtil 的回调，在主线程执行；id 为 HTTP 状态码（没有响应时为 -1）
 */
public interface HttpCallback {

    void onResponse(String response, int id);

    void onFailure(Call call, Exception e, int id);
}
