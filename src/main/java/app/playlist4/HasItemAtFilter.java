package app.playlist4;

import util.function.q_2;

public final class HasItemAtFilter implements q_2 {

	public final PlaylistFragment fragment;

	public HasItemAtFilter(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Class.cast throws for another item type; a null item fails at getPath.
	 */
	@Override
	public boolean a(int index) {
		return PlaylistEntryItem.class.cast(fragment.adapter.i0(index)).getPath() != null;
	}

}
