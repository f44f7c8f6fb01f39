/*
 * Converts a schedule show into a MediaDescriptionCompat for a media browser listing. The show id
 * becomes a URI with the "show" scheme, which serves as the media ID. A missing title falls back
 * to a localized string resource. The DJ names that pass the filter are joined into a subtitle by
 * AppHelpers. The extras carry a group title and a playable content-style hint; the group title is
 * either the shared one passed in or one the provider derives from the show's sort title and
 * title.
 */
package app.browser.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.SpannableStringBuilder;

import app.feed2.ScheduleLoader;

import java.util.Collection;

import app.util.AppHelpers;

import com.annimon.stream.function.Function;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Stream;

public final class MediaItemDescriptionMapper implements Function
{
    public final MediaTreeProvider provider;
    public final Context context;
    /**
     * When this is null, each item gets its own group title from the provider instead of one
     * shared title.
     */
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
            // The input must be a ScheduleLoader.Show; any other type throws ClassCastException.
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
                final String[] djNames = item.djNames;
                // With no DJ names the subtitle stays null and the description is built without
                // one; djNames itself must not be null.
                if (djNames.length > 0)
                {
                    // Collect the filtered names into a list
                    final Stream nameStream = Stream.of(djNames);
                    // Names rejected by NonEmptyStringFilter are skipped lazily as the iterator
                    // advances.
                    final ObjFilter filteredNames = new ObjFilter<>(nameStream.iterator(), NonEmptyStringFilter.INSTANCE);
                    // The collector is driven by hand: its supplier makes the container, its
                    // accumulator adds each kept name, and its finisher, when there is one,
                    // produces the final list.
                    final Collector collector = (Collector) Collectors.toUnmodifiableList();
                    final Object container = collector.supplier().get();
                    while (filteredNames.hasNext())
                    {
                        final Object name = filteredNames.next();
                        collector.accumulator().accept(container, name);
                    }
                    final Function finisher = collector.finisher();
                    // If every name is filtered out, an empty collection reaches the formatter.
                    mediaSubtitle = AppHelpers.formatListWithConjunction(context,
                            (Collection) (finisher != null ? finisher.apply(container) : container));
                }
            }


            //// ----------------------------------------------------------------------------------------------
            ///  Extras

            final Bundle extras = new Bundle(2);
            // Both keys are media browse content-style hint extras; the provider is asked for a
            // group title only when no shared title was given.
            extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupTitle == null ? provider.getGroupTitle(context, item.sortTitle, item.title).toString() : groupTitle);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);


            //// ----------------------------------------------------------------------------------------------
            ///  Media Item
            description = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(mediaTitle)
                    .setSubtitle(mediaSubtitle).setExtras(extras).build();
        }

        return description;
    }
}
