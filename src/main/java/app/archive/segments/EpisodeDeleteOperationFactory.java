/*
 * Builds one delete on the segment bookmarks table that removes the rows matching a key's archive
 * and episode ids. The key is wrapped in a one-element array, and one "column = ? AND column = ?"
 * clause is generated per key and joined into the selection. The key's two ids are flattened to
 * text and become the selection arguments. Clauses and arguments must stay in step, two arguments
 * per clause and bound in clause order, or the placeholder count will not match the argument
 * count.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;

import app.feed2.ArchiveEpisodeLoader;

import app.util2.CursorUtils;

import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import util.ArrayUtils;

public final class EpisodeDeleteOperationFactory implements Function {
   public static final EpisodeDeleteOperationFactory INSTANCE = new EpisodeDeleteOperationFactory();

   @Override
   public final Object apply(Object value) {
      // Wrapping the single key in an array lets the same stream path feed the arguments. Adding
      // keys also requires raising clauseCount so the clauses keep matching the arguments.
      ArchiveEpisodeLoader.ArchiveShowKey[] keys = {(ArchiveEpisodeLoader.ArchiveShowKey)value};
      String clause = String.format("%s = ? AND %s = ?", SegmentBookmarkColumns.ARCHIVE_ID.qualifiedName(), SegmentBookmarkColumns.EPISODE_ID.qualifiedName());
      ObjGenerate clauses = new ObjGenerate<>(new ConstantStringSupplier(clause));
      // One clause is generated because there is one key. A count of 0 would take the empty-stream
      // branch and produce no clause at all.
      long clauseCount = 1;
      if (clauseCount < 0L) {
         throw new IllegalArgumentException("maxSize cannot be negative");
      }
      // one archive/episode clause per key, joined with OR
      String selection = CursorUtils.joinWithOperator("OR",
            (String[]) (clauseCount == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(clauses, clauseCount))).toArray(TableNameArrayFactory.INSTANCE));
      Stream keyStream = Stream.of(keys);
      // The key's ids become selection arguments as text, in the order IntPairArrayMapper yields
      // them.
      ObjFlatMap ids = new ObjFlatMap<>(keyStream.iterator(), IntPairArrayMapper.INSTANCE);
      Function toText = (Function<Integer, String>) String::valueOf;
      ObjMap idTexts = new ObjMap<>(ids, toText);
      ArrayList list = new ArrayList<>();
      while (idTexts.hasNext()) {
         list.add(idTexts.next());
      }
      // For one key the size is two, one text per id. For example, a key with archiveId 3 and
      // showId 9 gives ["3", "9"].
      int size = list.size();
      if (size >= 2147483639L) {
         throw new IllegalArgumentException("Stream size exceeds max array size");
      }
      // The list is copied into an Object array of exactly size elements and then into a String
      // array, because withSelection takes String[] arguments. The catch path builds that array
      // through ArrayUtils when Arrays.copyOf is not present at run time.
      Object[] template = new Object[0];
      try {
         template = Arrays.copyOf(template, size);
      } catch (NoSuchMethodError e) {
         Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
         System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
         template = resized;
      }
      Object[] collected = list.toArray(template);
      String[] selectionArgs = new String[size];
      System.arraycopy(collected, 0, selectionArgs, 0, size);
      // The selection is bound to the table's base URI rather than to a single-row URI, so every
      // row matching the clause is deleted.
      return ContentProviderOperation.newDelete(ProviderContract.SegmentBookmarks.CONTENT_URI).withSelection(selection, selectionArgs).build();
   }
}
