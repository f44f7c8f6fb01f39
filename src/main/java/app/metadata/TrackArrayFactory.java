package app.metadata;

import bb.c_2;

/**
 * Creates an array of the requested length, with every slot null.
 */
public final class TrackArrayFactory implements w1.o_2 {

    public static final TrackArrayFactory INSTANCE =
            new TrackArrayFactory();

    @Override
    public Object a(final int len) {
        c_2[] patterns =
                new c_2[len];
        return (c_2[]) patterns;
    }

}
