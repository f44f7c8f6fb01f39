package app.json;

import android.text.TextUtils;

import org.json.JSONObject;
import okhttp3.HttpUrl;
import com.annimon.stream.function.Predicate;

public final class JsonUrlPredicate implements Predicate {
    public final JSONObject json;

    public JsonUrlPredicate(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean test(Object arg) {
        String text = json.optString((String) arg);
        // True only when the named field is non-empty and HttpUrl.parse returns non-null.
        return !TextUtils.isEmpty(text) && (HttpUrl.parse(text) != null);
    }
}
