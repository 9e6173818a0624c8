package cn.jiguang.gp.glide;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public class OkHttpGlideModule implements GlideModule {
    // Do nothing.
    @Override public void applyOptions(Context context, GlideBuilder builder) { }

    /**
     * Registers the factory for GlideUrl to InputStream with a new OkHttpClient built here, not the factory's shared
     * lazy instance.
     */
    @Override public void registerComponents(Context context, Glide glide) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        glide.register(GlideUrl.class, InputStream.class, new OkHttpModelLoader.OkHttpLoaderFactory(builder.build()));
    }
}
