package cn.jiguang.gp.glide;

import android.content.Context;

import b.u;

import com.a.a.d.c.d;
import com.a.a.g_2;
import com.a.a.h_2;

import java.io.InputStream;

public class OkHttpGlideModule implements com.a.a.f.a_2 {
    // Do nothing.
    @Override public void a(Context context, h_2 builder) { }

    /**
     * Registers the factory for d to InputStream with a new u built here, not the factory's shared
     * lazy instance.
     */
    @Override public void a(Context context, g_2 glide) {
        u.a_2 builder = new u.a_2();

        glide.a(d.class, InputStream.class, new OkHttpModelLoader.OkHttpLoaderFactory(builder.b()));
    }
}
