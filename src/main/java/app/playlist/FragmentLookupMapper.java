package app.playlist;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

public final class FragmentLookupMapper
        implements Function {

    public final app.playlist.PlaylistEntryFragment fragment;

    @Override
    public Object apply(final Object item) {
        final Fragment fragment;
        // Maps each item, which must be a String, to the fragment getChildFragmentManager().findFragmentByTag returns for it.
        fragment = this.fragment.getChildFragmentManager().findFragmentByTag((String) item);

        return fragment;
    }

    public FragmentLookupMapper(final app.playlist.PlaylistEntryFragment fragment) {
        this.fragment = fragment;
    }
}
