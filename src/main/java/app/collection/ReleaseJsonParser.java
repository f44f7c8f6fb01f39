/*
 * Converts a JSON object into a UserInfo. A JSONException or IllegalArgumentException from the
 * constructor gives null instead of propagating. The single shared instance is the mapping step
 * ResultMessageHandler uses for action 0.
 */
package app.collection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import discogs.DiscogsRequests;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

public final class ReleaseJsonParser implements Function<JSONObject, DiscogsRequests.ModelParsers.UserInfo> {
  public final static ReleaseJsonParser instance = new ReleaseJsonParser();

  @Override
  @Nullable
  public DiscogsRequests.ModelParsers.UserInfo apply(@NonNull JSONObject json) {
    DiscogsRequests.ModelParsers.UserInfo user;
    try {
      user = new DiscogsRequests.ModelParsers.UserInfo(json);
    } catch(JSONException e) {
      user = null;
    } catch(IllegalArgumentException e) {
      user = null;
    }
    return user;
  }
}
