package cn.jiguang.gp.glide;

import b.aa;
import b.u;
import b.x;
import b.z;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d;
import com.a.a.i_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class OkHttpStreamFetcher implements c_2 {
    private final u okHttpClient;
    private final d glideUrl;
    private InputStream stream;
    private aa responseBody;

    public OkHttpStreamFetcher(u okHttpClient, d glideUrl) {
        this.okHttpClient = okHttpClient;
        this.glideUrl = glideUrl;
    }

    @Override
    public Object b(i_2 priority) throws IOException {
        return loadStream(priority);
    }

    /**
     * Copies every header from glideUrl onto the request. responseBody is stored before the status
     * check, so a() can still close it when a non-success response throws IOException.
     */
    public InputStream loadStream(i_2 priority) throws IOException {
        x.a_2 requestBuilder = new x.a_2().a(glideUrl.b());
        for (Map.Entry<String, String> headerEntry : glideUrl.c().entrySet()) {
            String key = headerEntry.getKey();
            requestBuilder.b(key, headerEntry.getValue());
        }
        x request = requestBuilder.c();
        z response = okHttpClient.a(request).b();
        this.responseBody = response.g();
        if (response.c()) {
            long contentLength = responseBody.b();
            stream = com.a.a.j.b_2.a(responseBody.c(), contentLength);
            return stream;
        } else {
            throw new IOException("Request failed with code: " + response.b());
        }
    }

    @Override
    public void a() {
        // A failure while closing stream is ignored, so responseBody is still closed afterwards.
        try {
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
    @Override public String b() {
        return glideUrl.d();
    }
    @Override public void c() {
    }
}
