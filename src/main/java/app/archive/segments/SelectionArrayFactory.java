package app.archive.segments;

public final class SelectionArrayFactory implements w1.o_2 {
   public static final SelectionArrayFactory INSTANCE = new SelectionArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
