/*
 * Sends form POSTs and GETs through one shared OkHttpClient and reports every outcome on the main
 * thread through the Handler. A 2xx response goes to onResponse with its body and code. A bad URL,
 * a network error, a body that fails to read or a non-2xx code goes to onFailure. The id is the
 * status code, or -1 when there is no response.
 */
package com.zalbezo.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求（okhttp），结果在主线程回调：2xx 走 onResponse，其余走 onFailure
 */
public class HttpUtil {

    /**
     * One client shares its connection pool and threads across all requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 表单 POST，值为 null 的参数不发送
     */
    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is skipped, so its key is left out of the body altogether.
                if (entry.getValue() != null) {
                    body.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL. The failure
            // is then posted to the main thread with a null Call and id -1, so the callback still
            // runs asynchronously.
            request = new Request.Builder().url(url).post(body.build()).build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, null, e, -1);
            return;
        }
        execute(request, callback);
    }

    public static void get(String url, HttpCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            deliverFailure(callback, null, e, -1);
            return;
        }
        execute(request, callback);
    }

    private static void execute(Request request, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, call, e, -1);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final int code = response.code();
                final String body;
                try {
                    // The body is read before the status check and the response is closed in
                    // finally. A non-2xx body is therefore read and then thrown away, and the code
                    // kept in the local stays usable after close.
                    body = response.body().string();
                } catch (IOException e) {
                    deliverFailure(callback, call, e, code);
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    // A non-2xx status reaches onFailure with that code as its id, such as 404 or
                    // 500.
                    deliverFailure(callback, call, new IOException("request failed, response code: " + code), code);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(body, code);
                    }
                });
            }
        });
    }

    private static void deliverFailure(final HttpCallback callback, final Call call, final Exception e, final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(call, e, id);
            }
        });
    }
}
