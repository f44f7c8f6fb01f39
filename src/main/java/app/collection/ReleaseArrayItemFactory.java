/*
 * Maps an index of a JSON array to an Entity built from the object at that position. It returns
 * null when the element is not an object or the Entity constructor throws JSONException, so
 * callers must filter out nulls.
 */
package app.collection;

import discogs.DiscogsRequests;

import org.json.JSONArray;
import org.json.JSONException;

import com.annimon.stream.function.IntFunction;

public final class ReleaseArrayItemFactory implements IntFunction<DiscogsRequests.ModelParsers.Entity> {
  public final JSONArray array;

  public ReleaseArrayItemFactory(JSONArray array) {
    this.array = array;
  }

  @Override
  public DiscogsRequests.ModelParsers.Entity apply(int index) {
    DiscogsRequests.ModelParsers.Entity e;
    try {
      e = new DiscogsRequests.ModelParsers.Entity(array.getJSONObject(index));
    } catch(JSONException ignored) {
      e = null;
    }
    return e;
  }
}
