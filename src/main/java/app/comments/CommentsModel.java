/*
 * Holds the comment items plus the display settings CommentItem reads while binding: the highlight
 * pattern for clickable spans, whether to show elapsed or clock time, and the instant elapsed time
 * is measured to.
 */
package app.comments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.headers.StickyHeaderAdapter;

import java.util.List;
import java.util.regex.Pattern;
import org.threeten.bp.Instant;
import eu.davidea.flexibleadapter.items.IFlexible;

/** Adapter for displaying a list of comments. */
public final class CommentsModel extends StickyHeaderAdapter<IFlexible>
{
    public enum CommentChange { CHANGE_PUBLISH_TIME }
    public static final int NO_FLAGS = 0;

    public final int minCount, maxCount;
    /**
     * Set only when the constructor's listener implements OnLinkClickListener; otherwise null, and
     * link clicks are ignored.
     */
    public final OnLinkClickListener linkListener;
    /**
     * Its group 1 supplies the text passed to the link listener.
     */
    @Nullable public Pattern highlightPattern = null;
    /**
     * Starts at construction time; CommentItem measures elapsed time up to this instant.
     */
    @NonNull public Instant timeZone;
    public boolean showPublishTime;

    public CommentsModel(@NonNull final List<IFlexible> item,
                         @Nullable final Object listener,
                         final int minCount,
                         final int maxCount)
    {
        super(null, listener, false);
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.linkListener = listener instanceof OnLinkClickListener lis ? lis : null;
        this.timeZone = Instant.now();
    }

    public interface OnLinkClickListener { void onLinkClick(@NonNull String link); }
}
