package app.feed2;

import z1.h0_2;

public final class EpisodeSortMapper implements w1.i_2<v1.u_2<ChannelListParser.Channel.Stream>, v1.u_2<ChannelListParser.Channel.Stream>> {
    public static final EpisodeSortMapper INSTANCE = new EpisodeSortMapper();

    /**
     * The parameters carry over unchanged. The streams are filtered with BitrateFilter, then
     * ordered highest bitrate first.
     */
    @Override
    public v1.u_2<ChannelListParser.Channel.Stream> apply(v1.u_2<ChannelListParser.Channel.Stream> streams) {
        final x1.c_2 params = streams.c;
        final z1.u_2 filtered = new z1.u_2<>(streams.b, BitrateFilter.INSTANCE);
        return new v1.u_2<>(params, new h0_2<>(filtered, EpisodeDescComparator.INSTANCE));
    }
}
