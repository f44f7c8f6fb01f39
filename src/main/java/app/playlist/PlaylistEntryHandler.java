/*
 * Updates a playlist-entry screen and carries out its follow-up work, driven by messages posted to
 * the fragment's handler. The `what` value of each message picks an action. Payloads arrive in
 * `msg.obj`, usually as a list of rows whose first row is the one used. Several actions chain
 * through the same handler: loading an entry posts a download query (4), that query's task replies
 * with status (5), and status 5 re-posts 4 on a timer while the download is active. Inserting
 * segments (6) replies with 7. Every case first checks the fragment's cancellation signal, so
 * nothing touches a fragment that is no longer a valid recipient.
 */
package app.playlist;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.transition.TransitionManager;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

import app.archive.segments.ProviderBatchOps;
import app.dialog2.AppBarDialogFragment;
import util.ArrayUtils;
import app.detail.SegmentInfoDialog;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.util.AppHelpers;
import app.json.LastFmUtil;
import app.playlist4.PlaylistFragment;
import data.provider.PlaylistEntryColumns;
import data.provider.SegmentColumns;
import ui.statustoken.StatusToken;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.DurationFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.Key;

/**
 * The Handler that processes the asynchronous messages posted to the {@link #fragment}'s handler.
 */
public final class PlaylistEntryHandler implements Handler.Callback {
    /**
     * The Fragment whose views are updated.
     */
    public final PlaylistEntryFragment fragment;

    /**
     * Constructor.
     *
     * @param fragment The Fragment that will handle the messages
     */
    public PlaylistEntryHandler(PlaylistEntryFragment fragment) {
        // The fragment is the only shared state. Its views, cached entry values, download status,
        // last drawable id and handler are read and written from every case below.
        this.fragment = fragment;
    }

