package app.archive.segments;

public final class ArgumentArrayFactory2 implements w1.o_2 {
   public static final ArgumentArrayFactory2 INSTANCE = new ArgumentArrayFactory2();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
