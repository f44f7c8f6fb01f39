/*
 * Strips every leading '@' from a name before a mention is formatted.
 */
package app.comments;

import com.annimon.stream.function.Function;

/**
 * Drops the '@' a name may already start with, since the pattern adds one.
 */
public final class MentionCleaner implements Function<String, String> {
    public static final MentionCleaner INSTANCE = new MentionCleaner();

    @Override
    public String apply(String name) {
        int start = 0;
        // Example: "@@abc" skips two characters and yields "abc"; a name of only '@' signs yields
        // an empty string.
        while (start < name.length() && name.charAt(start) == '@') {
            start++;
        }
        return name.substring(start);
    }
}
