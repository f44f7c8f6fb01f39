/*
 * Handles the reply that lists the user's collection fields. It finds the first field that parses
 * and passes TextAreaFilter, and stores that field's id on the fragment. Then, if an identity
 * username is known, it sends an edit of that field for the release described in the request
 * extras, writing the NOTES text carried there. A body with no readable fields array ends the call
 * quietly. Entries that fail to parse become null and are skipped.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;

import discogs.DiscogsRequests;
import app.util.AppHelpers;

import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.IntMapToObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.IntStream;
import com.annimon.stream.OptionalLong;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Predicate;

/** Add the notes field to a release added to the user's collection. */
public final class FolderIdCallback implements Consumer<Object> {
  public final DiscogsSearchFragment fragment;
  public final DiscogsRequests.ApiResult request;
  public final Context context;

  public FolderIdCallback(DiscogsSearchFragment fragment, DiscogsRequests.ApiResult request, Context context) {
    this.fragment = fragment;
    this.request = request;
    this.context = context;
  }

  @Override
  public void accept(Object obj) {
    long notesFieldId;
    long folderId;
    long releaseId;
    long instanceId;
    String username;

    if(obj instanceof JSONObject) {
      JSONArray fields;
      try {
        fields = ((JSONObject)obj).getJSONArray("fields");
      } catch(JSONException e) {
        return;
      }
      // Indices 0 to length-1 are mapped lazily: ReleaseArrayItemFactory turns each index into an
      // Entity or null, nulls are dropped, and only the first TextAreaFilter match is pulled. For
      // example, with three fields where the second matches, the third is never parsed.
      IntStream indices = IntStream.range(0, fields.length());
      IntMapToObj entities = new IntMapToObj<>(indices.iterator(), new ReleaseArrayItemFactory(fields));
      ObjFilter nonNullEntities = new ObjFilter<>(entities, Predicate.Util.notNull());
      ObjFilter matchingEntities = new ObjFilter<>(nonNullEntities, TextAreaFilter.INSTANCE);
      OptionalLong result;
      if(matchingEntities.hasNext()) {
        result = OptionalLong.of(((DiscogsRequests.ModelParsers.Entity)matchingEntities.next()).id);
      } else {
        result = OptionalLong.empty();
      }
      if(result.isPresent()) {
        notesFieldId = result.getAsLong();
        // The id is kept on the fragment even when no username is known, so it stays available for
        // later edits.
        fragment.discogsNotesFieldId = notesFieldId;
        username = fragment.identityUsername;
        if(username != null) {
          // The extras must be a Bundle holding FOLDER_ID, ID, INSTANCE_ID and NOTES for the
          // release this reply concerns; any other type throws ClassCastException here.
          Bundle carried = (Bundle)request.extras;
          folderId = AppHelpers.getBundleLong(carried, "FOLDER_ID");
          releaseId = AppHelpers.getBundleLong(carried, "ID");
          instanceId = AppHelpers.getBundleLong(carried, "INSTANCE_ID");
          DiscogsRequests.editCollectionField(context, fragment.cancelSignal, username, folderId, releaseId, instanceId, notesFieldId, carried.getString("NOTES"), null, 0, null);
        }
      }
    }
  }
}
