/*
 * Ties the player's audio to the system audio focus. When the player's play-when-ready flag turns
 * on, it asks for focus; when the flag turns off, it gives focus up. The system reports focus
 * changes to onAudioFocusChange, which ducks, pauses or schedules a restore. All volume changes go
 * through the shared volume field: the focus callback writes it directly, while restores pass
 * through a main-looper message to messageHandler and then reach the player in handleMessage.
 */
package app.episode;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.threeten.bp.Duration;

/**
 * Holds the audio focus for the player while it is to play. A transient loss of focus ducks
 * {@link #volume}; when focus comes back, a {@link MessageType#RESTORE_VOLUME} message restores it
 * after {@link #DURATION}. A lasting loss pauses the player.
 */
public final class PlayerCallback implements AudioManager.OnAudioFocusChangeListener, Player.Listener {
    /** How long after focus comes back the ducked volume is restored. */
    public static final Duration DURATION = Duration.ofSeconds(1L);
    /**
     * Used for every transient loss, including one that does not allow ducking, so such a loss
     * lowers the volume instead of pausing.
     */
    public static final float DUCK_VOLUME = 0.2f;

    /**
     * The what values of {@link #handler}, handled by {@link PlaybackStateMessageHandler}.
     */
    public enum MessageType {
        RESTORE_VOLUME
    }

    public final SimpleExoPlayer player;
    public final AudioManager audioManager;
    public final AudioFocusRequestCompat focusRequest;
    /**
     * Built with this so the handler can read and write volume; it is created before the
     * constructor body runs.
     */
    public final PlaybackStateMessageHandler messageHandler = new PlaybackStateMessageHandler(this);
    /**
     * Runs on the main looper, so restore messages and the volume writes they cause happen on the
     * main thread in posting order.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);
    /**
     * The volume last given to the player; it starts at full volume.
     */
    public float volume = 1.0f;

    public PlayerCallback(Context context, SimpleExoPlayer player) {
        this.player = player;
        audioManager = ContextCompat.getSystemService(context, AudioManager.class);
        // Asks for full, lasting focus for media playback, and registers this object so focus
        // changes arrive at onAudioFocusChange.
        focusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .build())
            .setOnAudioFocusChangeListener(this)
            .build();
    }

    /**
     * Lets {@link #messageHandler} set the volume, then gives it to the player.
     */
    public boolean handleMessage(Message msg) {
        // The player gets the current volume after every message, whether or not messageHandler
        // handled it.
        final boolean handled = messageHandler.handleMessage(msg);
        player.setVolume(volume);
        return handled;
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (playWhenReady) {
            // A volume ducked before a lasting loss comes back with the focus.
            if (AudioManagerCompat.requestAudioFocus(audioManager, focusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                handler.sendEmptyMessage(MessageType.RESTORE_VOLUME.ordinal());
            }
        } else {
            // Once focus is given up, no more focus changes arrive until play-when-ready turns
            // true again.
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // A restore scheduled by an earlier gain is dropped, so the volume does not rise
                // again while focus is away.
                handler.removeMessages(MessageType.RESTORE_VOLUME.ordinal());
                volume = DUCK_VOLUME;
                player.setVolume(volume);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // The restore waits DURATION, 1000 ms, after focus comes back; a new transient
                // loss within that time cancels it.
                handler.sendEmptyMessageDelayed(MessageType.RESTORE_VOLUME.ordinal(), DURATION.toMillis());
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss does not duck: the volume stays as it is and play-when-ready is
                // turned off.
                player.setPlayWhenReady(false);
                break;
            // Other focus changes, such as transient gains, leave volume and playback unchanged.
            default:
                break;
        }
    }
}
