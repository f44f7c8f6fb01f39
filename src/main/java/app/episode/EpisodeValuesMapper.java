package app.episode;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import data.provider.PlaylistEntryColumns;

import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;

/**
 * Maps one queue item to the column values of a playlist entry.
 */
public final class EpisodeValuesMapper implements Function<MediaPlaybackCallback.InsertTask.QueueItem, ContentValues> {
   public final MediaPlaybackCallback.InsertTask request;

   @Override
   public final ContentValues apply(MediaPlaybackCallback.InsertTask.QueueItem mediaItem) {
      // A null uri throws NullPointerException here.
      Uri uri = mediaItem.uri;
      Bundle extras = mediaItem.extras;
      // Capacity 10 matches the most columns this method can put.
      ContentValues values = new ContentValues(10);
      values.put(PlaylistEntryColumns.SOURCE_URL.columnName(), uri.toString());

      // Publication date from the extras, or the current time when absent
      Instant published;
      if (extras != null && extras.containsKey(MediaPlaybackCallback.EXTRA_DATE_PUBLISHED)) {
         published = Instant.ofEpochSecond(extras.getLong(MediaPlaybackCallback.EXTRA_DATE_PUBLISHED));
      } else {
         published = Instant.now();
      }
      values.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), Long.valueOf(published.getEpochSecond()));

      // With null extras, only the source URL and publication date are set.
      if (extras != null) {
         // containsKey is checked because getInt returns 0 for a missing key, which would
         // otherwise be stored as an ID.
         if (extras.containsKey(MediaPlaybackCallback.EXTRA_EPISODE_ID)) {
            values.put(PlaylistEntryColumns.EPISODE_ID.columnName(), Integer.valueOf(extras.getInt(MediaPlaybackCallback.EXTRA_EPISODE_ID)));
         }
         if (extras.containsKey(MediaPlaybackCallback.EXTRA_ARCHIVE_ID)) {
            values.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), Integer.valueOf(extras.getInt(MediaPlaybackCallback.EXTRA_ARCHIVE_ID)));
         }
         if (extras.containsKey(MediaPlaybackCallback.EXTRA_SHOW_ID)) {
            values.put(PlaylistEntryColumns.SHOW_ID.columnName(), extras.getString(MediaPlaybackCallback.EXTRA_SHOW_ID));
         }
         // Null text and URL fields are skipped, so those columns stay absent rather than being
         // put as null.
         String title = extras.getString(MediaPlaybackCallback.EXTRA_TITLE);
         if (title != null) {
            values.put(PlaylistEntryColumns.TITLE.columnName(), title);
         }
         String subtitle = extras.getString(MediaPlaybackCallback.EXTRA_SUBTITLE);
         if (subtitle != null) {
            values.put(PlaylistEntryColumns.SUBTITLE.columnName(), subtitle);
         }
         String description = extras.getString(MediaPlaybackCallback.EXTRA_DESCRIPTION);
         if (description != null) {
            values.put(PlaylistEntryColumns.DESCRIPTION.columnName(), description);
         }
         // A non-Uri parcelable under this key throws ClassCastException.
         Uri segmentsUrl = (Uri) extras.getParcelable(MediaPlaybackCallback.EXTRA_SEGMENTS_URL);
         if (segmentsUrl != null) {
            values.put(PlaylistEntryColumns.SEGMENTS_URL.columnName(), segmentsUrl.toString());
         }
         Uri infoUrl = (Uri) extras.getParcelable(MediaPlaybackCallback.EXTRA_INFO_URL);
         if (infoUrl != null) {
            values.put(PlaylistEntryColumns.INFO_URL.columnName(), infoUrl.toString());
         }
      }
      return values;
   }

   public EpisodeValuesMapper(MediaPlaybackCallback.InsertTask request) {
      this.request = request;
   }
}
