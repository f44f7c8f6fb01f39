/*
 * Turns a RecentEpisodeItem into a two-entry ContentValues row. The SHOW_ID column gets the
 * description found through the adapter, and LAST_EPISODE_DATE_PUBLISHED gets the episode's
 * publish date.
 */
package app.archive;

import android.content.ContentValues;

import data.provider.ShowBookmarkColumns;
import com.annimon.stream.function.Function;

public final class EpisodeValuesMapper implements Function {

  public final RecentEpisodeAdapter adapter;

  public EpisodeValuesMapper(RecentEpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public Object apply(Object object) {
    RecentEpisodeAdapter recentAdapter = this.adapter;
    RecentEpisodeItem episode = (RecentEpisodeItem) object;

    ContentValues values = new ContentValues(2);
    values.put(ShowBookmarkColumns.SHOW_ID.columnName(), episode.findDescription(recentAdapter));
    // The date is stored in epoch seconds, which is the unit RecentEpisodeAdapter.hasNewEpisodes
    // uses when it compares this column against getEpochSecond.
    values.put(
        ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(),
        Long.valueOf(episode.episode.pubDate.getEpochSecond())
    );
    return values;
  }
}
