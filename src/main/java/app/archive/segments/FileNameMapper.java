/*
 * Maps an id to a file named by its decimal digits inside the held directory. For example, 42
 * becomes directory/42.
 */
package app.archive.segments;

import java.io.File;
import com.annimon.stream.function.LongFunction;

public final class FileNameMapper implements LongFunction {
   public final File directory;

   public FileNameMapper(File directory) {
      this.directory = directory;
   }

   @Override
   public final Object apply(long id) {
      return new File(this.directory, Long.toString(id));
   }
}
