/*
 * Shows the downloads screen by hosting one PlaylistFragment child in R.id.container and answering
 * the PlaylistEntryFragment callbacks for it. onCreate adds the child once, and
 * getContainerFragment looks it up again each time it is needed. Most methods (subtitle, intent
 * handling, anchor view, primary check, active state) delegate to that child and return null,
 * false or the superclass result while it is absent. The list is filtered to every status except a
 * successful download. Drag is off, while selection and an action mode are on; the action items
 * are tinted here but clicks on them return false.
 */
package ui.downloads;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.actions.PlaylistEntryFragment;
import app.playlist4.PlaylistFragment;
import ui.statustoken.StatusToken;
import app.util.AppHelpers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.EnumSet;

/**
 * Playlist callbacks and host hooks for the downloads tab, backed by the child PlaylistFragment in
 * R.id.container.
 */
public final class DownloadsFragment extends PlaylistEntryFragment {
    @Override
    public void onPlaylistPlayRequested(@NonNull PlaylistFragment playlistFragment) {
        // Any play request routed through this callback ends in an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public PlaylistFragment.StorageUsage getStorageUsage() {
        return PlaylistFragment.StorageUsage.BYTES_IN_USE;
    }

    @Override
    @NonNull
    public EnumSet<StatusToken> getStatusTokens() {
        // complementOf keeps every StatusToken except DOWNLOAD_SUCCEEDED, so items whose download
        // finished are filtered out.
        return EnumSet.complementOf(EnumSet.of(StatusToken.DOWNLOAD_SUCCEEDED));
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.title_navigation_downloads);
    }

    @Override
    public boolean onCreateActionMode(
            @NonNull PlaylistFragment playlistFragment,
            @NonNull ActionMode actionMode,
            @NonNull Menu menu,
            @NonNull long[] selectedItemIds
    ) {
        // Only these listed item ids get the action bar tint; any other items in the menu keep
        // their own colour.
        AppHelpers.tintMenuForActionBar(requireContext(), menu,
                            R.id.enqueue_download,
                            R.id.cancel_download,
                            R.id.delete_download,
                            R.id.add_episode_bookmark_to_playlist,
                            R.id.remove_episode_from_bookmarks);

        return true;
    }

    @Override
    public CharSequence getSubtitle() {
        PlaylistFragment fragment = getContainerFragment();
        // Borrows the child playlist's title, and is null until the child has been added.
        return fragment == null ? null : fragment.getTitle();
    }

    @Override
    public boolean handleIntent(@NonNull Intent intent) {
        // The superclass gets the first chance at the intent; the child playlist only sees intents
        // the superclass did not consume.
        if (super.handleIntent(intent)) {
            return true;
        }

        PlaylistFragment fragment = getContainerFragment();
        return fragment != null && fragment.handleIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the child FragmentManager restores the existing child, so
        // this check prevents a second PlaylistFragment from being stacked into the container.
        if (getContainerFragment() == null) {
            PlaylistFragment fragment = PlaylistFragment.newInstance(
                    null, R.integer.universal_layout_span_count_with_sidebar,
                    getText(R.string.notice_playlist_downloads),
                    new String[] { PlaylistFragment.SELECTION_WHERE_CLAUSE }, null);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, fragment, null);
            // The child is part of this screen rather than a navigation step, so Back must not pop
            // it.
            transaction.disallowAddToBackStack();
            transaction.commit();
        }
    }

    @Override
    @Nullable
    public Boolean isPrimary(@NonNull PlaylistFragment playlistFragment) {
        PlaylistFragment fragment = getContainerFragment();
        // This gives a three-way answer: null while there is no child, otherwise whether the given
        // fragment is that child.
        return fragment == null ? null : fragment == playlistFragment;
    }

    @Override
    public void onPageAttached(@NonNull PlaylistFragment playlistFragment) {
        if (sheetHost != null) {
            sheetHost.onPlaylistAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_downloads, parent, false);
    }

    @Override
    public CharSequence getSheetTitle() {
        return getText(R.string.description_play_episode);
    }

    @Override
    public void attachFab(FloatingActionButton fab) {
        PlaylistFragment fragment = getContainerFragment();
        if (fragment != null) {
            // The button starts the child's first entry; with no child the call does nothing.
            fragment.playFirstEntry();
        }

    }

    public final PlaylistFragment getContainerFragment() {
        // The cast assumes the container only ever holds a PlaylistFragment; the result is null
        // before onCreate has committed the child.
        return (PlaylistFragment) getChildFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onPlaylistBound(@NonNull PlaylistFragment playlistFragment) {
        if (sheetHost != null) {
            sheetHost.onPlaylistShown(this);
        }
    }

    @Override
    public int getActionMenuRes() {
        return R.menu.action_mode_downloads;
    }

    @Override
    public int getSelectedTab() {
        // isActive only returns true when the container fragment exists, so the dereference after
        // && cannot hit a null child.
        return isActive()
                && getContainerFragment().adapter != null
                    ? R.drawable.ic_volume_up_black_24dp
                    : 0;
    }

    @Override
    public View getAnchorView() {
        PlaylistFragment fragment = getContainerFragment();
        View view = fragment == null ? null : fragment.getAnchorView();
        // Falls back to the superclass anchor when the child is missing or has no anchor of its
        // own.
        return view == null ? super.getAnchorView() : view;
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSidebarOpen(true);
    }

    @Override
    public void populateEmptyState(@NonNull PlaylistFragment playlistFragment, @NonNull EmptyFrameLayout emptyView) {
        // Resource id 0 clears the image, leaving only the headline and subhead.
        emptyView.setImageResource(0);
        emptyView.setHeadlineText(R.string.empty_data_downloads_headline);
        emptyView.setSubheadText(R.string.empty_data_downloads_subhead);
        // The empty state's link is handled by PlaylistsNavigationListener, which only accepts the
        // id "queues".
        emptyView.setOnInteractionListener(new PlaylistsNavigationListener(this));
    }

    @Override
    public boolean isActive() {
        if (super.isActive()) {
            PlaylistFragment fragment = getContainerFragment();
            // Active means the superclass considers this fragment active and the child playlist
            // exists and reports shouldRetainState.
            return fragment != null && fragment.shouldRetainState();
        }
        return false;
    }

    @Override
    public boolean shouldRetainSelection() {
        return true;
    }

    @Override
    public boolean onActionItemClicked(
            @NonNull PlaylistFragment playlistFragment,
            @NonNull ActionMode actionMode,
            @NonNull MenuItem menuItem,
            @NonNull long[] selectedItemIds
    ) {
        return false;
    }

    @Override
    public void onDestroyActionMode(
            @NonNull PlaylistFragment playlistFragment,
            @NonNull ActionMode actionMode
    ) {}

    @Override
    public boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public void onPrepareActionMode(
            @NonNull PlaylistFragment playlistFragment,
            @NonNull ActionMode actionMode,
            @NonNull Menu menu,
            @NonNull long[] selectedItemIds
    ) {

    }
}
