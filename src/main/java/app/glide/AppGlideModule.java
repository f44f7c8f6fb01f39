package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.Glide;

public final class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    public AppGlideModule() {
        super();
    }


    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Every GlideUrl model is loaded as an InputStream through a StreamModelLoader made by the
        // default Factory.
        registry.replace(GlideUrl.class, InputStream.class, new StreamModelLoader.Factory());
    }
}
