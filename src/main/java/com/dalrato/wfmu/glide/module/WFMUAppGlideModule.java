/*
 * Sets up Glide for the whole app: it turns off manifest module scanning, installs a 250 MB
 * internal disk cache, records that cache's directory in a static field, sets default decode and
 * disk-caching options, and replaces the GlideUrl stream loader with one built on the
 * application's OkHttp client. Glide calls applyOptions while building its instance and
 * registerComponents afterwards. As a result, cacheDirectory is only filled once that build has
 * run.
 */
package com.dalrato.wfmu.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.dalrato.wfmu.app.WFMUApplication;

import com.bumptech.glide.load.DecodeFormat;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Objects;

import app.glide.StreamModelLoader;

import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class WFMUAppGlideModule extends AppGlideModule {
    /**
     * Set by applyOptions. It stays null if the reflective read fails and the context reports no
     * cache directory.
     */
    public static File cacheDirectory;

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from looking for GlideModule entries in the manifest, so
        // only this module configures it.
        return false;
    }

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        Objects.requireNonNull(builder);
        // 6 is the value of android.util.Log.ERROR, so only error-level Glide messages are logged.
        builder.setLogLevel(6);

        // The size works out to 250 * 1024 * 1024 = 262,144,000 bytes.
        InternalCacheDiskCacheFactory diskCacheFactory = new InternalCacheDiskCacheFactory(context, "image_manager_disk_cache", 250 * 1024 * 1024);
        DiskLruCacheFactory.CacheDirectoryGetter cacheDirGetter = null;
        // The directory getter is not exposed, so it is read through reflection
        try {
            final Field field = DiskLruCacheFactory.class.getDeclaredField("cacheDirectoryGetter");

            // The field's previous accessibility flag is saved so the finally block can put it
            // back after the read.
            final boolean accessible = field.isAccessible();
            try {
                field.setAccessible(true);
                cacheDirGetter = (DiskLruCacheFactory.CacheDirectoryGetter) field.get(diskCacheFactory);
            } finally {
                field.setAccessible(accessible);
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }

        // If reflection gave nothing, the path is built by hand from the context cache directory
        // and the same subdirectory name passed to the factory above.
        if (cacheDirGetter != null) {
            cacheDirectory = cacheDirGetter.getCacheDirectory();
        } else {
            final File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                cacheDirectory = new File(cacheDir, "image_manager_disk_cache");
            }
        }

        builder.setDiskCache(diskCacheFactory);

        // DATA keeps the original fetched bytes on disk rather than transformed results, and
        // ARGB_8888 asks for full-colour bitmaps.
        builder.setDefaultRequestOptions(
                new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                );
    }

    @Override
    public void registerComponents(final Context context, Glide glide, Registry registry) {
        final OkHttpClient httpClient = WFMUApplication.getHttpClient();
        // With no app client available, Glide keeps its built-in loader for GlideUrl.
        if (httpClient != null) {
            registry.replace(GlideUrl.class, InputStream.class, new StreamModelLoader.Factory(httpClient));
        }
    }
}
