package app.browser.support;

import app.feed2.ChannelListParser;

import app.util.AppHelpers;

/**
 * Accepts a channel whose title contains the given title, ignoring case. Channels with a null
 * title never match.
 */
public final class TitleMatchPredicate implements w1.a0_2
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
        return channelTitle != null && AppHelpers.containsIgnoreCase(channelTitle, title);
    }
}
