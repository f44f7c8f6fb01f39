package app.playlist4;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

public final class FragmentLookup implements Function<String, Fragment> {
    public final PlaylistFragment fragment;

    public FragmentLookup(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Resolves a tag to a Fragment through the fragment's getChildFragmentManager().findFragmentByTag lookup.
     */
    @Override
    public final Fragment apply(final String tag) {
        return fragment.getChildFragmentManager().findFragmentByTag(tag);
    }
}
