/*
 * Handles taps on the SegmentInfoDialog toolbar menu by reading the dialog's ids, start offset,
 * text, preferences and bookmark ids and starting the matching action. Background work reports to
 * the dialog's handler with code 1 for bookmark removal, 2 for love and 3 for unlove, and shares
 * the dialog's cancellation signal. Items it does not know are offered to the dialog's current
 * page when that page is an OptionsMenuHandler that shows its menu.
 */
package app.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.json.LastFmUtil;

import com.einzelcode.woofmoo.R;

import org.threeten.bp.Duration;

import okhttp3.HttpUrl;

import ui.statustoken.OptionsMenuHandler;

import java.util.Objects;

import com.annimon.stream.LongStream;
import app.util.AppHelpers;
import util.ArrayUtils;

public final class MenuItemClickListener
        implements Toolbar.OnMenuItemClickListener {

    public final SegmentInfoDialog fragment;

    public MenuItemClickListener(final SegmentInfoDialog fragment_) {
        fragment = fragment_;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item_) {
        final SegmentInfoDialog fragment_ = fragment;
        Objects.requireNonNull(fragment_);
        final int id = item_.getItemId();
        // Every known item reports handled, even when it ends up doing nothing; only the fallback
        // branch can clear this.
        boolean z = true;
        if (id == R.id.open_episode_web_page) {
            Uri uri = fragment_.getEpisodeInfoUri();
            // A missing info Uri falls back to the playlist page built from the episode id; with
            // neither, the tap is consumed without opening anything.
            if (uri == null) {
                final Integer episodeId = fragment_.getEpisodeId();
                if (episodeId == null)
                    return z;
                else
                    uri = Uri.parse(ArchiveEpisodeLoader
                            .showPlaylistBuilder(episodeId).build().toString());
            }
            AppHelpers.openCustomTab(fragment_.requireContext(), uri);
        }
        else if (id == R.id.web_search_segment)
            fragment_.launchWebSearch();
        else if (id == R.id.discogs_search_segment)
            fragment_.searchWeb();
        else if (id == R.id.copy_dialog_segment_link) {
            final Integer archiveId = fragment_.getArchiveId();
            final Integer episodeId = fragment_.getEpisodeId();
            final Duration offset = fragment_.getStartOffset();
            // The link is copied only when hasBothIds accepts the archive and episode ids and a
            // start offset exists, so it always points at the M3U stream from that offset;
            // otherwise nothing is copied.
            if (ProviderBatchOps.hasBothIds(archiveId, episodeId) && offset != null) {
                final HttpUrl httpUrl = ArchiveEpisodeLoader.archiveStreamBuilder(archiveId, episodeId,
                        ArchiveEpisodeLoader.Format.M3U, offset)
                        .build();
                // Look up the clipboard service
                final ClipboardManager clipboardManager = ContextCompat.getSystemService(
                        fragment_.requireContext().getApplicationContext(),
                        ClipboardManager.class);
                // With no clipboard service the copy is skipped; the clip carries no label and
                // holds only the stream Uri.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(
                            ClipData.newUri(null, null, Uri.parse(httpUrl.toString())));
                }
            }
        }
        else if (id == R.id.share_dialog_segment) {
            final String detailsText = fragment_.buildDetailsText(true);
            if (!TextUtils.isEmpty(detailsText)) {
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", (CharSequence) detailsText);
                // Only allow if a target package exists
                final PackageManager packageManager = fragment_.requireContext().getPackageManager();
                // The plain send intent is resolved first and the chooser again before starting,
                // and a SecurityException from the start is swallowed, so a share with no handler
                // does nothing.
                if (intent.resolveActivity(packageManager) != null) {
                    final Intent createChooser = Intent.createChooser(intent,
                            fragment_.getText(R.string.title_share_via));
                    try {
                        if (createChooser.resolveActivity(packageManager) != null)
                            fragment_.startActivity(createChooser);
                    } catch (final SecurityException unused_) {
                        // Fail silently
                    }
                }
            }
        }
        else if (id == R.id.add_segment_to_bookmarks) {
            final SegmentInfoDialog.SegmentActionHost actionHost = fragment_.actionHost;
            // Bookmarking goes through the action host, and only when the host allows it for this
            // dialog.
            if (actionHost != null && actionHost.canBookmark(fragment_))
                fragment_.actionHost.onAddBookmark(fragment_);
        }
        else if (id == R.id.remove_segment_from_bookmarks) {
            final ProviderBatchOps.RemoveSegmentsTask task = new ProviderBatchOps.RemoveSegmentsTask(
                    fragment_.requireContext(), fragment_.cancellationSignal, fragment_.contentObserver);
            // The removal result is posted to the dialog's handler under code 1, and
            // notifyOnChange is set before execute so it applies to this run.
            task.setCallback(fragment_.handler, 1);
            task.notifyOnChange = true;
            // All current bookmark ids are boxed to Long and removed in one task run; an empty id
            // array still starts the task.
            task.execute(LongStream.of(fragment_.bookmarkedIds).boxed().toArray());
        }
        else if (id == R.id.lastfm_love_segment) {
            // Love and unlove need preferences; without them the tap is consumed and nothing is
            // sent.
            if (fragment_.prefs != null) {
                final String title = fragment_.getTitle().toString().trim();
                final String artist = fragment_.getArtist().toString().trim();
                // Title and artist are trimmed and also packed into a bundle under TITLE and
                // ARTIST that is passed along with the request.
                final Bundle bundle = ArrayUtils.bundleOf(2,
                        "TITLE", title, "ARTIST", artist);
                LastFmUtil.sendLove(fragment_.requireContext(), fragment_.cancellationSignal,
                        fragment_.prefs, fragment_.handler,
                        2,
                        title, artist, bundle);
            }
        }
        else if (id == R.id.lastfm_unlove_segment) {
            if (fragment_.prefs != null) {
                final String title = fragment_.getTitle().toString().trim();
                final String artist = fragment_.getArtist().toString().trim();
                final Bundle bundle = ArrayUtils.bundleOf(2,
                        "TITLE", title, "ARTIST", artist);
                // Same as love, but with code 3 so the reply can be told apart from a love reply.
                LastFmUtil.sendUnlove(fragment_.requireContext(), fragment_.cancellationSignal,
                        fragment_.prefs, fragment_.handler,
                        3,
                        title, artist, bundle);
            }
        }
        else {
            // The item counts as handled only when the current fragment is an OptionsMenuHandler,
            // showsOptionsMenu returns true and it handles the item.
            final Fragment currentFragment = fragment_.getCurrentFragment();
            if (!(currentFragment instanceof OptionsMenuHandler) ||
                    !((OptionsMenuHandler) currentFragment).showsOptionsMenu() ||
                    !((OptionsMenuHandler) currentFragment).onMenuItemSelected(item_))
                z = false;
        }

        return z;
    }
}
