package app.archive.segments;

public final class ValueTupleCaster implements w1.i_2 {
   public static final ValueTupleCaster INSTANCE = new ValueTupleCaster();

   @Override
   public final Object apply(Object value) {
      return (v1.u_2)value;
   }
}
