package app.archive.segments;

import java.io.File;

public final class FileNameMapper implements w1.u_2 {
   public final File directory;

   public FileNameMapper(File directory) {
      this.directory = directory;
   }

   @Override
   public final Object a(long id) {
      return new File(this.directory, Long.toString(id));
   }
}
