/*
 * Deferred UI update after a playback change. It sets the user-visible hint on the collapsed and
 * expanded players and tells the host that interactivity may have changed. When reveal is true, it
 * also dispatches the sheet state for the given view and position. All inputs are captured at
 * construction, so a run reflects the values at posting time, not at execution.
 */
package app.nowplaying.player;

import android.view.View;

import app.dialog2.HomePagesLoader;

import com.dalrato.wfmu.fragment.player.PlayerFragment;

public final class PlayerUpdateRunnable implements java.lang.Runnable {

    public final PlayerFragment fragment;
    public final boolean playing;
    public final boolean wasPlaying;
    public final boolean shuffled;
    public final boolean hasNext;
    public final boolean reveal;
    public final View view;
    public final int position;

    public PlayerUpdateRunnable(PlayerFragment fragment, boolean playing, boolean wasPlaying,
                                boolean shuffled, boolean hasNext, boolean reveal, View view,
                                int position) {
        this.fragment = fragment;
        this.playing = playing;
        this.wasPlaying = wasPlaying;
        this.shuffled = shuffled;
        this.hasNext = hasNext;
        this.reveal = reveal;
        this.view = view;
        this.position = position;
    }

    @Override
    public final void run() {

        final PlayerFragment fragment = this.fragment;
        final boolean playing = this.playing;
        final boolean wasPlaying = this.wasPlaying;
        final boolean shuffled = this.shuffled;
        final boolean hasNext = this.hasNext;
        final boolean reveal = this.reveal;
        final View view = this.view;
        final int position = this.position;

        final HomePagesLoader miniPlayer = fragment.collapsedPlayer;
        if (miniPlayer != null) {
            // True only on a move into playback: playing now, not playing before, and shuffled.
            // For example, playing=true, wasPlaying=false, shuffled=false gives false.
            miniPlayer.setUserVisibleHint(playing && !wasPlaying && shuffled);
        }

        final HomePagesLoader fullPlayer = fragment.expandedPlayer;
        if (fullPlayer != null) {
            // Uses the same start-of-playback test, but gated by hasNext instead of shuffled.
            fullPlayer.setUserVisibleHint(playing && !wasPlaying && hasNext);
        }

        final PlayerFragment.PlayerHost host = fragment.host;
        if (host != null) {
            // The host is told on every run, whether or not either hint changed.
            host.onInteractiveChanged(fragment);
        }

        // view and position are read only here, so they matter only when reveal is true.
        if (reveal) {
            fragment.dispatchSheetState(view, position);
        }
    }
}
