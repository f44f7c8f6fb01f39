/*
 * Defines the app's notification channels as enum constants, each carrying an id, an importance
 * level, name and description string resources, a badge flag and a dotted channel id. The
 * constructor builds the channel id once per constant, and createChannel then uses these fields to
 * register the channel with the system NotificationManager. NotificationChannel is an API 26
 * class, so createChannel may only run on Android 8.0 or later.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.text.TextUtils;

import com.einzelcode.woofmoo.R;

import app.constants.IntentKeys;
import androidx.core.content.ContextCompat;
import com.annimon.stream.Stream;

public enum ChannelType {
    TRANSPORT(1, NotificationManager.IMPORTANCE_DEFAULT,
            R.string.notification_channel_transport_name, R.string.notification_channel_transport_description,
            false, null, null,
            "transport"),
    NEW_EPISODES(2, NotificationManager.IMPORTANCE_LOW,
            R.string.notification_channel_new_episodes_name, R.string.notification_channel_new_episodes_description,
            true, null, null,
            "new_episodes_available");

    public final int id;
    public final int importance;
    public final int nameResId;
    public final int descriptionResId;
    /**
     * The system keys the channel by this dotted id; for TRANSPORT it is the shared prefix
     * followed by ".transport".
     */
    public final String channelId;
    public final Uri sound;
    public final AudioAttributes audioAttributes;
    public final boolean showBadge;

    /**
     * The trailing varargs are the id parts that come after the prefix; each constant here passes
     * exactly one.
     */
    ChannelType(int id, int importance, int nameResId, int descriptionResId,
                boolean showBadge, Uri sound, AudioAttributes audioAttributes, String... rest)
    {
        this.id = id;
        this.importance = importance;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        // The channel id is the common prefix followed by the given parts, joined with dots.
        this.channelId = TextUtils.join(".", Stream.concat(
                Stream.of(new String[]{IntentKeys.notificationChannelKey}), Stream.of(rest))
                .toArray(ChannelArrayFactory.INSTANCE));
        this.showBadge = showBadge;
        this.sound = null;
        this.audioAttributes = null;
    }

    public boolean createChannel(final Context context) {
        final NotificationManager nm = ContextCompat.getSystemService(context, NotificationManager.class);
        // With no notification service available, it reports failure without creating anything.
        if (nm == null) {
            return false;
        }
        final NotificationChannel channel = new NotificationChannel(channelId,
                context.getText(nameResId), importance);
        channel.setDescription(context.getString(descriptionResId));
        channel.setShowBadge(showBadge);
        channel.setSound(sound, audioAttributes);
        // Registering an id that already exists does not create a duplicate channel.
        nm.createNotificationChannel(channel);
        return true;
    }
}
