/*
 * Projects each KeyValuePair onto its value and drops the key. A null value passes through
 * unchanged. INSTANCE holds no state.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.metadata.KeyValuePair;

import com.annimon.stream.function.Function;

public final class MetadataValueMapper implements Function<KeyValuePair, String> {
    public static final MetadataValueMapper INSTANCE = new MetadataValueMapper();

    public MetadataValueMapper() {
    }

    @Override
    public String apply(KeyValuePair metadataValue) {
        final String TAG = PlayerMediaBrowserService.TAG;

        return metadataValue.value;
    }
}
