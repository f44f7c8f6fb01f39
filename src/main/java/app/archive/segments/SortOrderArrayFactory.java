package app.archive.segments;

public final class SortOrderArrayFactory implements w1.o_2 {
   public static final SortOrderArrayFactory INSTANCE = new SortOrderArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
