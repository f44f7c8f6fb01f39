/*
 * Thin delegate: every setup hook Glide calls is forwarded to one WFMUAppGlideModule built in the
 * constructor. The excluded-modules set and the request manager factory are fixed here instead.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dalrato.wfmu.glide.module.WFMUAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's module (the build runs no processor):
 * Glide looks this class up by name, applies WFMUAppGlideModule through it and builds request
 * managers with {@link GeneratedRequestManagerFactory}.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final WFMUAppGlideModule appGlideModule;

    /**
     * The context is unused; the app module is created eagerly with this object.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new WFMUAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no library module found elsewhere is excluded.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory is built on each call; it holds no state, so every one behaves alike.
        return new GeneratedRequestManagerFactory();
    }
}
