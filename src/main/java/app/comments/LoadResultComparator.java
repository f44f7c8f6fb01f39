/*
 * Maps a comment to its posting instant, the key comments are ordered by; the single shared
 * instance holds no state.
 */
package app.comments;

import org.threeten.bp.Instant;

import app.feed2.CommentsParser;
import com.annimon.stream.function.Function;

/**
 * The sort key of a comment: its posting time.
 */
public final class LoadResultComparator implements Function<CommentsParser.Comment, Instant> {
    public static final LoadResultComparator INSTANCE = new LoadResultComparator();

    @Override
    public Instant apply(CommentsParser.Comment comment) {
        return comment.postedAt;
    }
}
