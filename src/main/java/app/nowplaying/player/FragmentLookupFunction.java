/*
 * Maps a tag string to the owner's child fragment with that tag. The result is null when the child
 * FragmentManager holds no such fragment.
 */
package app.nowplaying.player;

import com.annimon.stream.function.Function;

public final class FragmentLookupFunction implements Function {

    public final BasePlayerSegmentFragment owner;

    public FragmentLookupFunction(BasePlayerSegmentFragment owner) {
        this.owner = owner;
    }

    @Override
    public final Object apply(Object t) {
        return owner.getChildFragmentManager().findFragmentByTag((String) t);
    }
}
