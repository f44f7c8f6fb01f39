package app.archive.segments;

public final class StringArrayFactory2 implements w1.o_2 {
   public static final StringArrayFactory2 INSTANCE = new StringArrayFactory2();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
