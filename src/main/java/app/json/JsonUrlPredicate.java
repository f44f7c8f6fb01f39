package app.json;

import android.text.TextUtils;

import org.json.JSONObject;

public final class JsonUrlPredicate implements w1.a0_2 {
    public final JSONObject json;

    public JsonUrlPredicate(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean test(Object arg) {
        String text = json.optString((String) arg);
        // True only when the named field is non-empty and qe.w_2.n returns non-null.
        return !TextUtils.isEmpty(text) && (qe.w_2.n(text) != null);
    }
}
