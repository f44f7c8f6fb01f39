package cast.device;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import com.google.android.gms.common.api.Api;

public final class CastRegistry {

    public static final Api.ClientKey<CastDevice> controllerRegistry = new Api.ClientKey<>();
    public static final Api.ClientKey<SessionRegistryEntry> sessionRegistry = new Api.ClientKey<>();

    // Looks up the UTF-8 charset and prepares the multizone namespace once, at class load.
    static {
        // The lookup result is discarded. A missing UTF-8 charset is ignored, and class loading
        // continues.
        try {
            Charset.forName("UTF-8");
        } catch (IllegalCharsetNameException | UnsupportedCharsetException ignored) {
        }
        CastUtils.prepareNamespace("com.google.cast.multizone");
    }
}
