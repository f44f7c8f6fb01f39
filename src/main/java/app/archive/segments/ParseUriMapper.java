/*
 * Turns the stored local uri strings into java.net.URI values for removeDownloadsAndFiles. A
 * malformed string becomes null and is filtered out later, instead of ending the whole cleanup.
 */
package app.archive.segments;

import java.net.URI;
import java.net.URISyntaxException;

import com.annimon.stream.function.Function;

/**
 * Parses a string into a java.net.URI; text that does not parse gives null.
 */
public final class ParseUriMapper implements Function {
   public static final ParseUriMapper INSTANCE = new ParseUriMapper();

   @Override
   public final Object apply(Object value) {
      try {
         return new URI((String)value);
      } catch (URISyntaxException e) {
         return null;
      }
   }
}
