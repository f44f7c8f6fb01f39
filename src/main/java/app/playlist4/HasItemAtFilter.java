/*
 * Tests an adapter position by casting the item there to PlaylistEntryItem, and passes it when its
 * local URI is non-null.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class HasItemAtFilter implements IntPredicate {

	public final PlaylistFragment fragment;

	public HasItemAtFilter(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean test(int index) {
		return PlaylistEntryItem.class.cast(fragment.adapter.getItem(index)).getLocalUri() != null;
	}

}
