package app.carousel;

import androidx.loader.app.LoaderManager;

import android.os.Bundle;
import android.util.Pair;
import com.annimon.stream.function.Consumer;

public final class PairForwarder implements Consumer {

    public final HomeFragment owner;

    public final LoaderManager listener;

    public PairForwarder(HomeFragment owner_, LoaderManager listener_)
    {
        owner = owner_;
        listener = listener_;
    }

    @Override
    public final void accept(Object value)
    {
        LoaderManager listener = this.listener;
        // Any value other than a Pair of LoaderType and LoaderManager.LoaderCallbacks fails with ClassCastException. The
        // enum ordinal becomes the id, so reordering LoaderType changes the ids.
        Pair pair = (Pair) value;
        {
            HomeFragment.LoaderType first = (HomeFragment.LoaderType) pair.first;
            LoaderManager.LoaderCallbacks second = (LoaderManager.LoaderCallbacks) pair.second;

            listener.initLoader(first.ordinal(), Bundle.EMPTY, second);
        }
    }
}
