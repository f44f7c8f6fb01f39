package app.file.loader;

import e2.o_2;
import e2.q_2;

import h2.v_2;

import java.io.File;

/**
 * Turns any File model into a FileResource; width, height and options are ignored.
 */
public class FileResourceLoader implements q_2 {


    @Override
    public v_2 a(Object model, int width, int height, o_2 options) {
        var file =  (File) model;
        return new FileResource(file);
    }

    /**
     * Accepts every model, though a non-File still fails the cast with ClassCastException.
     */
    @Override
    public boolean b(Object model, o_2 options) {
        var file = (File) model;
        return true;
    }
}
