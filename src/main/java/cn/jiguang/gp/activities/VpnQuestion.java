/*
 * Shows the help page whose URL is stored under help_url in the "account" preferences. The page
 * loads in a WebView with JavaScript on and caching off, a progress bar tracks the load, and an
 * empty page replaces any load error. verifySslUrl settles SSL errors: it repeats the request with
 * an OkHttp client from HttpsClientFactory and lets the WebView go on only if that request
 * completes and the same certificate is reported. Back steps through WebView history before
 * closing the screen.
 */
package cn.jiguang.gp.activities;

import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cn.jiguang.gp.R;
import cn.jiguang.gp.core.HttpsClientFactory;

import java.io.IOException;

public class VpnQuestion extends VpnActivity
{
  private WebView webView;
  private ProgressBar progressBar;
  private final String tag = "VpnQuestion";

  // Proceeds past the WebView SSL error only if a separate HTTP request to the same URL succeeds
  // and is served the same certificate
  private void verifySslUrl(final SslErrorHandler handler, String url, final SslError error) {
    // With no URL in the error there is nothing to request, so the load is refused; if building
    // the client fails, it is refused too.
    if (url == null) {
      handler.cancel();
      return;
    }
    OkHttpClient.Builder httpBuilder = null;
    try {
      HttpsClientFactory sslBuilder = new HttpsClientFactory();
      OkHttpClient.Builder clientBuilder = sslBuilder.createClientBuilder(this);
      httpBuilder = clientBuilder;
    } catch (Exception e) {
      handler.cancel();
      return;
    }

    OkHttpClient httpClient = httpBuilder.build();
    Request request = new Request.Builder().url(url).get().build();
    Call httpCall = httpClient.newCall(request);
    httpCall.enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) {
        // The body is never read; the response is closed before the certificate comparison decides
        // between proceed and cancel.
        response.close();
        if (HttpsClientFactory.servedSameCertificate(response, error))
          handler.proceed();
        else
          handler.cancel();
      }

      @Override
      public void onFailure(Call call, IOException e) {
        // Any network failure on the check request refuses the page.
        handler.cancel();
      }
    });
  }

  private void configureWebView() {
    WebSettings settings = webView.getSettings();

    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptEnabled(true);
    webView.requestFocus();
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // At 100 the bar is hidden; any lower value shows it again with that progress, as when a
        // new page starts loading.
        if (progress == 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setProgress(progress);
        }
        super.onProgressChanged(view, progress);
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String errorPage = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "</head>\n" +
            "<body>\n" +
            "</body>\n" +
            "</html>\n";
        // Replaces the failed page with an empty HTML document instead of the WebView's own error
        // page.
        view.loadData(errorPage, "text/html; charset=UTF-8", null);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String url = error.getUrl();
        verifySslUrl(handler, url, error);
      }
    });
  }

  public void onBackPressed()
  {
    if (webView.canGoBack())
      webView.goBack();
    else
      finish();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vpnquestion);
    initToolbar();
    SharedPreferences prefs = getSharedPreferences("account", MODE_PRIVATE);
    String url = prefs.getString("help_url", "");
    progressBar = (ProgressBar)findViewById(R.id.vpn_help_progressbar);
    webView = (WebView)findViewById(R.id.vpn_help_webview);

    // Must run before loadUrl so the settings and both clients apply to the first load.
    configureWebView();
    webView.loadUrl(url);

    ImageButton backButton = (ImageButton)findViewById(R.id.actionbar_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_help_title);
  }

  /**
   * Removes child views, destroys the WebView while ignoring any error it throws, and drops the
   * reference.
   */
  protected void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      webView.removeAllViews();
      try {
        webView.destroy();
      } catch (Throwable ex) {
        /* ignore */
      }
      webView = null;
    }
  }
}
