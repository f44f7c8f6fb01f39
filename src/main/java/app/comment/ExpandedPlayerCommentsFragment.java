/*
 * Shows the comments for the episode that is current in the player's media session queue, and lets
 * the user write new comments or reply to existing ones. Media session callbacks and transport
 * changes are turned into RefreshAction values. These run at once while the fragment is added and
 * resumed; otherwise they wait in pendingActions until onScreenStateChanged or
 * onUserVisibleHintChanged drains them. updateActiveQueueItem works out the comments URI and the
 * ongoing flag from the queue item's ids and then reloads the list. A bottom sheet callback fades
 * and rotates the page as the sheet moves. Posting goes through a NewCommentDialog, then a
 * snackbar undo window, then a background task that reports back through taskHandler.
 */
package app.comment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Predicate;
import com.dalrato.wfmu.fragment.player.PlayerFragment;
import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import sheet.SheetCallbackRegistry;
import app.comment2.NewCommentDialog;
import app.comment2.StringArrayFactory;
import app.comments.CommentItem;
import app.comments.CommentsBaseFragment;
import app.comments.CommentsModel;
import util.ArrayUtils;
import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import app.feed2.CommentsParser;
import app.feed2.ScheduleLoader;
import app.archive.segments.ProviderBatchOps;
import app.ui.listeners.NoOpInsetsListener;
import app.dialog2.PlaybackController;
import androidx.core.view.MenuItemCompat;
import app.menu.MenuUtils;
import app.nowplaying.player.TransportHost;
import app.nowplaying.PlayerSheet;
import app.player.expanded.PlayerPageCallbacks;
import app.bottomsheet.BottomSheetStateCallback;
import app.anim.EdgeItemAnimator;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import dialog.DialogCallbacks;
import dialog.MessageDialogFragment;

import eu.davidea.flexibleadapter.items.IFlexible;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.threeten.bp.Duration;

/**
 * The enclosing parent fragment or activity provides two collaborators, found in onAttach: a
 * CommentsHost for page and sheet state, and a TransportHost whose changes feed
 * onTransportChanged.
 */
