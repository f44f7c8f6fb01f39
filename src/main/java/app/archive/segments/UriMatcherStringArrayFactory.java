package app.archive.segments;

public final class UriMatcherStringArrayFactory implements w1.o_2 {
   public static final UriMatcherStringArrayFactory INSTANCE = new UriMatcherStringArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
