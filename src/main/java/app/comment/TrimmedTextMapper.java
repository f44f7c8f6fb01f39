/*
 * Maps a CommentsParser.Comment to its author string with leading and trailing whitespace removed.
 */
package app.comment;

import app.feed2.CommentsParser;

import com.annimon.stream.function.Function;

public final class TrimmedTextMapper implements Function<Object, String> {
    public static final TrimmedTextMapper INSTANCE = new TrimmedTextMapper();
    
    @Override
    public String apply(Object o) {
        return ((CommentsParser.Comment) o).author.trim();
    }
}
