package app.archive.segments;

public final class UriMatcherProjectionArrayFactory implements w1.o_2 {
   public static final UriMatcherProjectionArrayFactory INSTANCE = new UriMatcherProjectionArrayFactory();

   @Override
   public final Object a(int flags) {
      return new String[flags];
   }
}
