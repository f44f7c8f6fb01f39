package app.archive.segments;

public final class LongArrayFactory implements w1.o_2 {
   public static final LongArrayFactory INSTANCE = new LongArrayFactory();

   @Override
   public final Object a(int flags) {
      return new Long[flags];
   }
}
