/*
 * Keeps only batch results that carry a uri, so applyBatchAndNotifyResults notifies observers only
 * for those rows.
 */
package app.archive.segments;

import android.content.ContentProviderResult;

import com.annimon.stream.function.Predicate;

public final class HasUriPredicate implements Predicate {
   public static final HasUriPredicate INSTANCE = new HasUriPredicate();

   @Override
   public final boolean test(Object result) {
      // Only insert results carry a uri.
      return ((ContentProviderResult)result).uri != null;
   }
}
