/*
 * Converts one queued media item into a ContentValues row for a playlist entry. The row always
 * gets the source URL and a publication time, plus whichever optional fields the item's extras
 * bundle carries. Each optional column is written only when its key is present or its value is
 * non-null, so missing fields are left out of the row instead of being set to null. With no extras
 * at all, the row holds just the URL and the current time.
 */
package app.episode;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import data.provider.PlaylistEntryColumns;

import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;

public final class EpisodeValuesMapper implements Function<MediaPlaybackCallback.InsertTask.QueueItem, ContentValues> {
   public final MediaPlaybackCallback.InsertTask request;

   @Override
   public final ContentValues apply(MediaPlaybackCallback.InsertTask.QueueItem mediaItem) {
      Uri uri = mediaItem.uri;
      Bundle extras = mediaItem.extras;
      // A capacity of 10 matches the ten columns this method can fill at most.
      ContentValues values = new ContentValues(10);
      // The item's URI must be non-null here, or toString throws.
      values.put(PlaylistEntryColumns.SOURCE_URL.columnName(), uri.toString());

      // Publication date from the extras, or the current time when absent
      Instant published;
      if (extras != null && extras.containsKey(MediaPlaybackCallback.DATE_PUBLISHED_KEY)) {
         published = Instant.ofEpochSecond(extras.getLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY));
      } else {
         published = Instant.now();
      }
      // Stored as whole epoch seconds in a Long, so the fraction of a second from Instant.now is
      // dropped.
      values.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), Long.valueOf(published.getEpochSecond()));

      if (extras != null) {
         // The ids are guarded by containsKey because getInt returns 0 for a missing key, which
         // could not be told apart from a real id of 0.
         if (extras.containsKey(MediaPlaybackCallback.EPISODE_ID_KEY)) {
            values.put(PlaylistEntryColumns.EPISODE_ID.columnName(), Integer.valueOf(extras.getInt(MediaPlaybackCallback.EPISODE_ID_KEY)));
         }
         if (extras.containsKey(MediaPlaybackCallback.ARCHIVE_ID_KEY)) {
            values.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), Integer.valueOf(extras.getInt(MediaPlaybackCallback.ARCHIVE_ID_KEY)));
         }
         // The show id is stored as a string, unlike the two integer ids above.
         if (extras.containsKey(MediaPlaybackCallback.SHOW_ID_KEY)) {
            values.put(PlaylistEntryColumns.SHOW_ID.columnName(), extras.getString(MediaPlaybackCallback.SHOW_ID_KEY));
         }
         // Text fields use a null check instead of containsKey, so a key mapped to null is skipped
         // as well.
         String title = extras.getString(MediaPlaybackCallback.TITLE_KEY);
         if (title != null) {
            values.put(PlaylistEntryColumns.TITLE.columnName(), title);
         }
         String subtitle = extras.getString(MediaPlaybackCallback.SUBTITLE_KEY);
         if (subtitle != null) {
            values.put(PlaylistEntryColumns.SUBTITLE.columnName(), subtitle);
         }
         String description = extras.getString(MediaPlaybackCallback.DESCRIPTION_KEY);
         if (description != null) {
            values.put(PlaylistEntryColumns.DESCRIPTION.columnName(), description);
         }
         // Both URLs travel in the bundle as parcelled Uri objects and are stored in their string
         // form; a Parcelable of another type under this key would fail the cast.
         Uri segmentsUrl = (Uri) extras.getParcelable(MediaPlaybackCallback.SEGMENTS_URI_KEY);
         if (segmentsUrl != null) {
            values.put(PlaylistEntryColumns.SEGMENTS_URL.columnName(), segmentsUrl.toString());
         }
         Uri infoUrl = (Uri) extras.getParcelable(MediaPlaybackCallback.INFO_URI_KEY);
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
