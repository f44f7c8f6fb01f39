/*
 * Fills in one show bookmark's values before they are written. It fetches that show's archived
 * episodes and stores the newest publish time back into the same ContentValues object.
 * ShowValuesTask makes one inserter per run and passes it each copied values object. The change is
 * made in place, so the batch applied afterwards already contains the refreshed date.
 */
package app.archive.segments;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.feed2.ArchiveEpisodeLoader;
import data.provider.ShowBookmarkColumns;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Consumer;

/**
 * Loads the archived episodes of the show named by the values and writes the newest publish date
 * into them. A cached response up to maxStale old is accepted. A canceled task throws
 * OperationCanceledException after the load.
 */
public final class EpisodeInserter implements Consumer {
   /**
    * The running task, used to stop between the network load and the write once the task has been
    * cancelled.
    */
   public final ProviderBatchOps.ShowValuesTask task;
   /**
    * Column name under which each values object carries its show id; that id selects the archive
    * to load.
    */
   public final String showIdColumn;
   public final Context context;
   public final Duration maxStale;

   public EpisodeInserter(ProviderBatchOps.ShowValuesTask task, String showIdColumn, Context context, Duration maxStale) {
      this.task = task;
      this.showIdColumn = showIdColumn;
      this.context = context;
      this.maxStale = maxStale;
   }

   @Override
   public final void accept(Object value) {
      final ContentValues values = (ContentValues)value;
      final ArchiveEpisodeLoader loader = new ArchiveEpisodeLoader(this.context, values.getAsString(this.showIdColumn));
      // A zero maxStale leaves the loader's cache settings untouched. Any other value accepts a
      // cached response up to that age; for example, 30000 ms allows a copy 30 seconds old.
      if (!this.maxStale.isZero()) {
         final CacheControl.Builder builder = new CacheControl.Builder();
         builder.maxStale((int) this.maxStale.toMillis(), TimeUnit.MILLISECONDS);
         loader.staleCacheControl = builder.build();
      }
      final List<ArchiveEpisodeLoader.Episode> episodes = (List) loader.loadInBackground();
      this.task.throwIfCanceled();
      // A failed load leaves the values unchanged, so the bookmark keeps whatever date it already
      // carried.
      if (episodes == null) {
         return;
      }
      Instant latest = null;
      for (final ArchiveEpisodeLoader.Episode episode : episodes) {
         // Episodes without a publish date are skipped. If none has one, latest stays null and
         // nothing is written.
         if (episode.pubDate != null && (latest == null || episode.pubDate.isAfter(latest))) {
            latest = episode.pubDate;
         }
      }
      if (latest != null) {
         // Stored in epoch seconds. For example, episodes published at 1000 s and 2500 s give
         // 2500.
         values.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(), latest.getEpochSecond());
      }
   }
}
