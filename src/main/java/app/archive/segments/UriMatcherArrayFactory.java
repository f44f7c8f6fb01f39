package app.archive.segments;

public final class UriMatcherArrayFactory implements w1.o_2 {
   public static final UriMatcherArrayFactory INSTANCE = new UriMatcherArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
