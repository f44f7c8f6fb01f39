/*
 * Looks up the entry at each boxed position through the holder's fragment, and passes the position
 * when setDownloadSucceeded(true) returns true. The setter runs on every tested item, so filtering
 * also updates each item as a side effect.
 */
package app.playlist4;

import com.annimon.stream.function.Predicate;

public final class ItemFlagTrueFilter implements Predicate<Integer> {

	public final PlaylistFragment.TrueFlagHolder holder;

	public ItemFlagTrueFilter(PlaylistFragment.TrueFlagHolder holder) {
		this.holder = holder;
	}

	/**
	 * Mirror of ItemFlagFalseFilter: passes positions whose item, fetched through getItem, reports
	 * isFlagSet(true).
	 */
	@Override
	public boolean test(Integer index) {
		final PlaylistFragment.TrueFlagHolder holder = this.holder;
		final boolean changed;
		final PlaylistFragment fragment = holder.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		PlaylistEntryItem item = adapter.getItem(index, PlaylistEntryItem.class);
		changed = item.setDownloadSucceeded(true);
		return changed;
	}

}
