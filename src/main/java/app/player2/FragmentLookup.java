package app.player2;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

/**
 * Maps a tag to the fragment that the owner's getChildFragmentManager().findFragmentByTag returns for it.
 */
public final class FragmentLookup implements Function<String,Fragment> {
    public final ShowDialogFragment owner;

    public FragmentLookup(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public Fragment apply(String tag) {
        return owner.getChildFragmentManager().findFragmentByTag(tag);
    }
}
