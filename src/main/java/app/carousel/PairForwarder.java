package app.carousel;

import a1.a;

import android.os.Bundle;
import android.util.Pair;

public final class PairForwarder implements w1.f_2 {

    public final HomeFragment owner;

    public final a listener;

    public PairForwarder(HomeFragment owner_, a listener_)
    {
        owner = owner_;
        listener = listener_;
    }

    @Override
    public final void a(Object value)
    {
        a listener = this.listener;
        // Any value other than a Pair of LoaderType and a_2 fails with ClassCastException. The
        // enum ordinal becomes the id, so reordering LoaderType changes the ids.
        Pair pair = (Pair) value;
        {
            HomeFragment.LoaderType first = (HomeFragment.LoaderType) pair.first;
            a.a_2 second = (a.a_2) pair.second;

            listener.e(first.ordinal(), Bundle.EMPTY, second);
        }
    }
}
