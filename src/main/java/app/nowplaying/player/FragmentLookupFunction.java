package app.nowplaying.player;

import util.function.i_2;

public final class FragmentLookupFunction implements i_2 {

    public final BasePlayerSegmentFragment owner;

    public FragmentLookupFunction(BasePlayerSegmentFragment owner) {
        this.owner = owner;
    }

    @Override
    public final Object apply(Object t) {
        // The input must be a String; the lookup result is returned unchanged.
        return owner.e4().G((String) t);
    }
}
