/*
 * Background task that runs each LongPair through a PlaylistEntrySwapper and returns the mapped
 * values as an Integer array in input order. The swapper is built from the context's
 * ContentResolver and the task's observer field. doInBackground pulls results lazily from an
 * ObjMap over the input array, buffers them in an ArrayList, then copies them into the array. A
 * null context yields null instead.
 */
package app.playlist4;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.util.Pair;

import util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;

import task.ContextTask;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Compat;

public final class ContentUriQueryTask extends ContextTask<ContentUriQueryTask.LongPair, Void, Integer[]> {
    public ContentUriQueryTask(final Context c, final ContentObserver observer) {
        super(c, null, null);
    }

    @Override
    public Integer[] doInBackground(final LongPair[] entries) {
        final Context context = getContext();
        final Integer[] results;
        if (context == null) {
            results = null;
        } else {
            final ContentResolver resolver = context.getContentResolver();
            final ContentObserver observer = this.observer;
            final Stream entryStream = Stream.of(entries);
            final ObjMap updated = new ObjMap<>(entryStream.iterator(), new PlaylistEntrySwapper(resolver, observer));
            final ArrayList<Object> list = new ArrayList<>();
            // Draining the iterator is what invokes the swapper, once per pair, so the list ends
            // with exactly one value per input entry.
            while (updated.hasNext()) {
                list.add(updated.next());
            }
            final int size = list.size();
            // Buffered results at or above this size are rejected with IllegalArgumentException
            // before any array is allocated.
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] template = new Object[0];
            try {
                template = Arrays.copyOf(template, size);
            } catch (NoSuchMethodError e) {
                // fall back when Arrays.copyOf is unavailable
                final Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
                System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
                template = copy;
            }
            // toArray fills template when it is large enough and otherwise allocates a new Object
            // array. The copy into an Integer array throws ArrayStoreException if the swapper
            // returned anything other than an Integer.
            final Object[] source = list.toArray(template);
            results = new Integer[size];
            System.arraycopy(source, 0, results, 0, size);
        }
        return results;
    }

    /**
     * Pair of two boxed longs used as the task's input element type; the constructor autoboxes its
     * primitive arguments.
     */
    public static final class LongPair extends Pair<Long, Long> {
        public LongPair(long first, long second) {
            super(first, second);
        }
    }
}
