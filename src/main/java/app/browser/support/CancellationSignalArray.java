/*
 * Lets a stream walk the values of an ArrayMap of cancellation signals by storage position.
 */
package app.browser.support;

import android.os.CancellationSignal;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntFunction;

// Lazy map from index to CancellationSignal
public final class CancellationSignalArray implements IntFunction
{
    public final ArrayMap signals;

    public CancellationSignalArray(ArrayMap signalsArg)
    {
        signals = signalsArg;
    }

    @Override
    public Object apply(int index)
    {
        // valueAt takes the map's internal slot, from zero to size minus one, not a key; a value
        // of another type throws ClassCastException.
        return (CancellationSignal) signals.valueAt(index);
    }
}
