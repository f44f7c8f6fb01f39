package app.archive.segments;

public final class StringArrayFactory3 implements w1.o_2 {
   public static final StringArrayFactory3 INSTANCE = new StringArrayFactory3();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
