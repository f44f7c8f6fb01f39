package app.stream;

import util.function.a0_2;

public final class MimeTypePredicate implements a0_2<String> {

    public final String expectedMimeType;

    public MimeTypePredicate(final String expectedMimeType) {
        this.expectedMimeType = expectedMimeType;
    }

    @Override
    public boolean test(final String s) {
        // Case-insensitive, e.g. "AUDIO/AAC" matches "audio/aac"; a null argument throws.
        return s.equalsIgnoreCase(expectedMimeType);
    }
}
