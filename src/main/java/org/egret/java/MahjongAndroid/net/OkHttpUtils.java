/*
 * Shared OkHttp wrapper that queues GET requests and file-upload POST requests, leaving the
 * response to the caller's Callback. One client is created with the singleton and reused for every
 * request that does not pass its own. checkSuccessful is the shared status check that
 * StringCallback and FileCallback run before reading a body.
 */
package org.egret.java.MahjongAndroid.net;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 异步http请求，回调在OkHttp的线程中执行
 */
public class OkHttpUtils {

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * produce one instance and one client.
     */
    private static OkHttpUtils instance;

    private final OkHttpClient mClient = new OkHttpClient();

    private OkHttpUtils() {
    }

    public synchronized static OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public void get(String url, Callback callback) {
        get(mClient, url, callback);
    }

    /**
     * Lets a caller choose another client, for example one built with RetryIntercepter, while
     * keeping the same plain GET request.
     */
    public void get(OkHttpClient client, String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * 以文件为请求体post，params作为url参数，headers原样加入请求头
     */
    public void post(String url, Map<String, String> params, Map<String, String> headers, File file,
                     Object tag, Callback callback) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, before anything is
        // queued.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each entry becomes a URL-encoded query parameter; a null map adds none.
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).tag(tag)
                .post(RequestBody.create(MediaType.get("application/octet-stream"), file));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value for the same name instead of adding a second
                // line.
                builder.header(header.getKey(), header.getValue());
            }
        }
        mClient.newCall(builder.build()).enqueue(callback);
    }

    /**
     * Closes a failed response before throwing, so callers never have to close it themselves. The
     * message carries the status and URL, for example "http 404 " followed by the request URL.
     */
    static Response checkSuccessful(Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("http " + response.code() + " " + response.request().url());
        }
        return response;
    }
}