    /**
     * Turns `msg.what` into an action and runs it. `values()[msg.what].ordinal()` always equals
     * `msg.what`, so an out-of-range value fails with an array index exception before the switch.
     * An ordinal with no case falls to the default and throws IllegalStateException. Every message
     * that gets past those checks is consumed, because the method always returns true.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final boolean handleMessage(Message msg) {
        // Shadows the field with a local copy so that every case reads one reference.
        PlaylistEntryFragment fragment = this.fragment;

        final int SDK_INT = Build.VERSION.SDK_INT;

        int ordinal = PlaylistEntryFragment.PlaylistEntryAction.values()[msg.what].ordinal();
        switch (ordinal) {
            // Entry loaded
            case 0: {
                // Starts hidden and becomes VISIBLE only when the entry has a download id. It is
                // applied to all three download views together.
                int downloadVisibility = View.GONE;
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // The payload is a list of rows, and only the first row counts. A null or empty
                // list gives a null entry, which clears the screen to its fallback texts.
                ArrayList<ContentValues> entries = (ArrayList<ContentValues>) msg.obj;
                ContentValues entry = entries != null && !entries.isEmpty() ? entries.get(0) : null;
                // The change is animated only when an entry was already shown, so the first load
                // appears without a transition.
                if (fragment.entryValues != null) {
                    TransitionManager.beginDelayedTransition(fragment.coordinator, null);
                }
                // This is reference equality. When the same `ContentValues` object is delivered
                // again, the case stops here and skips the view refresh, the menu update, the
                // download query and the loader restart.
                if (entry == fragment.entryValues) {
                    break;
                }

                // The new entry is stored before any view work, so the helpers called below, such
                // as `isChannelEntry()`, `getSubtitleText()` and `getDownloadId()`, already see
                // it.
                fragment.entryValues = entry;

                // The views only exist after `onCreateView()`
                if (fragment.getView() != null) {
                    // Title
                    CharSequence title = entry != null ?
                            entry.getAsString(PlaylistEntryColumns.TITLE.columnName()) : null;
                    // A missing or empty title falls back to the "unknown" string. The expanded
                    // title and the collapsed toolbar title then always show the same text.
                    if (TextUtils.isEmpty(title)) {
                        title = fragment.getString(R.string.title_unknown);
                    }
                    fragment.entryTitleView.setText(title);
                    fragment.collapsedTitle.setText(title);

                    // Channel entries get the radio icon and other entries get the playlist-entry
                    // icon. The icon is then tinted with the title's own text colors so that it
                    // matches in every state.
                    boolean isStream = fragment.isChannelEntry();
                    Context context = fragment.requireContext();
                    Drawable icon = AppCompatResources.getDrawable(context,
                            isStream ? R.drawable.ic_radio_black_24dp : R.drawable.ic_playlist_entry_black_24dp);
                    fragment.entryTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                    ColorStateList contentColorStateList = fragment.entryTitleView.getTextColors();
                    ViewUtils2.tintCompoundDrawables(fragment.entryTitleView, contentColorStateList);

                    // The fallback header color is applied only while the art target has no result
                    // from getCurrentDrawable(), so it never overrides color already taken from loaded art.
                    if (fragment.bannerTarget == null || fragment.bannerTarget.getCurrentDrawable() == null) {
                        // A fallback is chosen only while no art drawable is present.
                        int headerColor;

                        // Retrieve the theme's `colorPrimary` as fallback
                        if (fragment.isChannelEntry()) {
                            // The theme's `colorPrimary` is read through a TypedArray, which must
                            // be recycled even if the read throws. Red is used only when the
                            // attribute is missing from the theme.
                            final TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
                            try {
                                headerColor = a.getColor(0, Color.RED);
                            } finally {
                                a.recycle();
                            }
                        } else {
                            // For non-channel entries the color is derived from the resolved
                            // title, so the same title always gives the same header color,
                            // including the "unknown" fallback title.
                            headerColor = ColorUtils.colorForKey(title, ColorUtils.Palette.PRIMARY);
                        }

                        fragment.setScrimColor(headerColor);
                    }

                    // Description
                    ViewUtils2.setTextOrHide(fragment.collapsedSubtitle, fragment.getSubtitleText());
                    // The description is stored as HTML. It is parsed only when it is non-empty,
                    // and an empty or null value hides the description view.
                    String descriptionHtml = entry == null ?
                            null :
                            entry.getAsString(PlaylistEntryColumns.DESCRIPTION.columnName());
                    CharSequence description = descriptionHtml;
                    if (!TextUtils.isEmpty(description)) {
                        description = HtmlCompat.fromHtml(descriptionHtml, 0);
                    }
                    ViewUtils2.setTextOrHide(fragment.descriptionView, description);

                    // Playlist title
                    CharSequence playlistTitle = entry != null ?
                            entry.getAsString(PlaylistEntryFragment.titleColumn) : null;
                    // The playlist name is resolved in three steps: the joined title column first,
                    // then an ad hoc title built from the playlist id, and finally the "unknown"
                    // string when neither gives text.
                    if (TextUtils.isEmpty(playlistTitle)) {
                        Long playlistId = entry == null ?
                                null : entry.getAsLong(PlaylistEntryColumns.PLAYLIST_ID.columnName());
                        if (playlistId != null) {
                            playlistTitle = PlaylistFragment.adHocPlaylistTitle(context.getResources(), playlistId);
                        }
                        if (TextUtils.isEmpty(playlistTitle)) {
                            playlistTitle = fragment.getString(R.string.title_unknown);
                        }
                    }
                    fragment.playlistTitleView.setText(playlistTitle);

                    isStream = fragment.isChannelEntry();
                    CharSequence datePublished;
                    EnumSet allTokens;
                    CharSequence description2;
                    // Streams have no publish date. They show "now" and carry the STREAM status
                    // token, and the same "now" text is used for the long-date subtitle.
                    if (isStream) {
                        datePublished = fragment.getString(R.string.now);
                        allTokens = EnumSet.of(StatusToken.STREAM);
                        description2 = datePublished;
                    } else {
                        // DATE_PUBLISHED is stored in epoch seconds and converted to milliseconds
                        // for DateUtils. For example, 1,600,000,000 s becomes 1,600,000,000,000
                        // ms. The short form shows weekday, date and year. `description2` uses the
                        // same fields abbreviated, and it stays null when there is no date.
                        Instant datePublishedValue = entry != null ?
                                Instant.ofEpochSecond(entry.getAsLong(PlaylistEntryColumns.DATE_PUBLISHED.columnName())) :
                                null;
                        Long publishedMillis = datePublishedValue == null ?
                                null :
                                ZonedDateTime.ofInstant(datePublishedValue, ZoneId.systemDefault()).toInstant().toEpochMilli();
                        datePublished = publishedMillis == null ?
                                fragment.getString(R.string.date_unknown) :
                                DateUtils.formatDateTime(fragment.requireContext(), publishedMillis.longValue(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                                | DateUtils.FORMAT_SHOW_WEEKDAY);
                        description2 = publishedMillis == null ?
                                null :
                                DateUtils.formatDateTime(fragment.requireContext(), publishedMillis.longValue(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
                        // Non-stream entries start with no status tokens.
                        allTokens = EnumSet.noneOf(StatusToken.class);
                    }

                    // Date + tokens
                    Context tokenContext = fragment.requireContext();
                    // This padding is passed to the token mappers so that each rendered token is
                    // spaced by the token margin dimension.
                    int padding = fragment.getResources().getDimensionPixelSize(R.dimen.margin_token_dp);
                    TextView dateTextView = fragment.datePublishedView;
                    // The date line is the date text, if any, followed by the tokens accepted by
                    // TextViewTypeFilter, sorted in enum order and mapped to styled text. Empty
                    // pieces are dropped before joining, so a missing date leaves no stray
                    // separator.
                    Stream dateStream = Stream.ofNullable(datePublished);
                    Stream tokenStream = Stream.of(allTokens);
                    TextViewTypeFilter typeFilter = new TextViewTypeFilter(tokenContext);
                    Stream filteredTokens =
                            tokenStream.filter(typeFilter).sorted();
                    ThemeAttrSetResolver tokenMapper = new ThemeAttrSetResolver(tokenContext, padding);
                    Stream dateTokens = Stream.concat(dateStream,
                            filteredTokens.map(tokenMapper));
                    Predicate isEmpty = (Predicate<CharSequence>) TextUtils::isEmpty;
                    dateTextView.setText(AppHelpers.joinWithSeparator(null,
                            (Iterable) dateTokens.filterNot(isEmpty).collect(Collectors.toList())));

                    // Long date + tokens
                    Stream descriptionStream = Stream.ofNullable(description2);
                    // The subtitle line is built the same way from the abbreviated date, except
                    // that tokens pass through TextViewSubtypeFilter and ThemeAttrResolver
                    // instead. The result is then joined with the fragment's subtitle text, and
                    // the view is hidden when everything is empty.
                    LazyIterator tokenIterator = new LazyIterator<>(allTokens);
                    TextViewSubtypeFilter subtypeFilter = new TextViewSubtypeFilter(tokenContext);
                    Stream filteredTokens2 = Stream.of(new ObjFilter<>(tokenIterator, subtypeFilter)).sorted();
                    ThemeAttrResolver tokenMapper2 = new ThemeAttrResolver(tokenContext, padding);
                    Iterable infoTokens = (Iterable) Stream.concat(descriptionStream,
                                    filteredTokens2.map(tokenMapper2))
                            .filterNot(isEmpty).collect(Collectors.toList());
                    SpannableStringBuilder ssb = AppHelpers.joinWithSeparator(null, infoTokens);
                    ViewUtils2.setTextOrHide(fragment.entrySubtitleView, AppHelpers.joinWithSeparatorVarargs(null, ssb, fragment.getSubtitleText()));

                    // Duration (-9223372036854775807L marks an unset time)
                    Long duration = entry != null ?
                            entry.getAsLong(PlaylistEntryColumns.MEDIA_DURATION.columnName()) : null;
                    CharSequence durationText;
                    if (duration != null) {
                        // A real duration is formatted in long style. The unset marker shows
                        // "duration unknown" for ordinary entries but hides the field for streams.
                        // A null duration also hides it.
                        if (duration.longValue() != -9223372036854775807L) {
                            durationText = ArrayUtils.formatDuration(64, Duration.ofMillis(duration),
                                    DurationFormat.DurationStyle.LONG, fragment.requireContext());
                        } else if (!isStream) {
                            durationText = fragment.getString(R.string.duration_long_unknown);
                        } else {
                            durationText = null;
                        }
                    } else {
                        durationText = null;
                    }
                    ViewUtils2.setTextOrHide(fragment.mediaDurationView, durationText);

                    // The playback progress bar is shown only for a known duration. A null or
                    // unset duration hides it and skips the position math below.
                    boolean durationKnown = duration != null && duration.longValue() != -9223372036854775807L;
                    fragment.mediaProgressBar.setVisibility(durationKnown ? View.VISIBLE : View.GONE);

                    if (durationKnown) {
                        Long position = entry != null ?
                                entry.getAsLong(PlaylistEntryColumns.MEDIA_POSITION.columnName()) : null;

                        int progress;
                        int max;
                        // A null position shows an empty bar. The sentinel Long.MIN_VALUE shows a
                        // full bar, since progress and max are both Integer.MAX_VALUE.
                        if (position == null) {
                            progress = 0;
                            max = Integer.MAX_VALUE;
                        } else if (position.longValue() != Long.MIN_VALUE) {
                            // ProgressBar takes ints, so the scale is capped at Integer.MAX_VALUE.
                            // A position that fits in an int is used as is. For example, duration
                            // 600,000 ms and position 150,000 give max 600,000 and progress
                            // 150,000, which is 25%. A larger position is scaled by its fraction
                            // of the duration: position 3e9 of 4e9 gives about 0.75 ×
                            // 2,147,483,647.
                            max = (int) Math.min(duration.longValue(), 2147483647L);
                            progress = (int) (position.longValue() <= 2147483647L ? position.longValue()
                                    : (float) position.longValue() / duration.longValue() * max);
                        } else {
                            progress = Integer.MAX_VALUE;
                            max = Integer.MAX_VALUE;
                        }

                        fragment.mediaProgressBar.setMax(max);
                        // The two-argument setProgress, which turns off animation, exists only
                        // from API 24. Older versions use the plain setter.
                        if (SDK_INT >= Build.VERSION_CODES.N) {
                            fragment.mediaProgressBar.setProgress(progress, false);
                        } else {
                            fragment.mediaProgressBar.setProgress(progress);
                        }

                        ProgressBar progressBar = fragment.mediaProgressBar;
                        // Screen readers get the completed share as a whole percent, taken from
                        // the bar's own progress and max.
                        progressBar.setContentDescription(
                                fragment.getString(R.string.description_format_percent_session_complete,
                                        (int) (ProgressBarUtils.getProgressFraction(progressBar) * 100.0F)));
                    }

                    // Refreshes the local file length for the newly stored entry. This happens
                    // whether or not the views exist.
                    fragment.updateLocalFileLength();

                    // Show/hide download status fields
                    if (fragment.getDownloadId() != null) {
                        downloadVisibility = View.VISIBLE;
                    }
                    View[] downloadDataViews = {
                            fragment.downloadStatusView,
                            fragment.downloadReasonView,
                            fragment.downloadProgressBar
                    };
                    // The loop bound matches the three views in the array above and must change
                    // with it.
                    for (int i = 0; i < 3; i++) {
                        downloadDataViews[i].setVisibility(downloadVisibility);
                    }

                    // Warning
                    ViewUtils2.setTextOrHide(fragment.playbackErrorView, entry != null ?
                            entry.getAsString(PlaylistEntryColumns.WARNING_MESSAGE.columnName()) : null);

                    // Art
                    ImageRequestManager imageRequestManager = AppHelpers.getGlideRequestManagerForFragment(fragment);
                    AppBarDialogFragment.BannerTarget artTarget = fragment.bannerTarget;
                    String artUriString = entry != null ?
                            entry.getAsString(PlaylistEntryColumns.ART_URI.columnName()) : null;
                    Object art = null;
                    // Art comes from the entry's ART_URI when present. Otherwise it comes from the
                    // station art of the station id that `ProviderBatchOps.ifEqual` returns for
                    // the archive and episode ids, when that id names a known station.
                    if (artUriString != null) {
                        art = Uri.parse(artUriString);
                    }
                    if (art == null) {
                        Integer stationId = ProviderBatchOps.ifEqual(fragment.getArchiveId(),
                                fragment.getEpisodeId());
                        if (stationId != null) {
                            ChannelListParser.Station station = ChannelListParser.Station.fromId(stationId);
                            if (station != null) {
                                art = station.getArtUri();
                            }
                        }
                    }
                    // With no art, the pending request is cleared from the banner target so that
                    // the previous entry's image does not stay.
                    if (art == null) {
                        imageRequestManager.clear(artTarget);
                    } else {
                        // The request uses automatic disk caching and a cross-fade. When
                        // AppHelpers returns a signature for the model, it is applied as decode
                        // options so that the cached image is keyed by it.
                        ImageRequestBuilder requestBuilder = AppHelpers.applyModelToRequest(imageRequestManager.asDrawable(), art)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .useDefaults();
                        requestBuilder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
                        Key signature = AppHelpers.getLastModifiedSignature(fragment.requireContext(), art);
                        (signature != null ? requestBuilder.applyDecodeOptions(signature) : requestBuilder).into(artTarget);
                    }
                }

                // Update the menu
                Toolbar toolbar = fragment.toolbar;
                // The menu is rebuilt for the new entry even when the view does not exist yet, as
                // long as a toolbar is attached.
                if (toolbar != null) {
                    fragment.onPrepareOptionsMenu(toolbar.getMenu());
                }

                // Fetch the download status
                fragment.handler.removeMessages(4);
                // Any queued query (what 4) is removed first, so a new entry never leaves two
                // polling chains running. A new query is posted only if the entry has a download
                // id.
                Long downloadId = fragment.getDownloadId();
                if (downloadId != null) {
                    fragment.handler.obtainMessage(4, downloadId).sendToTarget();
                }

                // Start the episode Loader
                if (fragment.isEpisodeIdentified()) {
                    // Loader 0 is restarted rather than initialised, so a changed archive or
                    // episode id replaces the previous query instead of reusing its cached result.
                    LoaderManager loaderManager = LoaderManager.getInstance(fragment);
                    Bundle episodeArgs = new Bundle(2);
                    episodeArgs.putInt("LOADER_ARCHIVE_ID", fragment.getArchiveId());
                    episodeArgs.putInt("LOADER_EPISODE_ID", fragment.getEpisodeId());
                    loaderManager.restartLoader(0, episodeArgs, fragment.cursorLoaderCallbacks);
                }
                break;
            }

            // Copy the playlist URL to the clipboard
            case 1: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // The application context is used for the clipboard service. Without a clipboard,
                // or without both archive and episode ids, nothing is copied.
                ClipboardManager clipboard = ContextCompat.getSystemService(
                        fragment.requireContext().getApplicationContext(), ClipboardManager.class);
                if (clipboard == null || !fragment.isEpisodeIdentified()) {
                    break;
                }

                int archiveId = fragment.getArchiveId();
                int episodeId = fragment.getEpisodeId();
                ArrayList<ContentValues> segments = (ArrayList<ContentValues>) msg.obj;
                // The first segment's start offset, in milliseconds, becomes the resume position
                // in the M3U stream URL. With no segment or no offset, the position is null and
                // the URL is built without one.
                ContentValues result = segments != null && !segments.isEmpty() ? segments.get(0) : null;
                Long startOffset = result == null ?
                        null : result.getAsLong(SegmentColumns.START_OFFSET.columnName());
                Duration resumePosition = startOffset == null ? null : Duration.ofMillis(startOffset.longValue());
                clipboard.setPrimaryClip(ClipData.newUri(null, null,
                        Uri.parse(ArchiveEpisodeLoader.archiveStreamBuilder(archiveId, episodeId,
                                ArchiveEpisodeLoader.Format.M3U, resumePosition).build().toString())));
                break;
            }

            // Share the segment as text
            case 2: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // With no segment row there is nothing to share, so the case ends.
                ArrayList<ContentValues> segments = (ArrayList<ContentValues>) msg.obj;
                ContentValues result = segments != null && !segments.isEmpty() ? segments.get(0) : null;
                if (result == null) {
                    break;
                }

                // Join the non-empty title, artist and album with line breaks
                Stream columns = Stream.of(new SegmentColumns[]{SegmentColumns.TITLE, SegmentColumns.ARTIST,
                        SegmentColumns.ALBUM});
                Function columnNameMapper = (Function<SegmentColumns, String>) SegmentColumns::columnName;
                ObjMap columnNames = new ObjMap<>(columns.iterator(), columnNameMapper);
                ContentValues segment = result;
                Function valueMapper = (Function<String, String>) key -> segment.getAsString(key);
                ObjMap texts = new ObjMap<>(columnNames, valueMapper);
                Predicate isEmpty = (Predicate<String>) TextUtils::isEmpty;
                Predicate isNotEmpty = Predicate.Util.negate(isEmpty);
                ObjFilter nonEmptyTexts = new ObjFilter<>(texts, isNotEmpty);
                Collector collector = (Collector) Collectors.toList();
                Object container = collector.supplier().get();
                while (nonEmptyTexts.hasNext()) {
                    Object text = nonEmptyTexts.next();
                    collector.accumulator().accept(container, text);
                }
                Function finisher = collector.finisher();
                String message = TextUtils.join("\n",
                        (Iterable) (finisher != null ? finisher.apply(container) : container));
                // The text is shared only when at least one field was non-empty, and only if some
                // activity accepts SEND with text/plain.
                if (!TextUtils.isEmpty(message)) {
                    Intent intent = ArrayUtils.createIntent("android.intent.action.SEND", "text/plain",
                            "android.intent.extra.TEXT", message);

                    PackageManager packageManager = fragment.requireContext().getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        Intent chooser = Intent.createChooser(intent, fragment.getString(R.string.title_share_via));
                        try {
                            // The chooser is checked a second time before starting. A
                            // SecurityException on launch is swallowed, so the share just does not
                            // appear.
                            if (chooser.resolveActivity(packageManager) != null) {
                                fragment.startActivity(chooser);
                            }
                        } catch (SecurityException ignored) {
                            // The chooser could not be started
                        }
                    }
                }
                break;
            }

            // Show the segment info dialog
            case 3: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // As in the other segment cases, only the first row is used, and a missing row
                // ends the case.
                ArrayList<ContentValues> segments = (ArrayList<ContentValues>) msg.obj;
                ContentValues result = segments != null && !segments.isEmpty() ? segments.get(0) : null;
                if (result == null) {
                    break;
                }

                String title = result.getAsString(SegmentColumns.TITLE.columnName());
                String album = result.getAsString(SegmentColumns.ALBUM.columnName());
                String artist = result.getAsString(SegmentColumns.ARTIST.columnName());
                // SET_BREAK and NEW_RELEASE count as true only when they hold Boolean.TRUE. Null
                // and false both give false.
                boolean markAsSetBreak =
                        Objects.equals(Boolean.TRUE, result.getAsBoolean(SegmentColumns.SET_BREAK.columnName()));
                // START_OFFSET is in milliseconds and becomes the dialog's stream position. It is
                // null when absent.
                Long startOffset = result.getAsLong(SegmentColumns.START_OFFSET.columnName());
                Duration positionInStream = startOffset == null ? null : Duration.ofMillis(startOffset.longValue());
                String label = result.getAsString(SegmentColumns.LABEL.columnName());
                Integer year = result.getAsInteger(SegmentColumns.YEAR.columnName());
                String comment = result.getAsString(SegmentColumns.COMMENTS.columnName());
                boolean isOfficialRelease =
                        Objects.equals(Boolean.TRUE, result.getAsBoolean(SegmentColumns.NEW_RELEASE.columnName()));
                Uri artUri = CursorUtils.getAsUriOr(result, SegmentColumns.ART_URI.columnName(), null);

                // Replace any dialog that is already shown
                String tag = "DIALOG";
                // Removing any existing "DIALOG" fragment and showing the new one happen in the
                // same transaction, so at most one dialog with this tag is shown.
                FragmentManager fragmentManager = fragment.getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
                if (existingFragment != null) {
                    transaction.remove(existingFragment);
                }

                Bundle extras = new Bundle(1);
                // The row must carry an _ID, because the Long is unboxed into `putLong`. The id
                // travels to the dialog inside the EXTRAS bundle.
                extras.putLong("SEGMENT_ID", result.getAsLong(SegmentColumns._ID.columnName()));
                SegmentInfoDialog.Builder builder = new SegmentInfoDialog.Builder();
                builder.setArchiveId(fragment.getArchiveId());
                builder.setEpisodeId(fragment.getEpisodeId());
                // The dialog is told to load the live segment, and it gets no duration.
                builder.setShouldLoadLiveSegment(true);
                builder.setEpisodeInfoUri(fragment.getInfoUri());
                builder.setImage(artUri);
                builder.setTitle(title);
                builder.setAlbum(album);
                builder.setArtist(artist);
                builder.setSetBreak(markAsSetBreak);
                builder.setStartOffset(positionInStream);
                builder.setDuration(null);
                builder.setLabel(label);
                builder.setYear(year);
                builder.setComments(comment);
                builder.setNew(isOfficialRelease);
                builder.arguments.putParcelable("EXTRAS", extras);
                SegmentInfoDialog dialog = builder.build();
                // `reportShortcutUsed` runs only after the transaction commits, that is, once the
                // dialog has been added.
                transaction.runOnCommit(() -> dialog.reportShortcutUsed());
                dialog.show(transaction, tag);
                break;
            }

            // Query the download status
            case 4: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // The payload is the download id, which is unboxed. QueryDownloadStatusTask
                // queries it off the handler and replies with what 5.
                long downloadId = (Long) msg.obj;
                PlaylistEntryFragment.QueryDownloadStatusTask task =
                        new PlaylistEntryFragment.QueryDownloadStatusTask(fragment.requireContext());
                task.setCallback(fragment.handler, 5);
                task.execute(new Long[]{Long.valueOf(downloadId)});
                break;
            }

            // Download status received
            case 5: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // A null or empty result counts as a finished download. The params row is
                // therefore read only in the branches where the status is not SUCCESSFUL, so null
                // params never reach those reads.
                ArrayList<ContentValues> results = (ArrayList<ContentValues>) msg.obj;
                ContentValues params = results != null && !results.isEmpty() ? results.get(0) : null;

                int status;
                if (params == null) {
                    status = DownloadManager.STATUS_SUCCESSFUL;
                } else {
                    status = params.getAsInteger(DownloadManager.COLUMN_STATUS);
                }

                // The status is stored and the menu rebuilt only when the status changes, so
                // repeated polls with the same status do not rebuild the menu.
                if (status != fragment.downloadStatus) {
                    fragment.downloadStatus = status;

                    // Update the menu
                    Toolbar toolbar = fragment.toolbar;
                    if (toolbar != null) {
                        fragment.onPrepareOptionsMenu(toolbar.getMenu());
                    }
                }

                // Message
                Integer statusMessageId = PlaylistEntryFragment.statusMessages.get(status);
                CharSequence statusMessage;
                if (statusMessageId != null && statusMessageId.intValue() != 0) {
                    statusMessage = fragment.getString(statusMessageId);

                    // Actions
                    Stream actions = Stream.of(new Pair[]{
                            Pair.create(fragment.canEnqueueDownload() ? R.id.enqueue_download : 0,
                                    R.string.action_retry),
                            Pair.create(fragment.isEpisodeIdentified() && fragment.getDownloadId() != null ?
                                    R.id.cancel_download : 0, android.R.string.cancel)});
                    ObjFilter enabledActions = new ObjFilter<>(actions.iterator(), NonZeroPairFilter.INSTANCE);
                    SpannableTitleMapper titleMapper = new SpannableTitleMapper(fragment);
                    ObjMap actionTitles = new ObjMap<>(enabledActions, titleMapper);
                    ArrayList list = new ArrayList<>();
                    while (actionTitles.hasNext()) {
                        list.add(actionTitles.next());
                    }
                    // The mapped titles are copied into a typed SpannableString array.
                    // `Math.min(count, 0)` is always 0, so the fallback path copies no elements
                    // and `list.toArray` fills the array.
                    int count = list.size();
                    if (count >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    Object[] array = new Object[0];
                    try {
                        array = Arrays.copyOf(array, count);
                    } catch (NoSuchMethodError e) {
                        Object[] newArray = (Object[]) ArrayUtils.newArray(array, count);
                        System.arraycopy(array, 0, newArray, 0, Math.min(count, 0));
                        array = newArray;
                    }
                    Object[] filled = list.toArray(array);
                    SpannableString[] actionMessages = new SpannableString[count];
                    System.arraycopy(filled, 0, actionMessages, 0, count);
                    // The actions follow the message after an em space and are separated by en
                    // spaces. With no actions, the plain message is shown.
                    if (count > 0) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(statusMessage);
                        ssb.append("\u2003").append(AppHelpers.joinWithSeparatorVarargs("\u2002", (Object[]) actionMessages));
                        statusMessage = ssb;
                    }
                } else {
                    statusMessage = null;
                }
                fragment.downloadStatusView.setText(statusMessage);

                // Reason
                Context context = fragment.requireContext();
                Long bytesDownloaded;
                // For a finished download, the byte counts stay null. That leaves the progress bar
                // empty and stops the size formatting below.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    bytesDownloaded = null;
                } else {
                    bytesDownloaded = params.getAsLong(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                }
                Long totalSize;
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    totalSize = null;
                } else {
                    totalSize = params.getAsLong(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                }
                int avdId = R.drawable.avd_file_download_pending;
                CharSequence reason;
                switch (status) {
                    // Each status picks a reason text and an animated drawable. A status other
                    // than the five DownloadManager statuses throws.
                    case DownloadManager.STATUS_PENDING: {
                        reason = fragment.getString(R.string.download_manager_reason_pending);
                        break;
                    }

                    case DownloadManager.STATUS_RUNNING: {
                        Integer reasonId;
                        // While running, the text shows the byte count, plus the total when it is
                        // known (not null and not -1). Without a byte count it shows the generic
                        // running text.
                        if (bytesDownloaded == null) {
                            reasonId = null;
                        } else {
                            reasonId = totalSize != null && totalSize.longValue() != -1L ?
                                    R.string.download_manager_status_running_bytes_downloaded_so_far_of_total :
                                    R.string.download_manager_status_running_bytes_downloaded_so_far;
                        }
                        reason = reasonId == null ?
                                fragment.getString(R.string.download_manager_status_running_unknown) :
                                fragment.getString(reasonId.intValue(),
                                        Formatter.formatFileSize(context, bytesDownloaded.longValue()),
                                        totalSize == null ? null :
                                                Formatter.formatFileSize(context, totalSize.longValue()));
                        avdId = R.drawable.avd_file_download_running;
                        break;
                    }

                    case DownloadManager.STATUS_PAUSED: {
                        // The paused reason code is looked up in the fragment's paused-reason map.
                        // A code with no entry gives the unknown-reason text, and code 4 switches
                        // to the fast pending animation.
                        Integer reasonCode = params.getAsInteger(DownloadManager.COLUMN_REASON);
                        Integer reasonId = reasonCode == null ?
                                null : PlaylistEntryFragment.pausedReasonMessages.getOrDefault(reasonCode, null);
                        reason = fragment.getString(reasonId != null ? reasonId.intValue() :
                                R.string.download_manager_reason_unknown);
                        if (Objects.equals(Integer.valueOf(4), reasonCode)) {
                            avdId = R.drawable.avd_file_download_pending_fast;
                        }
                        break;
                    }

                    // A finished download always reads 100% and has no drawable.
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        reason = context.getString(R.string.download_manager_status_running_percent,
                                Float.valueOf(100.0F));
                        avdId = 0;
                        break;
                    }

                    case DownloadManager.STATUS_FAILED: {
                        // A null failure code gives the unknown-reason text. A code with no entry
                        // in the error map is shown through the HTTP-error format, with the raw
                        // code inserted.
                        Integer reasonCode = params.getAsInteger(DownloadManager.COLUMN_REASON);
                        Integer reasonId = reasonCode == null ?
                                Integer.valueOf(R.string.download_manager_reason_unknown) :
                                PlaylistEntryFragment.errorReasonMessages.getOrDefault(reasonCode, null);
                        reason = reasonId == null ?
                                fragment.getString(R.string.download_manager_reason_error_http_error, reasonCode) :
                                fragment.getString(reasonId.intValue());
                        avdId = 0;
                        break;
                    }

                    default:
                        throw new IllegalStateException();
                }
                ViewUtils2.setTextOrHide(fragment.downloadReasonView, reason);

                // Progress
                if (fragment.lastPosition != avdId) {
                    Drawable icon = null;
                    if (avdId != 0) {
                        icon = AppCompatResources.getDrawable(context, avdId);
                    }
                    fragment.downloadProgressBar.setForegroundCompat(icon);
                    if (icon instanceof Animatable) {
                        ((Animatable) icon).start();
                    }
                    fragment.lastPosition = avdId;
                }

                // Only PENDING shows an indeterminate bar. PENDING also counts as active for the
                // refresh schedule below.
                boolean isIndeterminate = status == DownloadManager.STATUS_PENDING;
                fragment.downloadProgressBar.setIndeterminate(isIndeterminate);

                int max;
                int progress;
                // The math is the same as for the playback bar, with int capping, but the branch
                // depends on the total size rather than the byte count. For example, 2,500,000 of
                // 10,000,000 bytes gives 25%. A total of 5e9 caps max at 2,147,483,647, and 2.5e9
                // bytes then scale to about half of it. An unknown total leaves the bar empty.
                if (bytesDownloaded != null && totalSize != null && totalSize.longValue() != -1L) {
                    max = (int) Math.min(totalSize.longValue(), 2147483647L);
                    if (totalSize.longValue() <= 2147483647L) {
                        progress = (int) bytesDownloaded.longValue();
                    } else {
                        progress = (int) ((float) bytesDownloaded.longValue() / totalSize.longValue() * max);
                    }
                } else {
                    max = Integer.MAX_VALUE;
                    progress = 0;
                }

                fragment.downloadProgressBar.setMax(max);
                if (SDK_INT >= Build.VERSION_CODES.N) {
                    fragment.downloadProgressBar.setProgress(progress, false);
                } else {
                    fragment.downloadProgressBar.setProgress(progress);
                }

                ProgressBar progressBar = fragment.downloadProgressBar;
                // Screen readers get the downloaded share as a whole percent, computed from the
                // bar's own values.
                progressBar.setContentDescription(
                        fragment.getString(R.string.description_format_percent_downloaded,
                                (int) (ProgressBarUtils.getProgressFraction(progressBar) * 100.0F)));

                // Schedule the next status query while the download is in progress
                boolean scheduleRefresh =
                        status == DownloadManager.STATUS_PAUSED ||
                                status == DownloadManager.STATUS_RUNNING ||
                                isIndeterminate;
                // While the download is paused, running or pending, the same query (what 4) is
                // posted again after the configured update period, using the row's COLUMN_ID. A
                // finished or failed download ends the chain.
                if (scheduleRefresh) {
                    Message msg2 = msg.getTarget().obtainMessage(4, params.getAsLong(DownloadManager.COLUMN_ID));
                    int delay = fragment.requireContext().getResources().getInteger(
                            R.integer.playlist_entry_dialog_fragment_download_update_period);
                    msg2.getTarget().sendMessageDelayed(msg2, delay);
                }
                break;
            }

            // Insert the segments
            case 6: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // The payload is an array of segment rows. A null or empty array starts no task.
                // Otherwise InsertSegmentsTask shares the fragment's cancellation signal and
                // replies with what 7.
                ContentValues[] inserted = (ContentValues[]) msg.obj;
                if (inserted != null && inserted.length > 0) {
                    ProviderBatchOps.InsertSegmentsTask insertSegmentsTask = new ProviderBatchOps.InsertSegmentsTask(
                            fragment.requireContext(), null, fragment.cancellationSignal);
                    insertSegmentsTask.setCallback(fragment.handler, 7);
                    insertSegmentsTask.execute(inserted);
                }
                break;
            }

            // Segments inserted
            case 7: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // The snackbar needs an anchor view. Without one, the results are dropped
                // silently.
                View view = fragment.findAnchorView();
                if (view != null) {
                    // Null results are mapped to URIs, and null URIs are dropped. The rest are
                    // copied into a Uri array the same way as the action titles in case 5.
                    Stream operations = Stream.ofNullable((ContentProviderResult[]) msg.obj);
                    ObjMap uriIterator = new ObjMap<>(operations.iterator(), ProviderResultUriMapper.INSTANCE);
                    Predicate isNotNull = Predicate.Util.notNull();
                    ObjFilter nonNullUris = new ObjFilter<>(uriIterator, isNotNull);
                    ArrayList list = new ArrayList<>();
                    while (nonNullUris.hasNext()) {
                        list.add(nonNullUris.next());
                    }
                    int count = list.size();
                    if (count >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    Object[] array = new Object[0];
                    try {
                        array = Arrays.copyOf(array, count);
                    } catch (NoSuchMethodError e) {
                        Object[] newArray = (Object[]) ArrayUtils.newArray(array, count);
                        System.arraycopy(array, 0, newArray, 0, Math.min(count, 0));
                        array = newArray;
                    }
                    Object[] filled = list.toArray(array);
                    Uri[] uris = new Uri[count];
                    System.arraycopy(filled, 0, uris, 0, count);

                    // Check if there is at least one valid ID
                    boolean hasValidId = false;
                    Iterator iterator = Stream.of(uris).iterator();
                    while (iterator.hasNext()) {
                        if (ContentUris.parseId((Uri) iterator.next()) != -1L) {
                            hasValidId = true;
                            break;
                        }
                    }
                    if (hasValidId) {
                        ProviderBatchOps.InsertSegmentsTask.createAddedSnackbar(
                                fragment.requireContext(), view, uris, null, fragment.cancellationSignal).show();
                    }
                }
                break;
            }

            // Segments removed
            case 8: {
                if (fragment.cancellationSignal.isCanceled()) {
                    // The Fragment is no longer a valid recipient
                    break;
                }

                // A null result counts as zero removals, and then no snackbar appears.
                ProviderBatchOps.RemoveSegmentsTask.Result result =
                        (ProviderBatchOps.RemoveSegmentsTask.Result) msg.obj;
                if ((result != null ? result.count : 0) == 0) {
                    // Nothing was deleted
                    break;
                }

                // The "removed" snackbar is attached to the fragment's root view rather than the
                // anchor view used for insertions. It gets the removed rows so that they can be
                // restored.
                View view = fragment.getView();
                if (view != null) {
                    ProviderBatchOps.RemoveSegmentsTask.createRemovedSnackbar(
                            fragment.requireContext(), view, result.values, null, fragment.cancellationSignal).show();
                }
                break;
            }

            // Last.fm love result
            case 9:
                // This case skips the shared early break and checks the cancellation signal and
                // the view existence together.
                if (!fragment.cancellationSignal.isCanceled() && fragment.getView() != null) {
                    LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg.obj;
                    View view = fragment.findAnchorView();
                    // `track` stays null, and nothing is shown, when there is no anchor view, no
                    // result, or no result data.
                    Object track = ArrayUtils.ofNullable(view != null && result != null ? result.data : null).orElse(null);
                    if (track != null) {
                        Snackbar snackbar;
                        // A JSONObject payload means the love call succeeded. The track title and
                        // artist then come from the Bundle carried in the result's parcelable. Any
                        // other payload shows the error snackbar.
                        if (track instanceof JSONObject) {
                            Bundle state = (Bundle) result.parcelable;
                            snackbar = LastFmUtil.showLovedSnackbar(fragment.requireContext(), view,
                                    state.getString("TITLE"), state.getString("ARTIST"),
                                    fragment.cancellationSignal);
                        } else {
                            // Error response
                            snackbar = ArrayUtils.makeSnackbar(view, R.string.snackbar_lastfm_love_error, view, 0);
                        }
                        snackbar.show();
                    }
                }
                break;

            default:
                throw new IllegalStateException();
        }

        return true;
    }
}
