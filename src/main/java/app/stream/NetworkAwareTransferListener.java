/*
 * Transfer listener that also receives stream-start, network-change and metadata events.
 * IcyMetadataInputStream calls onMetadataChanged only on listeners implementing this interface.
 */
package app.stream;

import android.net.NetworkInfo;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;

import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DataSource;

public interface NetworkAwareTransferListener extends TransferListener {
    void onStreamStarted(DataSource source);
    void onNetworkChanged(DataSource source, @Nullable NetworkInfo networkInfo);
    void onMetadataChanged(DataSource source, Metadata metadata);
}
