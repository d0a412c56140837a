/*
 * OkHttp interceptor that resends the same request until it succeeds or the retry budget runs out,
 * with no pause between attempts.
 */
package org.egret.java.MahjongAndroid.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 请求失败（网络错误或非2xx响应）后最多重试maxRetry次
 */
public class RetryIntercepter implements Interceptor {

    private final int maxRetry;

    public RetryIntercepter(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // retryNum counts the attempts made after the first one. With maxRetry 2, the request is
        // sent at most three times, and the third response is returned, or its exception rethrown,
        // as it is; with maxRetry 0 it is sent once.
        for (int retryNum = 0; ; retryNum++) {
            try {
                Response response = chain.proceed(chain.request());
                if (response.isSuccessful() || retryNum >= maxRetry) {
                    return response;
                }
                // The unsuccessful response is closed before the next proceed, so its connection
                // is released.
                response.close();
            } catch (IOException e) {
                if (retryNum >= maxRetry) {
                    throw e;
                }
            }
        }
    }
}
