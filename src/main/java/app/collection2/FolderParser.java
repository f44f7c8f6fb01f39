/*
 * Converts a JSONObject into a Folder. Instead of throwing, it returns null when the Folder
 * constructor rejects the JSON, so callers can filter out entries that fail to parse.
 */
package app.collection2;

import discogs.DiscogsRequests.ModelParsers.Folder;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Function;

/**
 * A function that parses a JSON representation into a {@link Folder}.
 */
public final class FolderParser implements Function {
    public static final FolderParser INSTANCE = new FolderParser();

    @Override
    public final Object apply(final Object o) {
        final JSONObject json = (JSONObject) o;
        try { return new Folder(json); }
        catch (final JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
