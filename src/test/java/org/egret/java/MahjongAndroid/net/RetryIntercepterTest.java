/*
 * Checks RetryIntercepter against a MockWebServer queue: first one failure followed by a success,
 * then a run of failures longer than the retry limit.
 */
package org.egret.java.MahjongAndroid.net;

import static org.junit.Assert.assertEquals;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class RetryIntercepterTest {

    @Test
    public void triesAFailedRequestAgainUpToItsLimit() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("ok"));
        // The queue is 500, "ok", then three 503s. A limit of 2 allows up to two retries, so each
        // call makes at most three attempts.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(503));
        }
        server.start();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryIntercepter(2)).build();
        Request request = new Request.Builder().url(server.url("/")).build();
        assertEquals("ok", client.newCall(request).execute().body().string());
        // First call: the 500 is retried once, and "ok" comes back after 2 requests.
        assertEquals(2, server.getRequestCount());
        assertEquals(503, client.newCall(request).execute().code());
        // Second call: 503, retry, retry. The third 503 is returned, bringing the count to 2 + 3 =
        // 5.
        assertEquals(5, server.getRequestCount());
        server.shutdown();
    }
}
