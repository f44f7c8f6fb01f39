/*
 * Click listener that pauses playback through the transport fragment's pause method on any click
 * of the view it is set on.
 */
package app.nowplaying.player;

import android.view.View;

/**
 * The play/pause button while playing: pauses.
 */
public final class ToggleClickListener implements View.OnClickListener {

    public final BaseTransportFragment fragment;

    public ToggleClickListener(BaseTransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.pause();
    }
}
