/*
 * Static helper that walks the UTF-8 bytes of value once, copying unreserved bytes and writing two
 * hex digits for every other byte.
 */
package app.util2;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as OAuth 1.0 wants it (RFC 5849, section 3.6): every byte of the UTF-8 form
 * except the unreserved characters A-Z, a-z, 0-9, '-', '.', '_' and '~' becomes %XX with
 * upper-case hex digits, so a space gives "%20" and never "+".
 */
public final class PercentCodec {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encode(String value) {
        // A null value throws NullPointerException here; an empty one gives an empty result.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0 to 255, so multibyte characters index
            // HEX_DIGITS correctly: é is C3 A9 and becomes "%C3%A9".
            final int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                builder.append((char) c);
            } else {
                builder.append('%').append(HEX_DIGITS[c >> 4]).append(HEX_DIGITS[c & 0xF]);
            }
        }
        return builder.toString();
    }

    private PercentCodec() {
    }
}
