package app.archive;

import androidx.annotation.NonNull;

 public final
class IdentityMapper implements w1.i_2<v1.u_2, v1.u_2> {

    /**
     * It holds no state, so one shared instance serves all callers.
     */
    public static final IdentityMapper INSTANCE = new IdentityMapper();

    @NonNull
    @Override
    public v1.u_2 apply(v1.u_2 stream) {
        return stream;
    }
}
