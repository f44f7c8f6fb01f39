package app.archive.segments;

public final class ProjectionArrayFactory implements w1.o_2 {
   public static final ProjectionArrayFactory INSTANCE = new ProjectionArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
