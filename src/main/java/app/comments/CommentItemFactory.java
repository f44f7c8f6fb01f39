/*
 * A stateless mapping, used through its single instance, from a parsed comment to a list item
 * whose header is null.
 */
package app.comments;

import app.feed2.CommentsParser;
import com.annimon.stream.function.Function;

/**
 * Wraps a comment in a list item without a header; headers are set afterwards.
 */
public final class CommentItemFactory implements Function<CommentsParser.Comment, CommentItem> {
    public static final CommentItemFactory INSTANCE = new CommentItemFactory();

    @Override
    public CommentItem apply(CommentsParser.Comment comment) {
        return new CommentItem(null, comment);
    }
}
