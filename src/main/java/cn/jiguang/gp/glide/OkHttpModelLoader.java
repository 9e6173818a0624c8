package cn.jiguang.gp.glide;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class OkHttpModelLoader implements ModelLoader<GlideUrl, InputStream> {
    private final OkHttpClient client;
    public OkHttpModelLoader(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Width and height are unused. Each call returns a new fetcher that shares this loader's
     * single OkHttpClient.
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new OkHttpStreamFetcher(client, model);
    }

    public static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * volatile, so the double-checked locking below never hands another thread a partly built
         * instance.
         */
        private static volatile OkHttpClient sharedClient;
        private OkHttpClient client;

        /**
         * The no-arg form shares one lazily created OkHttpClient across all such factories; the other form
         * uses the given instance.
         */
        public OkHttpLoaderFactory() {
            this(getSharedClient());
        }
        public OkHttpLoaderFactory(OkHttpClient client) {
            this.client = client;
        }

        private static OkHttpClient getSharedClient() {
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = new OkHttpClient();
                    }
                }
            }
            return sharedClient;
        }

        @Override
        public void teardown() {
            // Nothing to tear down.
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new OkHttpModelLoader(client);
        }
    }
}
