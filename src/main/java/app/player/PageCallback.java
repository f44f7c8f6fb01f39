/*
 * Relays page selections from the collapsed player's pager to its SessionListener, reporting the
 * host fragment and the page index; nothing happens while no listener is attached.
 */
package app.player;

import app.nowplaying.player.BaseTransportFragment;

public class PageCallback extends BaseTransportFragment.PagerChangeListener {
	public final CollapsedPlayerFragment fragment;

	public PageCallback(CollapsedPlayerFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int page) {
		final CollapsedPlayerFragment host = this.fragment;
		final CollapsedPlayerFragment.SessionListener l = host.listener;
		if (l != null) {
			l.onPageChanged(host, page);
		}
	}
}
