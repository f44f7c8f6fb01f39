/*
 * Callback contract that lets a caller read one source's orientation with whatever Glide header
 * parser it is handed.
 */
package load;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.IOException;

/**
 * Reads the orientation of one image source with the given parser; -1 when it is unknown.
 */
public interface OrientationReader {
    int getOrientation(ImageHeaderParser parser) throws IOException;
}
