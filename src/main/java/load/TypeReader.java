/*
 * Callback contract that lets a caller read one source's image type with any Glide header parser.
 */
package load;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.IOException;

/**
 * Reads the image type of one image source with the given parser.
 */
public interface TypeReader {
    ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
}
