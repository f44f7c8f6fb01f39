/*
 * Wraps a non-null File as a Glide Resource, so a decoder can hand the file itself to Glide
 * instead of decoded data.
 */
package app.file.loader;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.util.Objects;

public class FileResource implements Resource {

    public final Object file;

    public FileResource(File file) {
        this.file = Objects.requireNonNull(file, "Argument must not be null");
    }

    @Override
    public Class getResourceClass() {
        // Reports the runtime class of the wrapped file.
        return file.getClass();
    }

    @Override
    public final Object get() {
        return file;
    }

    @Override
    public final int getSize() {
        // The size is the constant 1, whatever the file's length on disk.
        return 1;
    }

    /**
     * Nothing is released, and the file on disk is left in place.
     */
    @Override
    public void recycle() {
        // Do nothing.
    }

}
