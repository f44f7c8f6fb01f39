package app.stream;

import android.net.NetworkInfo;

import androidx.annotation.Nullable;

import app.event.MetadataEvent;

import k8.s_2;

/**
 * IcyHttpDataSource calls onMetadataChanged only on transfer listeners of this type.
 */
public interface NetworkAwareTransferListener extends s_2 {
    void onStreamStarted(k8.h_2 source);
    void onNetworkChanged(k8.h_2 source, @Nullable NetworkInfo networkInfo);
    void onMetadataChanged(k8.h_2 source, MetadataEvent metadata);
}
