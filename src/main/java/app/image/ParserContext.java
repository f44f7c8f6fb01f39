/*
 * Holds the header parsers, byte array pool, content resolver and arrayPool value given to the
 * constructor, all in final fields. FACTORY is one shared ParserFactory instance.
 */
package app.image;

import android.content.ContentResolver;

import com.bumptech.glide.load.ImageHeaderParser;

import java.util.List;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public class ParserContext {
	public static final ParserFactory FACTORY = new ParserFactory();

	public final Instant arrayPool;
	public final ArrayPool byteArrayPool;
	public final ContentResolver contentResolver;
	public final List<ImageHeaderParser> headerParsers;

	public ParserContext(List<ImageHeaderParser> headerParsers,
	                     Instant arrayPool,
	                     ArrayPool byteArrayPool,
	                     ContentResolver contentResolver) {
		this.arrayPool = arrayPool;
		this.byteArrayPool = byteArrayPool;
		this.contentResolver = contentResolver;
		this.headerParsers = headerParsers;
	}

}
