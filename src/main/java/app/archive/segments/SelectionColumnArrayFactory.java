package app.archive.segments;

public final class SelectionColumnArrayFactory implements w1.o_2 {
   public static final SelectionColumnArrayFactory INSTANCE = new SelectionColumnArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
