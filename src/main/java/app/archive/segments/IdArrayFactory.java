package app.archive.segments;

public final class IdArrayFactory implements w1.o_2 {
   public static final IdArrayFactory INSTANCE = new IdArrayFactory();

   @Override
   public final Object a(int flags) {
      return new Long[flags];
   }
}
