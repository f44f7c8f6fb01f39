package app.feed2;

import z1.h0_2;

public final class SlotSortMapper implements w1.i_2<v1.u_2<ChannelListParser.Channel.Stream>, v1.u_2<ChannelListParser.Channel.Stream>> {
    public static final SlotSortMapper INSTANCE = new SlotSortMapper();

    @Override
    public v1.u_2<ChannelListParser.Channel.Stream> apply(v1.u_2<ChannelListParser.Channel.Stream> episodeStream) {
        final x1.c_2 params = episodeStream.c;
        final z1.u_2 filtered = new z1.u_2<>(episodeStream.b, HasSlotFilter.INSTANCE);
        return new v1.u_2<>(params, new h0_2<>(filtered, BitrateComparator.INSTANCE));
    }
}
