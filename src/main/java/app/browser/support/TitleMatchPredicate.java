/*
 * A predicate that keeps channels whose title contains the stored text, using the case-insensitive
 * check in AppHelpers.
 */
package app.browser.support;

import app.feed2.ChannelListParser;

import app.util.AppHelpers;
import com.annimon.stream.function.Predicate;

public final class TitleMatchPredicate implements Predicate
{
    public final String title;

    public TitleMatchPredicate(String title)
    {
        this.title = title;
    }

    @Override
    public boolean test(Object o)
    {
        final String title = this.title;
        final String channelTitle = ((ChannelListParser.Channel) o).title;
        // A channel with no title never matches, and the null check keeps it from ever reaching
        // the helper.
        return channelTitle != null && AppHelpers.containsIgnoreCase(channelTitle, title);
    }
}
