/*
 * Maps each RecentEpisodeItem to the description string that its findDescription lookup finds in
 * the captured adapter's descriptions map, or to null when there is none.
 */
package app.archive;

import com.annimon.stream.function.Function;

public final class EpisodeDescriptionMapper implements Function {

  public final RecentEpisodeAdapter adapter;

  public EpisodeDescriptionMapper(RecentEpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public Object apply(Object object) {
    RecentEpisodeAdapter recentAdapter = this.adapter;

    return ((RecentEpisodeItem) object).findDescription(recentAdapter);
  }
}
