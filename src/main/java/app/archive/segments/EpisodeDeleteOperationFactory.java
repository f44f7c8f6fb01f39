package app.archive.segments;

import android.content.ContentProviderOperation;

import app.feed2.ArchiveEpisodeLoader;

import app.util2.CursorUtils;

import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;

public final class EpisodeDeleteOperationFactory implements w1.i_2 {
   public static final EpisodeDeleteOperationFactory INSTANCE = new EpisodeDeleteOperationFactory();

   @Override
   public final Object apply(Object value) {
      // The single key is wrapped in an array so the selection and its arguments are built as for
      // a batch.
      ArchiveEpisodeLoader.ArchiveShowKey[] keys = {(ArchiveEpisodeLoader.ArchiveShowKey)value};
      // Each clause binds the archive id first, then the episode id, so the arguments must follow
      // that order.
      String clause = String.format("%s = ? AND %s = ?", SegmentBookmarkColumns.ARCHIVE_ID.qualifiedName(), SegmentBookmarkColumns.EPISODE_ID.qualifiedName());
      z1.x_2 clauses = new z1.x_2<>(new ConstantStringSupplier(clause));
      long clauseCount = 1;
      if (clauseCount < 0L) {
         throw new IllegalArgumentException("maxSize cannot be negative");
      }
      // one archive/episode clause per key, joined with OR
      String selection = CursorUtils.joinNonEmpty("OR",
            (String[]) (clauseCount == 0L ? v1.u_2.x() : new v1.u_2<>(null, new z1.z_2<>(clauses, clauseCount))).x0(TableNameArrayFactory.INSTANCE));
      v1.u_2 keyStream = v1.u_2.l0(keys);
      // The key's ids become selection arguments as text, in the order ContentIdFlattener yields
      // them.
      z1.w_2 ids = new z1.w_2<>(keyStream.b, ContentIdFlattener.INSTANCE);
      w1.i_2 toText = (w1.i_2<Integer, String>) String::valueOf;
      z1.a0_2 idTexts = new z1.a0_2<>(ids, toText);
      ArrayList list = new ArrayList<>();
      while (idTexts.hasNext()) {
         list.add(idTexts.next());
      }
      int size = list.size();
      // This rejects a list too large for a Java array before any copying.
      if (size >= 2147483639L) {
         throw new IllegalArgumentException("Stream size exceeds max array size");
      }
      Object[] template = new Object[0];
      try {
         template = Arrays.copyOf(template, size);
      } catch (NoSuchMethodError e) {
         Object[] resized = (Object[]) u1.a.D(template, size);
         System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
         template = resized;
      }
      Object[] collected = list.toArray(template);
      // The number of arguments must equal the number of "?" in the selection, or the delete
      // fails.
      String[] selectionArgs = new String[size];
      System.arraycopy(collected, 0, selectionArgs, 0, size);
      // Deletes the matching SegmentBookmarks rows through the selection, not by id in the URI.
      return ContentProviderOperation.newDelete(ProviderContract.SegmentBookmarks.CONTENT_URI).withSelection(selection, selectionArgs).build();
   }
}
