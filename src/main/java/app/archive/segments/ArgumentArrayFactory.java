package app.archive.segments;

public final class ArgumentArrayFactory implements w1.o_2 {
   public static final ArgumentArrayFactory INSTANCE = new ArgumentArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
