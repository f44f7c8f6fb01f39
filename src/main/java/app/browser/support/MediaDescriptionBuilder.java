/*
 * Builds the browse-tree description of one channel from its main stream. It adds an optional
 * group title hint and the episode extras, falls back to a default title, and uses the first
 * available stream URL as the media id. Depending on the owner's useResourceIcons and useArtUris
 * flags, it attaches a rasterised resource logo, an icon URI, or both. A channel with no main
 * stream yields null, so callers must filter nulls out.
 */
package app.browser.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

import app.episode.MediaPlaybackCallback;
import app.feed2.ChannelListParser;
import app.util.AppHelpers;

import com.einzelcode.woofmoo.R;

import androidx.appcompat.content.res.AppCompatResources;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

public final class MediaDescriptionBuilder implements Function<ChannelListParser.Channel, MediaDescriptionCompat> {
    /**
     * Supplies the useResourceIcons and useArtUris switches that decide which icon fields get
     * filled.
     */
    public final MediaTreeProvider owner;
    public final String groupTitle;
    public final Context context;
    /**
     * Pixel width and height used when a resource logo is turned into a bitmap.
     */
    public final int iconSize;

    public MediaDescriptionBuilder(MediaTreeProvider owner, String groupTitle, Context context, int iconSize) {
        this.owner = owner;
        this.groupTitle = groupTitle;
        this.context = context;
        this.iconSize = iconSize;
    }

    /**
     * Creates the description of the channel's main stream, or null if the channel has none.
     */
    @Override
    public MediaDescriptionCompat apply(ChannelListParser.Channel channel) {
        final Context context = this.context;
        final int iconSize = this.iconSize;
        final MediaTreeProvider owner = this.owner;

        final ChannelListParser.Channel.Stream stream = ChannelListParser.findChannel(channel.streams,
                ChannelListParser.MAIN_STREAM_FILTER);
        final MediaDescriptionCompat descr;
        if (stream != null) {
            // Capacity hint only; the bundle still grows if more extras are put.
            final Bundle itemExtras = new Bundle(4);

            // The group title hint is added only when a group title was given, so ungrouped items
            // carry no such extra.
            if (this.groupTitle != null) {
                itemExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                        this.groupTitle);
            }
            MediaPlaybackCallback.PrepareTask.putEpisodeExtras(itemExtras, channel);

            String title = channel.title;
            // A channel without a title still gets a visible label from R.string.title_unknown.
            if (title == null ) {
                title = context.getString(R.string.title_unknown);
            }
            // The metafile URL is preferred. For example, with metafileUrl null and directUrl set,
            // the direct URL becomes the id.
            final Optional<Uri> firstUri = Stream.of(stream.metafileUrl, stream.directUrl)
                    .withoutNulls().findFirst();
            // When both URLs are null the Optional is empty, and get throws NoSuchElementException
            // instead of producing a null id.
            String contentId = (String) (!firstUri.isPresent()
                    ? Optional.empty() : Optional.of(firstUri.orElse(null).toString())).get();
            Bitmap iconBitmap = null;
            Uri iconUri = null;
            // fromId can return null, in which case neither icon field is set.
            final ChannelListParser.Station channelEnum = ChannelListParser.Station.fromId(channel.channelId);
            if (channelEnum != null) {
                Object webLogo = channelEnum.getLogoUri();
                Drawable logo = null;
                // A bitmap is made only when resource icons are enabled and the station logo is a
                // drawable resource id stored as an Integer.
                if (owner.useResourceIcons && webLogo instanceof Integer) {
                    logo = AppCompatResources.getDrawable(context, ((Integer)webLogo));
                    if (logo != null) {
                        iconBitmap = AppHelpers.drawableToBitmap(logo, iconSize, iconSize);
                    }
                }
                // select keeps only Uri values, so a Uri logo wins over the art URI. An Integer
                // logo falls through to the art URI.
                if (owner.useArtUris) {
                    webLogo = Stream.of(
                                    webLogo,
                                    channelEnum.getArtUri())
                            .select(Uri.class).findFirst().orElse(null);

                    if (webLogo != null) {
                        iconUri = (Uri)webLogo;
                    }
                }
            }
            // Either icon field may be null here, or both may be set when both flags are on.
            descr = new MediaDescriptionCompat.Builder().setMediaId(contentId).setTitle(title)
                    .setIconBitmap(iconBitmap).setIconUri(iconUri).setExtras(itemExtras).build();
        } else {
            descr = null;
        }
        return descr;
    }
}
