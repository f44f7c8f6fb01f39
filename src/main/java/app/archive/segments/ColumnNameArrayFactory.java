package app.archive.segments;

public final class ColumnNameArrayFactory implements w1.o_2 {
   public static final ColumnNameArrayFactory INSTANCE = new ColumnNameArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
