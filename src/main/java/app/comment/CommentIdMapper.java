/*
 * Maps each list item, cast to CommentItem, to the comment object stored in its comment field.
 */
package app.comment;

import app.comments.CommentItem;

import com.annimon.stream.function.Function;

public final class CommentIdMapper implements Function<Object, Object> {
    public static final CommentIdMapper INSTANCE = new CommentIdMapper();
    
    @Override
    public Object apply(Object item) {
        return ((CommentItem) item).comment;
    }
}
