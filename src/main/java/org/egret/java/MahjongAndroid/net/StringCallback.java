/*
 * OkHttp callback that reads a successful body fully into a String and passes it to
 * onResponse(String); a failure goes to onError on the same callback thread.
 */
package org.egret.java.MahjongAndroid.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 以字符串接收响应；非2xx响应和网络错误都回调onError
 */
public abstract class StringCallback implements Callback {

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(String response);

    @Override
    public void onFailure(Call call, IOException e) {
        onError(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body;
        try (Response r = OkHttpUtils.checkSuccessful(response)) {
            // string() loads the whole body into memory; an IOException while reading is reported
            // the same way as a network failure.
            body = r.body().string();
        } catch (IOException e) {
            onError(call, e);
            return;
        }
        // Runs after the response is closed and outside the try, so only a fully read body reaches
        // the hook.
        onResponse(body);
    }
}
