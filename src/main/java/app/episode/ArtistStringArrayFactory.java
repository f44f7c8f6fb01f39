package app.episode;

import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;

import jf.b_2;

/**
 * Creates a String array of the requested length.
 */
public final class ArtistStringArrayFactory implements w1.o_2 {
    public static final ArtistStringArrayFactory INSTANCE = new ArtistStringArrayFactory();

    private ArtistStringArrayFactory() {

    }

    @Override
    public final Object a(final int count) {
        final b_2 duration = MediaButtonReceiver.defaultDelay;
        // A negative count throws NegativeArraySizeException.
        return new String[count];
    }
}
