/*
 * Maps a field name to the HttpUrl parsed from that field of the captured JSON object. HttpUrl.get
 * throws when the text is not a valid URL.
 */
package app.json;

import org.json.JSONObject;
import okhttp3.HttpUrl;
import com.annimon.stream.function.Function;

public final class JsonUrlParseFunction implements Function {
    public final JSONObject json;

    public JsonUrlParseFunction(JSONObject json) {
        this.json = json;
    }

    @Override
    public Object apply(Object arg) {
        return HttpUrl.get(json.optString((String) arg));
    }
}
