package app.archive.segments;

import util.function.i_2;

public final class StreamPassThrough implements i_2<v1.u_2<String>, v1.u_2<String>> {

    public static final StreamPassThrough INSTANCE = new StreamPassThrough();

    @Override
    public v1.u_2<String> apply(v1.u_2<String> stringStream) {
        // Identity mapping: the same stream instance comes back unchanged.
        return stringStream;
    }
}
