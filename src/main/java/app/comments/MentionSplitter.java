/*
 * Trims a mention name; a name of only white space becomes empty.
 */
package app.comments;

import com.annimon.stream.function.Function;

/**
 * Drops the white space around a name.
 */
public final class MentionSplitter implements Function<String, String> {
    public static final MentionSplitter INSTANCE = new MentionSplitter();

    @Override
    public String apply(String name) {
        return name.trim();
    }
}
