package app.settings;

import java.io.File;
import java.io.IOException;

import app.util2.FileSizeUtils;

public final class CacheSizeCalculator implements w1.e0_2 {
    public final SettingsFragment.SizeSummingTask calculator;

    public CacheSizeCalculator(SettingsFragment.SizeSummingTask calculator) {
        this.calculator = calculator;
    }

    @Override
    public final long a(Object rootNode) {
        long size = 0L;
        if (rootNode instanceof qe.a0_2) {
            try {
                qe.g_2 cache = ((qe.a0_2) rootNode).k;
                if (cache != null) {
                    se.e_2 diskCache = cache.c;
                    // z() and the read of j happen under the cache's own lock, so no other holder
                    // of that lock runs between them.
                    synchronized (diskCache) {
                        diskCache.z();
                        size = diskCache.j;
                    }
                }
            } catch (IOException ignored) {
                // An unreadable cache counts as empty
            }
        } else if (rootNode instanceof File) {
            size = FileSizeUtils.computeSize((File) rootNode);
        } else {
            throw new IllegalArgumentException();
        }
        calculator.finish();
        return size;
    }
}
