/*
 * Feeds the expanded player's title pager with one PlayerTitleFragment per entry of pages, each
 * created with its page type, title and subtitles in its arguments. Titles and subtitles come from
 * page-type resources or are built from playbackInfo and mediaDescription, which callers set on
 * the adapter. refreshPageContent pushes new text into fragments that already exist by writing
 * their contentBundle, which those fragments read before their arguments. The context is held
 * weakly, so text lookups give null or an empty array once it is gone.
 */
package app.player.expanded;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog2.CarouselAdapter;
import app.episode.MediaSessionCallback;
import app.feed2.ScheduleLoader;
import app.util.AppHelpers;
import app.util2.ThreeTenParcelables;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.threeten.bp.zone.ZoneRulesException;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import com.annimon.stream.Stream;

public final class PlayerPagerAdapter2 extends CarouselAdapter {
    public ScheduleLoader.Slot playbackInfo;
    public MediaDescriptionCompat mediaDescription;
    public boolean restored;
    /**
     * While false, getItemPosition reports every fragment as POSITION_NONE, so
     * notifyDataSetChanged makes the pager drop and rebuild all pages.
     */
    public boolean positionsValid = true;
    public final WeakReference<Context> contextRef;
    public List<PlayerPagerAdapter.PageType> pages;

    public PlayerPagerAdapter2(FragmentManager fragmentManager, Context c, List<PlayerPagerAdapter.PageType> pages) {
        super(fragmentManager);
        contextRef = new WeakReference<>(c);
        this.pages = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Finds the fragment's PAGE argument in the current pages. A type no longer present gives
        // -1 and so POSITION_NONE; a type that moved reports its new index.
        int position;
        if (!positionsValid) {
            position = -1;
        } else {
            Fragment fragment = (PlayerTitleFragment) object;
            position = pages.indexOf((PlayerPagerAdapter.PageType) fragment.getArguments().getSerializable("PAGE"));
        }
        return position == -1 ? POSITION_NONE : position;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(pages.get(position));
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        restored = true;
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public Fragment getItem(int position) {
        PlayerPagerAdapter.PageType pageType = pages.get(position);
        CharSequence title = getTitle(pages.get(position));
        CharSequence[] subtitles = getSubtitles(pageType);
        // TITLE is always put, even when null; SUBTITLES only when there is at least one, and
        // PlayerTitleFragment.getSubtitles treats a missing key as an empty array.
        Bundle arguments = new Bundle(3);
        arguments.putSerializable("PAGE", pageType);
        arguments.putCharSequence("TITLE", title);
        if (subtitles.length > 0) {
            arguments.putCharSequenceArray("SUBTITLES", subtitles);
        }
        Fragment item = new PlayerTitleFragment();
        item.setArguments(arguments);
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The ordinal serves as the id, so a page type keeps the same id wherever it sits in
        // pages.
        return pages.get(position).ordinal();
    }

    /**
     * Builds a page's subtitle lines. A type with a nonzero reserved resource gets only that text.
     * Otherwise the lines are slot title, slot artist, episode title, episode subtitle and date in
     * that order, with null or zero-length ones dropped; without a show, the episode title and
     * subtitle move into the slot lines instead.
     */
    public CharSequence[] getSubtitles(PlayerPagerAdapter.PageType pageType) {
        Context c = contextRef.get();
        if (c == null)
            return new CharSequence[0];

        if (pageType.reserved != 0)
            return new CharSequence[] {c.getText(pageType.reserved)};

        // Archive items get neither the episode subtitle nor a publish date.
        boolean isArchive = mediaDescription != null && MediaSessionCallback.hasArchiveAndEpisode(mediaDescription);
        CharSequence episodeTitle = mediaDescription == null ? null : mediaDescription.getTitle();
        CharSequence episodeSubtitle = mediaDescription == null || isArchive ? null : mediaDescription.getSubtitle();
        ScheduleLoader.Show show = playbackInfo == null ? null : playbackInfo.show;
        CharSequence slotTitle = show == null ? episodeTitle : show.title;
        // On the transport page the slot title never appears: a non-empty one is cleared here and
        // an empty one is filtered out at the end.
        if (pageType == PlayerPagerAdapter.PageType.TRANSPORT && !TextUtils.isEmpty(slotTitle))
            slotTitle = null;
        // With a show, the artist line is its DJ names joined as a list with a conjunction;
        // without one, the episode subtitle takes that place.
        CharSequence slotArtist = show == null ? episodeSubtitle : AppHelpers.formatListWithConjunctionVarargs(c, show.djNames);
        // Without a show the episode title and subtitle already fill the slot lines, so they are
        // cleared to keep them from showing twice.
        if (show == null) {
            episodeTitle = null;
            episodeSubtitle = null;
        }

        ZoneId zoneId = ThreeTenParcelables.getDefaultZone();
        try {
            // If ZoneId.systemDefault() throws ZoneRulesException, the default zone from ThreeTenParcelables
            // stays in use.
            zoneId = ZoneId.systemDefault();
        } catch (ZoneRulesException e) {
            // keep the fallback zone
        }

        CharSequence date = null;
        if (mediaDescription != null && !isArchive) {
            // The publish date is stored in the extras as epoch seconds; an absent key reads as 0.
            Instant instant = Instant.ofEpochSecond(mediaDescription.getExtras().getLong(MediaSessionCallback.DESCRIPTION_DATE_PUBLISHED));
            // show the year only when it differs from the current one
            int dateStyle = LocalDateTime.ofInstant(instant, zoneId).toLocalDate().getYear() != LocalDate.now().getYear() ?
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY :
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
            date = DateUtils.formatDateTime(c, instant.toEpochMilli(), dateStyle);
        }

        return (CharSequence[]) Stream.of(new CharSequence[]{slotTitle, slotArtist, episodeTitle, episodeSubtitle, date})
                .filterNot(TextUtils::isEmpty).toArray(CharSequenceArrayFactory.INSTANCE);
    }

    /**
     * A page type with a title resource uses it. Otherwise only the type with ordinal 1 has a
     * computed title and any other throws IllegalStateException; that title is the show's title,
     * falling back to the media title when empty, and may be null.
     */
    public CharSequence getTitle(PlayerPagerAdapter.PageType pageType) {
        if (pageType.titleRes != 0) {
            Context c = contextRef.get();
            return c == null ? null : c.getText(pageType.titleRes);
        }
        if (pageType.ordinal() != 1)
            throw new IllegalStateException();
        ScheduleLoader.Show show = playbackInfo == null ? null : playbackInfo.show;
        CharSequence title = show == null ? null : show.title;
        if (TextUtils.isEmpty(title) && mediaDescription != null)
            title = mediaDescription.getTitle();
        return title;
    }

    /**
     * Updates the text of existing fragments without recreating them. Only text that is computed
     * rather than fixed by a resource is checked, and it is written to the fragment's
     * contentBundle and redrawn only when it differs, so unchanged pages are not redrawn.
     */
    public final void refreshPageContent() {
        int pageCount = pages.size();
        for (int i = 0; i < pageCount; ++i) {
            PlayerPagerAdapter.PageType pageType = pages.get(i);
            // Positions for which getFragment returns null are skipped; such pages get current
            // text from getItem when built.
            PlayerTitleFragment fragment = (PlayerTitleFragment)getFragment(i);

            if (fragment != null) {
                // take care of text
                if (pageType.titleRes == 0) {
                    CharSequence title = getPageTitle(i);
                    if (!TextUtils.equals(fragment.contentBundle.getCharSequence("TITLE"), title)) {
                        fragment.contentBundle.putCharSequence("TITLE", title);
                        fragment.refreshViews();
                    }
                }

                // take care of subtitles
                if (pageType.reserved == 0) {
                    CharSequence[] subtitles = getSubtitles(pageType);
                    // The comparison is with contentBundle only, so the first refresh always
                    // writes: contentBundle starts without SUBTITLES and an array never equals
                    // null.
                    if (!Arrays.equals(subtitles, fragment.contentBundle.getCharSequenceArray("SUBTITLES"))) {
                        fragment.contentBundle.putCharSequenceArray("SUBTITLES", subtitles);
                        if (fragment.subtitleAdapter != null) {
                            // The adapter is refilled from the fragment's merged view of its
                            // bundles. With no subtitle, one empty string is added, which keeps
                            // the adapter non-empty while refreshViews hides the flipper because
                            // every item is blank.
                            fragment.subtitleAdapter.clear();
                            CharSequence[] adapterSubtitles = fragment.getSubtitles();
                            if (adapterSubtitles.length > 0)
                                fragment.subtitleAdapter.addAll(adapterSubtitles);
                            else
                                fragment.subtitleAdapter.add("");
                        }
                        fragment.refreshViews();
                    }
                }
            }
        }
    }
}
