/*
 * Maps a comment list item to its author's name for mentions, and never returns null, so the later
 * string steps can always run.
 */
package app.comments;

import com.annimon.stream.function.Function;

/**
 * The name a comment's author is mentioned by; an empty string without an author.
 */
public final class MentionExtractor implements Function<CommentItem, String> {
    public static final MentionExtractor INSTANCE = new MentionExtractor();

    @Override
    public String apply(CommentItem item) {
        String author = item.comment.author;
        return author == null ? "" : author;
    }
}
