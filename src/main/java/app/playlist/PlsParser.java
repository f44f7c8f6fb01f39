/*
 * Parses PLS text decoded as UTF-8, keeping only FileN lines. Each entry is stored under its
 * number in a TreeMap, and the entries are returned in ascending number order. Other lines, such
 * as titles or lengths, are skipped, and the stream is read to its end.
 */
package app.playlist;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the entries of a PLS playlist, in the order of their numbers.
 */
public final class PlsParser {

    /**
     * "FileN=value", where N is the entry number.
     */
    public static final Pattern FILE_LINE = Pattern.compile("^File(\\d+)\\s*=\\s*(.*)$", Pattern.CASE_INSENSITIVE);

    public static final class Entry {
        public final Uri uri;

        public Entry(Uri uri) {
            this.uri = uri;
        }
    }

    public static List<Entry> parse(InputStream inputStream) throws IOException {
        // The TreeMap sorts by number, and a repeated number keeps its last line. For example,
        // File2=b, File1=a, File2=c yields [a, c].
        final TreeMap<Integer, Entry> entries = new TreeMap<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Trimming first lets indented lines match, and the pattern ignores case, so file1=
            // also counts.
            final Matcher matcher = FILE_LINE.matcher(line.trim());
            if (!matcher.matches()) {
                continue;
            }
            final String value = matcher.group(2).trim();
            // A malformed number or an empty file leaves the entry out.
            if (!TextUtils.isEmpty(value)) {
                try {
                    entries.put(Integer.parseInt(matcher.group(1)), new Entry(Uri.parse(value)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        final List<Entry> result = new ArrayList<>(entries.size());
        for (Map.Entry<Integer, Entry> entry : entries.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }
}
