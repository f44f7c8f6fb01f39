/*
 * Measures one cache root in bytes for SettingsFragment.SizeSummingTask. An OkHttpClient counts
 * the size of its HTTP cache, or zero when it has none, and a File is measured by
 * FileSizeUtils.computeSize.
 */
package app.settings;

import java.io.File;
import java.io.IOException;

import app.util2.FileSizeUtils;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import com.annimon.stream.function.ToLongFunction;

public final class CacheSizeCalculator implements ToLongFunction {
    public final SettingsFragment.SizeSummingTask calculator;

    public CacheSizeCalculator(SettingsFragment.SizeSummingTask calculator) {
        this.calculator = calculator;
    }

    @Override
    public final long applyAsLong(Object rootNode) {
        long size = 0L;
        if (rootNode instanceof OkHttpClient) {
            try {
                Cache cache = ((OkHttpClient) rootNode).cache();
                if (cache != null) {
                    size = cache.size();
                }
            } catch (IOException ignored) {
                // An unreadable cache counts as empty
            }
        } else if (rootNode instanceof File) {
            size = FileSizeUtils.computeSize((File) rootNode);
        } else {
            // Roots of any other type are rejected instead of being counted as zero.
            throw new IllegalArgumentException();
        }
        // The check runs after measuring, so a canceled summing task stops at the next root and
        // the size just measured is dropped when this throws.
        calculator.throwIfCanceled();
        return size;
    }
}
