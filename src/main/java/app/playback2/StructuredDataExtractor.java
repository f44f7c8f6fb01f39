/*
 * Turns a TrackItem into a JSON object: the item fills an AssistContent, its structured data is
 * parsed, "@context" is dropped and the track's end position is added as "duration". Null comes
 * back when the item leaves no structured data or the text does not parse as JSON.
 */
package app.playback2;

import android.app.assist.AssistContent;

import org.threeten.bp.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Function;

public final class StructuredDataExtractor implements Function {

    public static final StructuredDataExtractor INSTANCE = new StructuredDataExtractor();

    @Override
    public final Object apply(Object o) {
        TrackItem trackItem = (TrackItem) o;

        int id = QueueFragment.DEFAULT_FLAGS;
        AssistContent content = new AssistContent();
        trackItem.onProvideAssistContent(content);
        String json = content.getStructuredData();

        if (json == null) {
            return null;
        }

        Duration duration = trackItem.getEndPosition();
        JSONObject data = null;

        try {
            JSONObject parsed = new JSONObject(json);

            parsed.remove("@context");

            // A null or zero end position is left out; otherwise the Duration object itself is
            // stored, which serialises in ISO-8601 form such as PT3M5S.
            if (duration != null && !duration.isZero()) {
                parsed.put("duration", duration);
            }
            data = parsed;
        } catch (JSONException e) {
            /* Ignore */
        }

        return data;
    }
}
