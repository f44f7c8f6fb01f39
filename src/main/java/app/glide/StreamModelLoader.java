/*
 * Gives Glide a loader that turns each GlideUrl into an InputStream load backed by an OkHttp
 * Call.Factory. Factory.build wraps its call factory in a new StreamModelLoader, and each
 * buildLoadData call hands that same factory and the model to a UrlDataFetcher. The no-argument
 * Factory lazily creates one OkHttpClient in a static field, so every default factory, and every
 * loader they build, shares one client.
 */
package app.glide;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import com.bumptech.glide.load.model.ModelLoaderFactory;

/**
 * Loads an {@link java.io.InputStream} for an {@link com.bumptech.glide.load.model.GlideUrl} model through a shared call factory.
 */
public class StreamModelLoader implements ModelLoader<GlideUrl, InputStream> {

    public final Call.Factory dataFetcherFactory;

    public StreamModelLoader(Call.Factory factory) {
        this.dataFetcherFactory = factory;
    }


    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(
            GlideUrl model,
            int width,
            int height,
            Options options)
    {
        // The GlideUrl itself is the LoadData key; width, height and options are not read, so the
        // requested size never changes the key.
        return new ModelLoader.LoadData<>(model, new UrlDataFetcher(dataFetcherFactory, model));
    }


    /**
     * Accepts every model, so this loader is tried for all GlideUrl values it is registered for.
     */
    @Override
    public boolean handles(GlideUrl model) {
        return true;
    }


    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        public static volatile Call.Factory sharedFactory;


        public final Call.Factory factory;


        public Factory(Call.Factory factory) {
            this.factory = factory;
        }


        public Factory() {
            // Lazily creates the call factory shared by all default instances.
            if (StreamModelLoader.Factory.sharedFactory == null) {
                synchronized (StreamModelLoader.Factory.class) {
                    // The second null check inside the lock, together with the volatile field,
                    // stops two threads racing here from each creating a client.
                    if (StreamModelLoader.Factory.sharedFactory == null) {
                        StreamModelLoader.Factory.sharedFactory = new OkHttpClient();
                    }
                }
            }

            Call.Factory factory1 = StreamModelLoader.Factory.sharedFactory;

            factory = factory1;
        }


        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new StreamModelLoader(factory);
        }


        @Override
        public void teardown() {
        }
    }

}
