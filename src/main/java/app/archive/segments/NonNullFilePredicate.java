/*
 * Drops null File values from the stream that removeDownloadsAndFiles walks before deleting files.
 */
package app.archive.segments;

import com.annimon.stream.function.Predicate;

public final class NonNullFilePredicate implements Predicate {
   public static final NonNullFilePredicate INSTANCE = new NonNullFilePredicate();

   @Override
   public final boolean test(Object file) {
      return file != null;
   }
}
