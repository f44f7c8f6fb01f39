package app.media;

public final class FragmentLookup implements w1.i_2 {

    public final AbstractPlaylistFragment host;

    public FragmentLookup(AbstractPlaylistFragment host) {
        this.host = host;
    }

    @Override
    public final Object apply(Object arg0) {
        // The argument must be a String; anything else throws ClassCastException.
        return this.host.e4().G((String) arg0);
    }
}
