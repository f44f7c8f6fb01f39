/*
 * Finds a child fragment of the host playlist fragment by tag, and gives null when no child has
 * that tag.
 */
package app.media;

import com.annimon.stream.function.Function;

public final class FragmentLookup implements Function {

    public final AbstractPlaylistFragment host;

    public FragmentLookup(AbstractPlaylistFragment host) {
        this.host = host;
    }

    @Override
    public final Object apply(Object arg0) {
        return this.host.getChildFragmentManager().findFragmentByTag((String) arg0);
    }
}
