/*
 * Turns Integer positions into Segment objects in the background. Each value is unboxed and passed
 * to PlayerLoaderFactory, built with this task and its context, and the results are gathered in
 * order into a Segment array of exact size, which is delivered with deliverResult and also
 * returned. When the context is gone, or an OperationCanceledException is thrown while building,
 * the method returns null and delivers nothing.
 */
package app.player.expanded;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import app.feed2.LiveShowLoader;
import task.ContextTask;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

import org.threeten.bp.Instant;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;

public final class SegmentArrayLoader extends ContextTask<Integer, Void, SegmentArrayLoader.Segment[]> {
    public SegmentArrayLoader(Context context, CancellationSignal cancellationSignal) {
        super(context, cancellationSignal, null);
    }

    @Override
    public Segment[] doInBackground(Integer... params) {
        Context context = getContext();
        Segment[] segments = null;
        if (context != null) {
            Segment[] result;
            try {
                Stream stream = Stream.of(params);
                ToIntFunction toInt = (ToIntFunction<Integer>) Integer::intValue;
                ObjMapToInt positions = new ObjMapToInt<>(stream.iterator(), toInt);
                PlayerLoaderFactory factory = new PlayerLoaderFactory(this, context);
                IntMapToObj iterator = new IntMapToObj<>(positions, factory);
                ArrayList<Object> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }
                int size = list.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                // Copy the collected items into an array of the exact size
                Object[] buffer = new Object[0];
                try {
                    // Copying the empty array to the list size gives an Object[] of exactly size
                    // slots, which toArray then fills in place.
                    buffer = Arrays.copyOf(buffer, size);
                } catch (NoSuchMethodError e) {
                    Object[] copy = (Object[]) Array.newInstance(buffer.getClass().getComponentType(), size);
                    System.arraycopy(buffer, 0, copy, 0, Math.min(size, 0));
                    buffer = copy;
                }
                Object[] items = list.toArray(buffer);
                result = new Segment[size];
                // Each produced item must be a Segment; anything else makes System.arraycopy throw
                // ArrayStoreException.
                System.arraycopy(items, 0, result, 0, size);
            } catch (OperationCanceledException e) {
                return segments;
            }
            // Delivery happens only after a complete build; the cancellation path returns before
            // reaching it.
            deliverResult(result);
            segments = result;
        }
        return segments;
    }

    /**
     * Wraps only the LiveSegment; the offset and instant arguments are not kept.
     */
    public static class Segment {
        public final LiveShowLoader.LiveSegment source;

        @SuppressWarnings("unused")
        public Segment(int offsetMinutes, LiveShowLoader.LiveSegment source, Instant instant) {
            this.source = source;
        }
    }
}
