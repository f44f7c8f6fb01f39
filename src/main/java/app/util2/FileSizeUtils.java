/*
 * Computes the disk size of a file or, recursively, of a directory tree, skipping symbolic links.
 * It also holds two patterns for filtering names. A plain file returns its length, and a directory
 * returns the summed sizes of its entries.
 */
package app.util2;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import com.annimon.stream.Stream;

import com.annimon.stream.function.ToLongFunction;

import com.annimon.stream.operator.ObjMapToLong;

public final class FileSizeUtils {
    /**
     * Matches any single character that is not an ASCII letter, digit, underscore or hyphen; the
     * second pattern also allows whitespace.
     */
    public static final Pattern FILE_NAME_PATTERN           = Pattern.compile("[^A-Za-z0-9_\\-]");
    public static final Pattern FILE_NAME_WITH_SPACE_PATTERN = Pattern.compile("[^A-Za-z0-9_\\-\\s]");

    /**
     * Example: a directory holding files of 10 and 20 bytes and a subdirectory with one 5-byte
     * file gives 35, and a path that does not exist gives 0.
     */
    public static long computeSize(File file) {
        if (file.isFile()) return file.length();
        long size = 0L;
        {
            final boolean isValid;
            try {
                final File canonical;
                // Only the parent is canonicalized first, so the last name component stays as
                // written and the comparison below can tell whether that component is a link.
                if (file.getParent() == null) canonical = file;
                else {
                    final File parent = file.getParentFile();
                    final File parentCanonical = parent.getCanonicalFile();
                    canonical = new File(parentCanonical, file.getName());
                }
                // Symbolic links resolve to a different canonical path and are not counted
                isValid = canonical.getCanonicalFile().equals(canonical.getAbsoluteFile());
            } catch (IOException e) {
                // When canonical paths cannot be resolved, the entry counts as 0.
                return size;
            }
            if (!isValid) return 0L;
        }
        // listFiles returns null for an unreadable directory; ofNullable turns that into an empty
        // stream, so such a directory adds 0.
        final Stream files = Stream.ofNullable(file.listFiles());
        final ToLongFunction sizeFunction = (ToLongFunction<File>) FileSizeUtils::computeSize;
        for (final ObjMapToLong it = new ObjMapToLong<>(files.iterator(), sizeFunction); it.hasNext();) {
            size += it.nextLong();
        }
        return size;
    }
}
