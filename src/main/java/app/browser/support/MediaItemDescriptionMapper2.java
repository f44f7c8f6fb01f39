/*
 * Builds the MediaDescriptionCompat that a media browser shows for one archive episode. There are
 * two layouts. With no grouping it shows the program title, the DJ name and a date group hint.
 * With grouping it shows the formatted date as the title, a month group hint and, when the
 * provider enables icons, a round coloured badge bearing the day of the month. Badges are cached
 * per day in the shared map and drawn with Paint objects kept on the provider, so repeated calls
 * reuse both.
 */
package app.browser.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import app.episodes.EpisodeItem;

import app.feed2.ArchiveEpisodeLoader;

import com.einzelcode.woofmoo.R;

import java.util.Objects;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.YearMonth;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.Function;

import app.episode.MediaPlaybackCallback;

import app.util2.ColorUtils;

public final class MediaItemDescriptionMapper2 implements Function
{
    /**
     * helper supplies the showIcons switch and holds the shared paints; locale is the zone used to
     * convert pubDate; groupKey picks the layout; titleHint, when set, replaces the date hint in
     * the ungrouped layout; iconCache maps the start of a day to its badge.
     */
    public final MediaTreeProvider helper;
    public final ZoneId locale;
    public final String groupKey;
    public final Context context;
    public final String titleHint;
    public final ArrayMap iconCache;
    public final Resources resources;

    public MediaItemDescriptionMapper2
    (
        MediaTreeProvider helperArg,
        ZoneId localeVal,
        String groupByArg,
        Context contextArg,
        String titleArg,
        ArrayMap cacheVal,
        Resources resourcesVal
    )
    {
        helper = helperArg;
        locale = localeVal;
        groupKey = groupByArg;
        context = contextArg;
        titleHint = titleArg;
        iconCache = cacheVal;
        resources = resourcesVal;
    }

    @Override
    public Object apply(final Object episodeObj) {
        final MediaTreeProvider helper = this.helper;
        final ZoneId locale = this.locale;
        final String groupBy = this.groupKey;
        final Context context = this.context;
        final String groupTitleHint = this.titleHint;
        final ArrayMap cache = this.iconCache;
        final Resources resources = this.resources;
        final ArchiveEpisodeLoader.Episode episode = (ArchiveEpisodeLoader.Episode) episodeObj;
        Objects.requireNonNull(helper);
        // pubDate is converted in the configured zone, so near midnight both the day shown and the
        // cache day depend on that zone.
        final LocalDateTime pubDate = LocalDateTime.ofInstant(episode.pubDate, locale);
        final LocalDate pubDay = pubDate.toLocalDate();
        // The episode's link URI string becomes the media id that clients send back to play it.
        final String mediaId = episode.linkUri.toString();
        final CharSequence mainTitle;
        final String subTitle;
        final String hint;
        final Bitmap icon;
        if (groupBy == null) {
            // An empty or null program title falls back to the localized unknown title, and an
            // empty DJ name leaves no subtitle.
            mainTitle = TextUtils.isEmpty(episode.programTitle) ? context.getText(R.string.title_unknown) : episode.programTitle;
            subTitle = TextUtils.isEmpty(episode.djName) ? null : episode.djName;
            hint =
                (groupTitleHint == null) ?
                    (MediaTreeProvider.dateTitleFormatter.format(pubDay)) :
                    groupTitleHint;
            icon = null;
        }
        else {
            final String dateStr = MediaTreeProvider.dateSubtitleFormatter.format(pubDay);
            // The month hint uses slotDate in the system default zone, not the configured one, so
            // it can fall in a different month than pubDate.
            final ZoneId zone = ZoneId.systemDefault();
            final YearMonth slot =
                YearMonth.from
                (
                    LocalDateTime.ofInstant(episode.slotDate, zone)
                );
            hint = MediaTreeProvider.groupFormatter.format(slot);
            if (!helper.showIcons) {
                icon = null;
            } else {
                final LocalDateTime bucket = pubDay.atStartOfDay();
                // The cache key is the day's midnight as a LocalDateTime, so all episodes
                // published on the same day share one badge.
                final Bitmap retrieved = (Bitmap) cache.getOrDefault(bucket, null);
                if (retrieved != null) {
                    icon = retrieved;
                }
                else {
                    final ColorUtils.Palette value = ColorUtils.Palette.PRIMARY;
                    // The badge colour comes from ColorUtils.colorForKey, applied to
                    // EpisodeItem.hourOfYear of that midnight in the primary palette.
                    final Object hour = EpisodeItem.hourOfYear(bucket);
                    final int color = ColorUtils.colorForKey(hour, value);
                    final Resources resourcesRef = resources;
                    final String dateText = Integer.toString(pubDay.getDayOfMonth());
                    final int iconSize = resourcesRef.getDimensionPixelSize(R.dimen.media_item_icon_size);
                    final float textSize = resourcesRef.getDimension(R.dimen.media_item_text_size);
                    final Bitmap newBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                    final Canvas mCanvas = new Canvas(newBitmap);
                    final MediaTreeProvider resourcesHolder = helper;
                    Paint mCirclePaint = resourcesHolder.circlePaint;
                    if (mCirclePaint == null) {
                        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the paint is created once and stored on
                        // the provider, and after that only its colour changes from call to call.
                        mCirclePaint = new Paint(1);
                        resourcesHolder.circlePaint = mCirclePaint;
                        mCirclePaint.setStyle(Paint.Style.FILL);
                    }
                    mCirclePaint.setColor(color);
                    float height = iconSize;
                    mCanvas.drawOval(0.0f, 0.0f, height, height, mCirclePaint);
                    if (dateText != null) {
                        Paint mTextPaint = resourcesHolder.textPaint;
                        // The text paint is configured only when it is first created, so the text
                        // size read on that first call stays in effect for every later call.
                        if (mTextPaint == null) {
                            mTextPaint = new Paint(1);
                            resourcesHolder.textPaint = mTextPaint;
                            mTextPaint.setStyle(Paint.Style.FILL);
                            mTextPaint.setTextAlign(Paint.Align.CENTER);
                            mTextPaint.setTextSize(textSize);
                            mTextPaint.setColor(Color.WHITE);
                        }
                        // The text is centred: x is half the width, and y moves the baseline down
                        // by minus half of descent plus ascent. For a 48 pixel icon with ascent
                        // -28 and descent 7, y is 24 plus 10.5, which is truncated to 34.
                        height = mCanvas.getWidth() / 2;
                        float yPos = mCanvas.getHeight() / 2;
                        float h1 = mTextPaint.descent();
                        float h2 = mTextPaint.ascent();
                        yPos += ((h1 + h2)) / -2.0f;
                        mCanvas.drawText((CharSequence) dateText, 0, dateText.length(), (float) height, (float) (int) yPos, (Paint) mTextPaint);
                    }
                    // Storing the new bitmap lets later episodes from the same day skip the
                    // drawing.
                    cache.put(bucket, newBitmap);
                    icon = newBitmap;
                }
            }
            mainTitle = dateStr;
            subTitle = null;
        }
        final Bundle extras = new Bundle(10);
        // The track extras go in first and the hint key is written after them; browsing clients
        // that support content styles group items sharing a hint under one heading.
        MediaPlaybackCallback.PrepareTask.putTrackExtras(extras, episode, groupBy, null);
        extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", hint);
        return
            new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId).setTitle(mainTitle).setSubtitle(subTitle)
                .setIconBitmap(icon)
                .setExtras(extras)
                .build();
    }
}
