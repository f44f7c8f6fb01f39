package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

import java.io.InputStream;

import l2.g_2;

import v2.d_2;

public final class AppGlideModule extends d_2 {

    public AppGlideModule() {
        super();
    }


    @Override
    public void b(Context context, a2.c_2 glide, Registry registry) {
        // Every g_2 model is loaded as an InputStream through a StreamModelLoader made by the
        // default Factory.
        registry.i(g_2.class, InputStream.class, new StreamModelLoader.Factory());
    }
}
