/*
 * Fetches the bytes behind a GlideUrl with OkHttp and returns them as a length-wrapped
 * InputStream. loadData hands off to loadStream, which sends the request synchronously and keeps
 * the response body and stream in fields. cleanup later closes both, so it must follow a load on
 * the same instance. Because of that per-response state, each fetch needs its own fetcher.
 */
package cn.jiguang.gp.glide;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class OkHttpStreamFetcher implements DataFetcher {
    private final OkHttpClient okHttpClient;
    private final GlideUrl glideUrl;
    /**
     * Set only by a successful loadStream; stays null if the request throws or the server returns
     * an error status.
     */
    private InputStream stream;
    /**
     * Set as soon as a response arrives, whatever its status.
     */
    private ResponseBody responseBody;

    public OkHttpStreamFetcher(OkHttpClient okHttpClient, GlideUrl glideUrl) {
        this.okHttpClient = okHttpClient;
        this.glideUrl = glideUrl;
    }

    @Override
    public Object loadData(Priority priority) throws IOException {
        return loadStream(priority);
    }

    /**
     * Copies every header from glideUrl onto the request. responseBody is stored before the status
     * check, so cleanup() can still close it when a non-success response throws IOException.
     */
    public InputStream loadStream(Priority priority) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(glideUrl.toStringUrl());
        for (Map.Entry<String, String> headerEntry : glideUrl.getHeaders().entrySet()) {
            String key = headerEntry.getKey();
            requestBuilder.addHeader(key, headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        // execute() blocks until the response headers arrive, so loadData has to run off the main
        // thread.
        Response response = okHttpClient.newCall(request).execute();
        this.responseBody = response.body();
        if (response.isSuccessful()) {
            // contentLength() is -1 when the server sends no length; that value is passed on
            // unchanged.
            long contentLength = responseBody.contentLength();
            stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
            return stream;
        } else {
            throw new IOException("Request failed with code: " + response.code());
        }
    }

    @Override
    public void cleanup() {
        try {
            // The stream is closed first and its IOException is swallowed, so the body below is
            // still closed.
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Ignored
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }
    @Override public String getId() {
        // Glide uses this id when keying cached results, so fetchers built for equal GlideUrls
        // share cache entries.
        return glideUrl.getCacheKey();
    }
    @Override public void cancel() {
    }
}
