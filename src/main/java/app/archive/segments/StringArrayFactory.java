package app.archive.segments;

public final class StringArrayFactory implements w1.o_2 {
   public static final StringArrayFactory INSTANCE = new StringArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
