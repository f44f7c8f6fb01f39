/*
 * Builds the Cast framework configuration for the app. getCastOptions assembles a CastOptions that
 * names the receiver application, turns on session resume and reconnection, and carries media
 * options. The media options send notification and media-button intents to
 * CastMediaIntentReceiver, use MediaBinderProvider for images, turn on the media session and carry
 * the notification options from buildNotificationOptions. Those notification options are rebuilt
 * on each call, so the seek-back preference is read whenever options are requested.
 */
package com.dalrato.wfmu.service.media.session.cast.framework;

import android.content.Context;
import android.content.SharedPreferences;

import cast.CastNotificationActionsProvider;
import cast.MediaBinderProvider;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.service.media.session.cast.framework.media.CastMediaIntentReceiver;
import com.einzelcode.woofmoo.R;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import icons.SeekIcons;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Duration;

import androidx.preference.PreferenceManager;


import app.util.AppHelpers;

public final class CastOptionsProvider implements OptionsProvider {

    /**
     * The replay step and its icon are set only in the branch guarded by duration.isZero(). Otherwise
     * the builder's defaults for them are kept.
     */
    private NotificationOptions buildNotificationOptions(Context context) {
        NotificationOptions.Builder builder = new NotificationOptions.Builder();
        builder.setTargetActivityClassName(MainActivity.class.getName());

        builder.setPlayDrawableResId(R.drawable.ic_play_black_24dp);
        builder.setPauseDrawableResId(R.drawable.ic_pause_black_24dp);
        builder.setDisconnectDrawableResId(R.drawable.ic_stop_black_24dp);
        // The stop-live-stream control reuses the pause icon, so live streams show pause rather
        // than a stop symbol.
        builder.setStopLiveStreamDrawableResId(R.drawable.ic_pause_black_24dp);
        builder.setSmallIconDrawableResId(R.drawable.ic_wfmu_blob_24dp);
        builder.setNotificationActionsProvider(new CastNotificationActionsProvider(context));

        // Seek-back step from the user's preference
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is in seconds and defaults to 0 when unset.
        int seekBackDuration = AppHelpers.getIntPreference(sharedPreferences, context.getString(R.string.preference_transport_seek_back_duration_key), 0);
        // abs() turns a negative stored value into a positive step, e.g. -15 becomes 15 s and then
        // 15000 ms.
        Duration duration = Duration.ofSeconds(seekBackDuration).abs();

        if (!duration.isZero()) {
            long skipStepMs = duration.toMillis();
            builder.setSkipStepMs(skipStepMs);
            SeekIcons.Replay drawableLookup = SeekIcons.Replay.forDuration(duration);
            // A null lookup falls back to the generic replay icon, so any nonzero step still gets
            // a rewind icon.
            builder.setRewindDrawableResId(drawableLookup == null ? R.drawable.ic_replay_black_24dp : drawableLookup.iconRes);
        }

        return builder.build();
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = buildNotificationOptions(context);
        String receiverClassName = CastMediaIntentReceiver.class.getName();
        MediaBinderProvider mediaBinderProvider = new MediaBinderProvider();
        CastMediaOptions castMediaOptions = new CastMediaOptions.Builder()
                .setMediaIntentReceiverClassName(receiverClassName)
                .setImagePicker(mediaBinderProvider)
                .setNotificationOptions(notificationOptions)
                .setMediaSessionEnabled(true)
                .build();

        // The list stays empty, so no custom message namespaces are declared for the session.
        ArrayList<String> supportedNamespaces = new ArrayList<>();

        LaunchOptions launchOptions = new LaunchOptions();

        // Ending a session leaves the receiver application running, and a saved session is resumed
        // when possible.
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .setSupportedNamespaces(supportedNamespaces)
                .setStopReceiverApplicationWhenEndingSession(false)
                .setLaunchOptions(launchOptions)
                .setResumeSavedSession(true)
                .setCastMediaOptions(castMediaOptions)
                .setEnableReconnectionService(true)
                .setVolumeDeltaBeforeIceCreamSandwich(0.05000000074505806)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null offers no session providers beyond the Cast one.
        return null;
    }
}
