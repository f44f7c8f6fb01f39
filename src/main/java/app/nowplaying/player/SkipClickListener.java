/*
 * Click listener that starts playback through the transport fragment's play method on any click of
 * the view it is set on.
 */
package app.nowplaying.player;

import android.view.View;

/**
 * The play/pause button while nothing plays: starts playback.
 */
public final class SkipClickListener implements View.OnClickListener {

    public final BaseTransportFragment fragment;

    public SkipClickListener(BaseTransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.play();
    }
}
