package cn.jiguang.gp.core;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The HTTP client a WebView's SSL error is checked with: a page it can fetch, with the
 * platform's own certificate checks, may be shown.
 */
public class HttpsClientFactory {
    public OkHttpClient.Builder createClientBuilder(Context context) {
        return new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);
    }
}
