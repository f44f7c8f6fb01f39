package app.file.loader;

import h2.v_2;

import java.io.File;
import java.util.Objects;

public class FileResource implements v_2 {

    public final Object file;

    public FileResource(File file) {
        // A null file fails here, so get() never returns null.
        this.file = Objects.requireNonNull(file, "Argument must not be null");
    }

    @Override
    public Class c() {
        // Reports the runtime class, which may be a File subclass.
        return file.getClass();
    }

    @Override
    public final Object get() {
        return file;
    }

    @Override
    public final int b() {
        return 1;
    }

    @Override
    public void e() {
        // Do nothing.
    }

}
