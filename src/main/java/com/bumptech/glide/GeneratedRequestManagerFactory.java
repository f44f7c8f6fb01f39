/*
 * Glide's RequestManagerRetriever calls build whenever it needs a request manager for an activity,
 * a fragment or the application.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import app.image2.ImageRequestManager;

/**
 * What Glide's annotation processor generates with the app's module: every request manager is
 * the app's {@link ImageRequestManager}, so {@code Glide.with(...)} may be cast to it.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // All arguments go straight to ImageRequestManager; no other RequestManager type is ever
        // created here.
        return new ImageRequestManager(glide, lifecycle, treeNode, context);
    }
}
