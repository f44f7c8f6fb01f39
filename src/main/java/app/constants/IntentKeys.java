/*
 * Builds the app's dot-separated string keys once, in the static initializer. Each key joins a
 * fixed prefix with one or more segments through TextUtils.join. The two media sub-keys are built
 * from mediaKey, so mediaKey has to be assigned before them.
 */
package app.constants;

import android.text.TextUtils;

public final class IntentKeys {

    public static final String PREFIX = "com.dalrato.wfmu";
    public static final String stateKey;
    public static final String extraKey;
    public static final String actionKey;
    public static final String notificationChannelKey;
    public static final String mediaKey;
    public static final String mediaMetadataKey;
    public static final String mediaSessionEventKey;

    static {
        // The segments are joined with ".", so stateKey is PREFIX followed by ".state".
        stateKey = TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "state"
        });

        extraKey = TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "extra"
        });

        TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "event"
        });

        TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "argument"
        });

        actionKey = TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "intent",
            "action"
        });

        TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "transform"
        });

        notificationChannelKey = TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "notification_channel"
        });

        mediaKey = TextUtils.join(".", new String[]{
            "com.dalrato.wfmu",
            "media"
        });

        // Built on mediaKey, so this is PREFIX + ".media.metadata", and the next key is PREFIX +
        // ".media.session.event".
        mediaMetadataKey = TextUtils.join(".", new String[]{
            mediaKey,
            "metadata"
        });

        mediaSessionEventKey = TextUtils.join(".", new String[]{
            mediaKey,
            "session",
            "event"
        });
    }
}
