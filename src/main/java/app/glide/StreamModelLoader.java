package app.glide;

import e2.o_2;

import java.io.InputStream;

import l2.g_2;
import l2.n_2;
import l2.r_2;

import qe.a0_2;
import qe.i_2;

/**
 * Loads an {@link java.io.InputStream} for an {@link l2.g_2} model through a shared call factory.
 */
public class StreamModelLoader implements n_2<g_2, InputStream> {

    public final i_2.a dataFetcherFactory;

    public StreamModelLoader(i_2.a factory) {
        this.dataFetcherFactory = factory;
    }


    @Override
    public n_2.a<InputStream> a(
            g_2 model,
            int width,
            int height,
            o_2 options)
    {
        return new n_2.a<>(model, new UrlDataFetcher(dataFetcherFactory, model));
    }


    /**
     * Accepts every model, so this loader is tried for all g_2 values it is registered for.
     */
    @Override
    public boolean b(g_2 model) {
        return true;
    }


    public static class Factory implements l2.o_2<g_2, InputStream> {

        public static volatile i_2.a sharedFactory;


        public final i_2.a factory;


        public Factory(i_2.a factory) {
            this.factory = factory;
        }


        public Factory() {
            // Lazily creates the call factory shared by all default instances.
            if (StreamModelLoader.Factory.sharedFactory == null) {
                // Double-checked locking. The volatile field lets threads skip the lock once it is
                // set, and the second check stops two racing threads from each building a call
                // factory.
                synchronized (StreamModelLoader.Factory.class) {
                    if (StreamModelLoader.Factory.sharedFactory == null) {
                        StreamModelLoader.Factory.sharedFactory = new a0_2(new a0_2.b_2());
                    }
                }
            }

            // Every Factory built with the no-argument constructor ends up with this same
            // instance.
            i_2.a factory1 = StreamModelLoader.Factory.sharedFactory;

            factory = factory1;
        }


        @Override
        public n_2<g_2, InputStream> b(r_2 multiFactory) {
            return new StreamModelLoader(factory);
        }


        /**
         * Nothing is released here, since the shared call factory is static and is never cleared.
         */
        @Override
        public void c() {
        }
    }

}
