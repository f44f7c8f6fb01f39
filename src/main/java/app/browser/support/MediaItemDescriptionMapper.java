package app.browser.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.SpannableStringBuilder;

import app.feed2.ScheduleLoader;

import java.util.Collection;

import app.util.AppHelpers;

import util.function.i_2;

/**
 * Maps a show to a playable media description. A non-null groupTitle overrides the per-show group
 * title.
 */
public final class MediaItemDescriptionMapper implements i_2
{
    public final MediaTreeProvider provider;
    public final Context context;
    public final String groupTitle;

    public MediaItemDescriptionMapper(MediaTreeProvider provider, Context context, String groupTitle)
    {
        this.provider = provider;
        this.context = context;
        this.groupTitle = groupTitle;
    }

    @Override
    public Object apply(Object o)
    {
        final MediaDescriptionCompat description;
        {
            // The media ID is a URI with the scheme "show" and the show ID as its only path
            // segment.
            final ScheduleLoader.Show item = (ScheduleLoader.Show) o;

            //// ----------------------------------------------------------------------------------------------
            ///  Media ID

            final String mediaId = new Uri.Builder()
                    .scheme("show")
                    .authority("wfmu.org")
                    .appendPath(item.showId)
                    .build().toString();


            //// ----------------------------------------------------------------------------------------------
            ///  Media Title

            final String mediaTitle = item.title == null ? context.getString(com.einzelcode.woofmoo.R.string.title_unknown) : item.title;


            //// ----------------------------------------------------------------------------------------------
            ///  Media Subtitle

            SpannableStringBuilder mediaSubtitle = null;
            {
                // djNames must not be null. An empty array leaves the subtitle null.
                final String[] djNames = item.djNames;
                if (djNames.length > 0)
                {
                    // Collect the filtered names into a list
                    final v1.u_2 nameStream = v1.u_2.l0(djNames);
                    final z1.u_2 filteredNames = new z1.u_2<>(nameStream.b, NameFilter.INSTANCE);
                    // Runs the collector's supplier and accumulator by hand over the names that
                    // passed the filter.
                    final v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.e();
                    final Object container = collector.a.get();
                    while (filteredNames.hasNext())
                    {
                        final Object name = filteredNames.next();
                        collector.b.a(container, name);
                    }
                    // Without a finisher, the container itself is the collected result.
                    final i_2 finisher = collector.c;
                    mediaSubtitle = AppHelpers.formatListWithConjunction(context,
                            (Collection) (finisher != null ? finisher.apply(container) : container));
                }
            }


            //// ----------------------------------------------------------------------------------------------
            ///  Extras

            final Bundle extras = new Bundle(2);
            // When no group title was given, one is derived from the show's sort title and title.
            extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupTitle == null ? provider.getGroupTitle(context, item.sortTitle, item.title).toString() : groupTitle);
            // A value of 1 is passed as the playable content-style hint.
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);


            //// ----------------------------------------------------------------------------------------------
            ///  Media Item
            description = new MediaDescriptionCompat(mediaId, mediaTitle, mediaSubtitle,
                    null, null, null, extras, null);
        }

        return description;
    }
}
