/*
 * Glide ResourceDecoder that turns a File model directly into a FileResource, without reading the
 * file's contents.
 */
package app.file.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileResourceLoader implements ResourceDecoder {


    @Override
    public Resource decode(Object model, int width, int height, Options options) {
        var file =  (File) model;
        return new FileResource(file);
    }

    @Override
    public boolean handles(Object model, Options options) {
        // Any File model is accepted, and a model of another type throws ClassCastException at the
        // cast.
        var file = (File) model;
        return true;
    }
}
