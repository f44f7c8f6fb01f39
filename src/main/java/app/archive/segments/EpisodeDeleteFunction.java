/*
 * Turns one archive show key into a delete of the episode bookmark rows whose archive id and
 * episode id match that key. The key is wrapped in a one-item array, one selection clause is
 * generated per key and the clauses are joined with OR. The key's ids come from
 * IntPairArrayMapper, are turned into strings and become the selection arguments.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;

import app.feed2.ArchiveEpisodeLoader;

import app.util2.CursorUtils;

import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Arrays;

import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import util.ArrayUtils;

public final class EpisodeDeleteFunction implements Function<ArchiveEpisodeLoader.ArchiveShowKey, ContentProviderOperation> {

    public static final EpisodeDeleteFunction INSTANCE = new EpisodeDeleteFunction();

    @Override
    public ContentProviderOperation apply(ArchiveEpisodeLoader.ArchiveShowKey archiveShowKey) {
        final ArchiveEpisodeLoader.ArchiveShowKey[] archiveShowKeys = new ArchiveEpisodeLoader.ArchiveShowKey[]{archiveShowKey};
        final String selectionTemplate = String.format("%s = ? AND %s = ?",
                EpisodeBookmarkColumns.ARCHIVE_ID.qualifiedName(),
                EpisodeBookmarkColumns.EPISODE_ID.qualifiedName());
        // One selection clause per key
        final ObjGenerate selectionGenerator = new ObjGenerate<>(new RawSqlSupplier(selectionTemplate));
        // The limit equals the number of keys, here always 1, so the repeating generator yields
        // exactly one clause.
        final long maxSize = archiveShowKeys.length;
        if (maxSize < 0L) {
            throw new IllegalArgumentException("maxSize cannot be negative");
        }
        // A zero limit would give an empty stream instead of an ObjLimit; with one key the OR join
        // has a single clause.
        final String selection = CursorUtils.joinWithOperator("OR",
                (String[]) (maxSize == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(selectionGenerator, maxSize)))
                        .toArray(ColumnNameArrayFactory2.INSTANCE));
        final Stream keyStream = Stream.of(archiveShowKeys);
        // The template holds two placeholders per key and they are bound by position, so the
        // flattened ids must come out as archive id, then episode id, for each key in turn.
        final ObjFlatMap idIterator = new ObjFlatMap<>(keyStream.iterator(), IntPairArrayMapper.INSTANCE);
        final Function toStringFunction = (Function<Integer, String>) String::valueOf;
        final ObjMap argIterator = new ObjMap<>(idIterator, toStringFunction);
        final ArrayList<Object> argList = new ArrayList<>();
        while (argIterator.hasNext()) {
            argList.add(argIterator.next());
        }
        final int argCount = argList.size();
        if (argCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] argArray = new Object[0];
        try {
            argArray = Arrays.copyOf(argArray, argCount);
        } catch (NoSuchMethodError e) {
            final Object[] newArray = (Object[]) ArrayUtils.newArray(argArray, argCount);
            System.arraycopy(argArray, 0, newArray, 0, Math.min(argCount, 0));
            argArray = newArray;
        }
        // The collected arguments are copied into an Object array of the exact size, then into the
        // String array that the selection needs.
        final Object[] argSource = argList.toArray(argArray);
        final String[] selectionArgs = new String[argCount];
        System.arraycopy(argSource, 0, selectionArgs, 0, argCount);
        return ContentProviderOperation.newDelete(ProviderContract.EpisodeBookmarks.CONTENT_URI)
                .withSelection(selection, selectionArgs)
                .build();
    }
}
