package cn.jiguang.gp.core;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The HTTP client a WebView's SSL error is checked with: a page it can fetch, with the
 * platform's own certificate checks, may be shown if it was served the WebView's certificate.
 */
public class HttpsClientFactory {
    public OkHttpClient.Builder createClientBuilder(Context context) {
        return new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);
    }

    /** Whether the probe's checked connection was served the very certificate the WebView refused. */
    public static boolean servedSameCertificate(Response response, SslError error) {
        Handshake handshake = response.handshake();
        return handshake != null && !handshake.peerCertificates().isEmpty() && Build.VERSION.SDK_INT >= 29
                && handshake.peerCertificates().get(0).equals(error.getCertificate().getX509Certificate());
    }
}