public final class ExpandedPlayerCommentsFragment extends CommentsBaseFragment implements PlayerPageCallbacks, NewCommentDialog.Callbacks, TransportHost.Listener, ViewPager.OnPageChangeListener, MessageDialogFragment.Listener, CommentsModel.OnLinkClickListener {
    /**
     * Passed with taskHandler as the callback code for the comment post task. The status task
     * passes 1 instead, and 1 is the code that updateActiveQueueItem removes from taskHandler.
     */
    public static final int NO_STATE = 0;
    /**
     * An EnumSet, so queuing the same action twice while paused leaves one entry. Draining walks
     * it in declaration order: UPDATE_ACTIVE_QUEUE_ITEM, then
     * ON_FLOATING_ACTION_BUTTON_STATE_CHANGED, then UPDATE_ONGOING_EPISODE_ID.
     */
    private final EnumSet<RefreshAction> pendingActions = EnumSet.noneOf(RefreshAction.class);
    /**
     * Shared with every background task this fragment starts. It is cancelled in onDestroy, and
     * the snackbar dismissal checks it before starting a post.
     */
    final CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * Receives the results of background tasks through CommentPostHandler. Its queue is emptied in
     * onDestroyView so that late results find no handler work pending for the torn-down views.
     */
    final Handler taskHandler = new Handler(new CommentPostHandler(this));
    /**
     * Written only by updateActiveQueueItem. It picks the empty-state subhead and makes onRefresh
     * also re-query the episode status.
     */
    private boolean ongoing;
    /**
     * Returned by getCommentsUri. It is null when the queue item has neither matching ids nor both
     * ids.
     */
    private Uri mediaUri;
    private ImageView handleView;
    /**
     * A signed angle taken from the EDGE argument: negative for LEFT, positive for RIGHT, zero
     * otherwise.
     */
    private float rotationAngle;
    /**
     * Changed only through setEpisodeState. getActiveEpisodeId falls back to this value when the
     * queue item carries only an archive id.
     */
    private @Nullable
    Integer episodeId;
    /**
     * Together with an active episode id, this gates isReady and the empty-state text.
     */
    private boolean commentingAllowed;
    /**
     * Registered as a listener in onCreate, unregistered in onDestroy, and cleared in onDetach.
     */
    private @Nullable
    TransportHost commentSource;
    private @Nullable
    CommentsHost commentsHost;
    /**
     * The slot last reported by the transport. Only a change that is not equal to it queues
     * UPDATE_ONGOING_EPISODE_ID.
     */
    private ScheduleLoader.Slot currentPlayable;
    /**
     * Attached to the handle only on Q and later, and detached under the same version check in
     * onDestroyView.
     */
    final View.OnLayoutChangeListener layoutChangeListener = new TouchTargetLayoutListener(ExpandedPlayerCommentsFragment.this);
    /**
     * Records where the last ACTION_UP landed, in the list's offset coordinates. It always returns
     * false, so it never takes touches away from the list.
     */
    private final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    touchPoint = ViewUtils.getOffsetLocation(rv, e.getX(), e.getY());
                    break;
            }
            return false;
        }

    };
    /**
     * The reveal origin for dialogs opened from a link or a reply. It is null until the first
     * touch, and postComment then skips setting a reveal location.
     */
    private PointF touchPoint;
    /**
     * Animations kicked with the release velocity when the sheet is flung. The list is cleared in
     * onDestroyView.
     */
    private final ArrayList<DynamicAnimation<?>> slideListeners = new ArrayList<>(1);
    /**
     * Registered with commentsHost in onViewCreated and removed in onDestroyView. Each callback
     * does nothing unless this fragment is the host's primary page.
     */
    private final BottomSheetStateCallback slideCallback = new BottomSheetStateCallback(null) {

        @Override
        public void onStateChanged(@NonNull final View bottomSheet, final int newState) {
            super.onStateChanged(bottomSheet, newState);
            if (!isEnabled()) return;
            View v = getView();
            // A hardware layer only while dragging or settling keeps the per-frame alpha and
            // rotation changes cheap; the layer is dropped once the sheet is idle.
            if (v != null) v.setLayerType((newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING) ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }

        @Override
        public void onReleaseVelocity(float offset) {
            // Only a negative release offset starts animations, and it is negated into a positive
            // start velocity; for example, -800 becomes 800. The list's own spring animators come
            // from ExpandedPlayerFragment and are started in the same pass.
            if (offset < 0 && isEnabled()) {
                for (DynamicAnimation<?> listener : slideListeners) {
                    listener.setStartVelocity(-offset);
                    listener.start();
                }
                RecyclerView list = commentsList;
                RecyclerView.LayoutManager layoutManager = list == null ? null : list.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    Stream.of(ExpandedPlayerFragment.createSlideAnimators((LinearLayoutManager) layoutManager, 1, offset))
                            .forEach(new Consumer<SpringAnimation>() {

                                @Override
                                public void accept(SpringAnimation animation) {
                                    animation.start();
                                }

                            });
                }
            }
        }

        @Override
        public void onSlide(@NonNull final View bottomSheet, final float slideOffset, final float extendProgress) {
            if (!isEnabled()) return;
            View v = getView();
            if (v != null) {
                v.setAlpha(slideOffset);
                // The page fades with slideOffset and rotates by the clamped amount still to
                // travel. With rotationAngle 8, an offset of 0.75 gives 0.25 × 8 = 2 degrees, and
                // an offset above 1 gives 0.
                v.setRotation(Math.max(0f, Math.min(1f, 1f - slideOffset)) * rotationAngle);
            }
            // Once the sheet is fully extended but the offset has not reached 1, running
            // animations are finished: springs that can skip jump to their end, and any others are
            // cancelled.
            if (extendProgress == 1f && slideOffset != 1f) {
                for (DynamicAnimation<?> listener : slideListeners) {
                    if (listener instanceof SpringAnimation && ((SpringAnimation)listener).canSkipToEnd()) {
                        ((SpringAnimation)listener).skipToEnd();
                    }
                    else {
                        listener.cancel();
                    }
                }
            }
        }

        // True when there is no host, so a page without a host still animates.
        private boolean isEnabled() {
            return commentsHost == null || commentsHost.isPrimaryPage(ExpandedPlayerCommentsFragment.this);
        }

    };

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
        setHasOptionsMenu(false);
        // Set rotation angle
        final EdgeItemAnimator.Edge side = (EdgeItemAnimator.Edge)getArguments().getSerializable("EDGE");
        float angle = ResourcesCompat.getFloat(getResources(), R.dimen.player_rotation_absolute_slide_pages);
        rotationAngle = angle;
        if (side == EdgeItemAnimator.Edge.LEFT) angle = -angle;
        else if (side != EdgeItemAnimator.Edge.RIGHT) angle = 0f;
        rotationAngle = angle;
        if (commentSource != null) commentSource.addListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        Context context = requireContext();
        final int style = R.style.PlayerThemeOverlay;
        inflater = LayoutInflater.from(new ContextThemeWrapper(context, style));
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSignal.cancel();
        if (commentSource != null) commentSource.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        taskHandler.removeCallbacksAndMessages(null);
        slideListeners.clear();
        commentsList.setItemAnimator(null);
        if (commentsHost != null) commentsHost.removeSheetCallback(slideCallback);
        commentsList.removeOnItemTouchListener(touchListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Stream.of(handleView).withoutNulls().forEach(new LayoutListenerRemover(this));
        }
        handleView = null;
        super.onDestroyView();
    }

    @Override
    public void attachFab(FloatingActionButton fab) {
        int argb = 0;
        final ColorStateList colors = fab.getBackgroundTintList();
        if (colors != null) argb = colors.getDefaultColor();
        final PointF center = new PointF(ViewUtils.getCenterInWindow(fab));
        postComment(argb, center, null);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final @Nullable Bundle inState) {
        super.onViewCreated(view, inState);
        // Set up handle
        handleView = view.findViewById(R.id.handle_end);
        Stream.of(this.handleView).withoutNulls().forEach(new Consumer<ImageView>() {

            @Override
            public void accept(ImageView handle) {
                handle.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) handle.addOnLayoutChangeListener(layoutChangeListener);
            }

        });
        // Pad viewport for handle width
        final ViewGroup container = this.container;
        final Resources res = getResources();
        final int offset = res.getDimensionPixelSize(R.dimen.expanded_player_list_inset_horizontal);
        final int layoutDirection = res.getConfiguration().getLayoutDirection();
        container.setPadding(layoutDirection == View.LAYOUT_DIRECTION_LTR ? offset : 0, container.getPaddingTop(), layoutDirection == View.LAYOUT_DIRECTION_RTL ? offset : 0, container.getPaddingBottom());
        refreshLayout.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
        container.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
        // Configure list
        commentsList.setClipToPadding(false);
        commentsList.setFitsSystemWindows(true);
        commentsList.setNestedScrollingEnabled(false);
        commentsList.setItemAnimator(ViewConfigFactory.createConfig(requireContext()));
        commentsList.addOnItemTouchListener(touchListener);
        // Configure empty data view
        EmptyFrameLayout emptyDataView = this.emptyDataView;
        emptyDataView.setFitsSystemWindows(true);
        final ImageView emptyDataIconView = emptyDataView.getIconImageView();
        emptyDataIconView.setScaleType(ImageView.ScaleType.FIT_XY);
        emptyDataIconView.setVisibility(View.VISIBLE);
        //noinspection unchecked
        slideListeners.addAll(Collections.emptyList());
        // Pairs with removeSheetCallback in onDestroyView, so each view lifetime holds exactly one
        // registration.
        if (commentsHost != null) commentsHost.addSheetCallback(slideCallback);
    }

    @Override
    @SuppressWarnings("deprecation")
    public CharSequence getEmptyDataSubhead() {
        if (!commentingAllowed) return getString(R.string.empty_data_comments_subhead_posting_not_allowed);
        return getString(isOngoing() ? R.string.empty_data_comments_subhead_ongoing : R.string.empty_data_comments_subhead_archived);
    }

    @Override
    public Uri getCommentsUri() {
        return mediaUri;
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
        final ViewGroup list = commentsList;
        return list != null && list.canScrollVertically(-1);
    }

    @Override
    public boolean isOngoing() {
        return ongoing;
    }

    @Override
    public int getPageIndex() {
        return R.drawable.ic_add_black_24dp;
    }

    @Override
    public CharSequence getPageTitle() {
        return getString(R.string.description_new_comment);
    }

    @Override
    public int getScrimDrawable() {
        // No scrim drawable for this page.
        return Resources.ID_NULL;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTransportChanged(TransportHost carousel) {
        ScheduleLoader.Slot slot = ((PlayerFragment)carousel).currentEntry();
        if (!Objects.equals(currentPlayable, slot)) {
            currentPlayable = slot;
            queueActions(RefreshAction.UPDATE_ONGOING_EPISODE_ID);
        }
    }

    @Override
    public void onRefresh() {
        reloadComments(true, true);
        if (ongoing) queueActions(RefreshAction.UPDATE_ONGOING_EPISODE_ID);
    }

    @Override
    public void onScreenStateChanged(final boolean isAnimating) {
        scheduleUpdate();
        if (isCommentingReady()) runPendingActions();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLinkClick(String screenName) {
        postComment(ColorUtils.colorForKey(screenName, ColorUtils.Palette.LIGHT), touchPoint, screenName);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        optionsMenu = menu;
        inflater.inflate(R.menu.fragment_comments_base, menu);
        // Hide the base menu's items that carry an action view or provider
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (MenuItemCompat.getActionProvider(item) != null || item.getActionView() != null) item.setVisible(false);
        }
        inflater.inflate(R.menu.fragment_comments_player_expanded, menu);
        final Context context = requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.refresh);
        boolean fabMissing = !ExpandedPlayerFragment.hasActionViews(menu);
        MenuItem refreshItem = menu.findItem(R.id.refresh);
        refreshItem.setShowAsActionFlags(fabMissing ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v != commentsList) return;
        FlexibleRecyclerView.RecyclerContextMenuInfo recyclerInfo = menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo ? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;
        if (recyclerInfo == null) return;
        if (adapter.getItem(recyclerInfo.position) instanceof CommentItem) {
            MenuUtils.setOptionalIconsVisible(menu, true);
            final Activity activity = requireActivity();
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.context_comment_expanded, menu);
            MenuItem replyToComment = menu.findItem(R.id.reply_to_comment);
            replyToComment.setEnabled(isReady());
        }
        //noinspection RedundantCast
        super.onCreateContextMenu((ContextMenu)menu, (View)v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (!isAdded()) return false;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.reply_to_comment:
                FlexibleRecyclerView.RecyclerContextMenuInfo recyclerInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
                if (recyclerInfo != null) {
                    IFlexible listItem = adapter.getItem(recyclerInfo.position);
                    if (listItem instanceof CommentItem) {
                        final String authorName = ((CommentItem) listItem).comment.author;
                        final ColorUtils.Palette palette = ColorUtils.Palette.LIGHT;
                        postComment(ColorUtils.colorForKey(authorName, palette), touchPoint, authorName);
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        super.onUserVisibleHintChanged(visible);
        if (isCommentingReady()) runPendingActions();
    }

    @Override
    public void onPositiveClick(MessageDialogFragment dialog) {
        "COMMENT_CONFIRMATION_ERROR".equals(dialog.getTag());
    }

    @Override
    public void onNegativeClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNegative(this, dialog);
    }

    @Override
    public void onNeutralClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNeutral(this, dialog);
    }

    /**
     * Actions run immediately only when both of these hold; otherwise queueActions defers them.
     */
    private boolean isCommentingReady() {
        return isAdded() && isResumed();
    }

    @Nullable
    private Integer getActiveEpisodeId() {
        MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();
        if (queueItem == null) return null;
        MediaDescriptionCompat description = queueItem.getDescription();
        Bundle extra = description == null ? null : description.getExtras();
        if (extra == null) return null;
        Object id1 = extra.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
        Integer archiveId = id1 instanceof Integer ? (Integer)id1 : null;
        Object id2 = extra.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID);
        Integer episodeId = id2 instanceof Integer ? (Integer)id2 : null;
        return ProviderBatchOps.hasOnlyFirstId(archiveId, episodeId) ? this.episodeId : ProviderBatchOps.hasBothIds(archiveId, episodeId) ? episodeId : null;
    }

    @Override
    public boolean isReady() {
        if (commentingAllowed && getActiveEpisodeId() != null) {
            PlaybackStateCompat playbackState = getPlaybackState();
            return !PlaybackStates.isLoading(playbackState != null ? playbackState.getState() : 0);
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void postComment(@ColorInt int initialBackgroundColor, PointF rect, String initialScreenName) {
        Integer episodeId = Stream.of(null, getActiveEpisodeId()).withoutNulls().findFirst().orElse(null);
        if (episodeId == null) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("NEW_COMMENT");
        if (prev != null) transaction.remove(prev);
        String[] authorNames = Stream.of(adapter.getCurrentItems())
                .select(CommentItem.class)
                .map(CommentIdMapper.INSTANCE)
                .map(TrimmedTextMapper.INSTANCE)
                .filterNot(TextUtils::isEmpty)
                .map(String::toLowerCase)
                .toArray(StringArrayFactory.INSTANCE);
        final String prefilledText = TextUtils.isEmpty(initialScreenName) ? null : ArrayUtils.concat("@", initialScreenName, " ");
        final Bundle arguments = new Bundle(4);
        arguments.putInt("EPISODE_ID", episodeId);
        arguments.putInt("REVEAL_START_BACKGROUND_TINT", initialBackgroundColor);
        arguments.putStringArray("AUTHOR_NAMES", Stream.of(authorNames).filterNot(TextUtils::isEmpty).toArray(StringArrayFactory.INSTANCE));
        if (prefilledText != null) arguments.putCharSequence("INITIAL_CONTENT", prefilledText);
        final NewCommentDialog dialog = new NewCommentDialog();
        dialog.setArguments(arguments);
        if (rect != null) dialog.setRevealLocation(rect);
        dialog.show(transaction, "NEW_COMMENT");
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        Stream stream = Stream.of(parent, getActivity());
        Class<CommentsHost> commentsHostClass = CommentsHost.class;
        commentsHost = (CommentsHost)stream.select(commentsHostClass).findFirst().orElse(null);
        // Walk up the parent fragments, then fall back to the activity
        stream = Stream.concat(Stream.iterate(parent, Predicate.Util.notNull(), FragmentViewGetter.INSTANCE), Stream.of(getActivity()));
        @SuppressWarnings("unchecked")
        Class<TransportHost> carouselSource = TransportHost.class;
        commentSource = (TransportHost)stream.select(carouselSource).findFirst().orElse(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        commentSource = null;
        commentsHost = null;
    }

    @Override
    public void updatePlayerType(PlaybackController.ConnectionState state) {
        super.updatePlayerType(state);
        queueActions(RefreshAction.UPDATE_ACTIVE_QUEUE_ITEM);
    }

    @Override
    public void updateCurrentQueueId() {
        super.updateCurrentQueueId();
        queueActions(RefreshAction.UPDATE_ACTIVE_QUEUE_ITEM);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        super.onPlaybackStateUpdated(state);
        if (!visibleToUser) return;
        queueActions(RefreshAction.UPDATE_ACTIVE_QUEUE_ITEM, RefreshAction.ON_FLOATING_ACTION_BUTTON_STATE_CHANGED);
    }

    /**
     * For example, if ProviderBatchOps.ifEqual returns 7, the URI comes from the per-id request
     * for 7 and ongoing becomes true. If only the URI or ongoing flag changed, the stale status
     * result (code 1) is dropped, the state is updated and the list is reloaded without forcing.
     */
    private void updateActiveQueueItem() {
        boolean ongoing = false;
        Uri uri = null;
        Integer episodeId2;
        Integer archiveId;
        MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();
        if (queueItem == null) {
            episodeId2 = archiveId = null;
        }
        else {
            Bundle b = queueItem.getDescription().getExtras();
            archiveId = AppHelpers.getBundleIntegerOr(b, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID, null);
            episodeId2 = AppHelpers.getBundleIntegerOr(b, MediaSessionCallback.DESCRIPTION_EPISODE_ID, null);
            HttpUrl target;
            // A non-null id from ProviderBatchOps.ifEqual marks the item as ongoing and selects the per-id
            // comments request. Otherwise the show request is used only when both ids are present,
            // and neither case leaves a null URI.
            Integer id = ProviderBatchOps.ifEqual(archiveId, episodeId2);
            if (id != null) {
                target = CommentsParser.buildCommentsRequest(id).build();
                ongoing = true;
            }
            else {
                target = ProviderBatchOps.hasBothIds(archiveId, episodeId2) ? CommentsParser.buildShowCommentsRequest(episodeId2).build() : null;
            }
            uri = target == null ? null : Uri.parse(target.toString());
        }
        if (ongoing != this.ongoing || !Objects.equals(uri, mediaUri)) {
            mediaUri = uri;
            if (this.ongoing != ongoing) {
                this.ongoing = ongoing;
                scheduleUpdate();
                int what = 0;
                if (!isOngoing()) handler.hasMessages(what);
            }
            taskHandler.removeMessages(1);
            // The id is reset to null. Because the current flag is ORed in, this call can turn
            // commenting on but never off.
            setEpisodeState(null, ProviderBatchOps.hasBothIds(archiveId, episodeId2) || commentingAllowed);
            // An ongoing item seen before any transport slot would otherwise never trigger the
            // status query.
            if (ongoing && currentPlayable == null) queueActions(RefreshAction.UPDATE_ONGOING_EPISODE_ID);
            reloadComments(false, false);
        }
    }

    void setEpisodeState(Integer episodeId, boolean commentingAllowed) {
        // Does nothing when neither value changed, so the host is told only about real changes.
        if (!(commentingAllowed != this.commentingAllowed || !Objects.equals(this.episodeId, episodeId))) return;
        this.episodeId = episodeId;
        this.commentingAllowed = commentingAllowed;
        if (commentsHost != null) commentsHost.onStateChanged(this);
    }

    /**
     * When deferred, the actions are added to the set. When running now, each one is first removed
     * from the set so that an earlier queued copy does not run again at the next drain.
     */
    private void queueActions(RefreshAction... tasks) {
        if (!isCommentingReady()) {
            pendingActions.addAll(Arrays.asList(tasks));
            return;
        }
        for (RefreshAction task : tasks) {
            pendingActions.remove(task);
            task.run(this);
        }
    }

    /**
     * Runs in enum order rather than arrival order, then empties the set.
     */
    private void runPendingActions() {
        for (RefreshAction task : pendingActions) {
            task.run(this);
        }
        pendingActions.clear();
    }

    @Override
    public Uri getProfileUri(NewCommentDialog dialog) {
        return commentsHost == null ? null : commentsHost.resolveUri(this);
    }

    @Override
    public void onCancel(NewCommentDialog dialog) {
        dialog.dismiss();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLinkClicked(NewCommentDialog dialog, final String screenName) {
        final Context context = getContext();
        final View rootView = getView();
        if (context == null || rootView == null) return;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Duration undoPeriod = Duration.ofSeconds(preferences.getInt(context.getString(R.string.preference_comments_undo_send_period_key), 0));
        final int duration = !undoPeriod.isZero() ? (int)undoPeriod.abs().toMillis() : 0;
        Snackbar snackbar = ArrayUtils.makeSnackbar(rootView, R.string.snackbar_comment_posted, rootView, duration);
        snackbar.setAction(R.string.action_cancel, NoOpClickListener.INSTANCE);
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(final Snackbar transientBar, final int event) {
                if (cancelSignal.isCanceled()) return;
                Context context = getContext();
                if (context == null || event == DISMISS_EVENT_ACTION) return;
                CommentPostTask task = new CommentPostTask(context, cancelSignal);
                task.setCallback(taskHandler, NO_STATE);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, screenName);
            }

        });
        ArrayUtils.showSnackbar(snackbar, R.id.system_window_inset_bottom, snackbar, Gravity.BOTTOM);
    }

    @SuppressWarnings("deprecation")
    public enum RefreshAction {
        UPDATE_ACTIVE_QUEUE_ITEM {
            @Override
            public void run(ExpandedPlayerCommentsFragment player) {
                player.updateActiveQueueItem();
            }

        },
        ON_FLOATING_ACTION_BUTTON_STATE_CHANGED {
            @Override
            public void run(ExpandedPlayerCommentsFragment player) {
                CommentsHost host = player.commentsHost;
                if (host != null) host.onStateChanged(player);
            }

        },
        UPDATE_ONGOING_EPISODE_ID {
            @Override
            public void run(ExpandedPlayerCommentsFragment p) {
                MediaSessionCompat.QueueItem queueItem = p.getCurrentQueueItem();
                MediaDescriptionCompat description = queueItem == null ? null : queueItem.getDescription();
                if (description == null) return;
                Bundle extra = description.getExtras();
                Object obj1 = extra == null ? null : extra.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
                Integer archiveId = obj1 instanceof Integer ? (Integer)obj1 : null;
                Object obj2 = extra == null ? null : extra.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID);
                Integer episodeId = obj2 instanceof Integer ? (Integer)obj2 : null;
                Integer newEpisodeId = ProviderBatchOps.ifEqual(archiveId, episodeId);
                if (newEpisodeId == null) return;
                PlaylistCommentsStatusTask task = new PlaylistCommentsStatusTask(p.requireContext(), p.cancelSignal);
                task.setCallback(p.taskHandler, 1);
                int maxStaleSeconds = (int)Duration.ofMillis(p.getResources().getInteger(R.integer.max_stale_response_comment_posting_enabled)).getSeconds();
                CacheControl cacheControl = new CacheControl.Builder().maxStale(maxStaleSeconds, TimeUnit.SECONDS).build();
                task.requestOptions = cacheControl;
                Integer[] params = {newEpisodeId};
                task.execute(params);
            }

        };

        public abstract void run(ExpandedPlayerCommentsFragment player);

    }

    @SuppressWarnings("deprecation")
    public enum PendingTask {
        ON_POST_EXECUTE_COMMENT_CONFIRMATION,
        ON_POST_EXECUTE_QUERY_COMMENT_POSTING_ENABLED,
        REFRESH_NOW
    }

    /**
     * Implemented by the parent fragment or activity. onStateChanged is told about changes to
     * commenting state and FAB state, and resolveUri backs getProfileUri.
     */
    public interface CommentsHost extends OnMenuExpandListener, SheetCallbackRegistry<Object>, PlayerSheet.FragmentFilter {
        void onStateChanged(ExpandedPlayerCommentsFragment comments);

        Uri resolveUri(ExpandedPlayerCommentsFragment comments);

    }

}
