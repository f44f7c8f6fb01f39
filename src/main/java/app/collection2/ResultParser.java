/*
 * Converts a JSONObject into a UserInfo. When the UserInfo constructor throws a JSON or argument
 * exception it returns null, which MessageHandler treats as no user.
 */
package app.collection2;

import discogs.DiscogsRequests.ModelParsers.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Function;

/**
 * A function that parses a JSON representation into a {@link UserInfo}.
 */
public final class ResultParser implements Function {
    public static final ResultParser INSTANCE = new ResultParser();

    @Override
    public final Object apply(final Object o) {
        final JSONObject json = (JSONObject) o;
        try { return new UserInfo(json); }
        catch (final JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
