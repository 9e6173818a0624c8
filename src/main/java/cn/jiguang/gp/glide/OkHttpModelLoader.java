package cn.jiguang.gp.glide;

import android.content.Context;

import b.u;

import com.a.a.d.a.c_2;
import com.a.a.d.c.d;
import com.a.a.d.c.l;
import com.a.a.d.c.m;

import java.io.InputStream;

public class OkHttpModelLoader implements l<d, InputStream> {
    private final u client;
    public OkHttpModelLoader(u client) {
        this.client = client;
    }

    /**
     * Width and height are unused. Each call returns a new fetcher that shares this loader's
     * single u.
     */
    @Override
    public c_2<InputStream> a(d model, int width, int height) {
        return new OkHttpStreamFetcher(client, model);
    }

    public static class OkHttpLoaderFactory implements m<d, InputStream> {
        /**
         * volatile, so the double-checked locking below never hands another thread a partly built
         * instance.
         */
        private static volatile u sharedClient;
        private u client;

        /**
         * The no-arg form shares one lazily created u across all such factories; the other form
         * uses the given instance.
         */
        public OkHttpLoaderFactory() {
            this(getSharedClient());
        }
        public OkHttpLoaderFactory(u client) {
            this.client = client;
        }

        private static u getSharedClient() {
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {
                        sharedClient = new u();
                    }
                }
            }
            return sharedClient;
        }

        @Override
        public void a() {
            // Nothing to tear down.
        }

        @Override
        public l<d, InputStream> a(Context context, com.a.a.d.c.c_2 factories) {
            return new OkHttpModelLoader(client);
        }
    }
}
