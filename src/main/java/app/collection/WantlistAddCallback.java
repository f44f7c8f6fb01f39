/*
 * Handles the reply to an add-to-wantlist request. A JSONObject body must carry id, notes and
 * rating. The want is then marked in the adapter, and, when a username and an anchor view exist, a
 * snackbar offers undo. The undo uses a HandlerClickListener with action code 2 and a bundle of
 * the release ID and any notes. An ApiError from the Discogs source is shown with its code and
 * description; other bodies are ignored.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import discogs.DiscogsRequests;
import app.json.HandlerClickListener;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import util.ArrayUtils;

import com.annimon.stream.function.Consumer;

public final class WantlistAddCallback implements Consumer<Object> {
  public final DiscogsSearchFragment fragment;
  public final DiscogsRequests.ApiResult request;
  public final View anchorView;
  public final Context context;

  public WantlistAddCallback(DiscogsSearchFragment fragment, DiscogsRequests.ApiResult request, View anchorView, Context context) {
    this.fragment = fragment;
    this.request = request;
    this.anchorView = anchorView;
    this.context = context;
  }

  @Override
  public void accept(Object body) {
    long want_id;
    String wantNotes;
    DiscogsResultsAdapter adapter;
    long id;
    String username;
    if(body instanceof JSONObject) {
      try {
        JSONObject obj = (JSONObject)body;
        // A missing or mistyped id, notes or rating throws JSONException, and the callback returns
        // before any state changes.
        want_id = obj.getLong("id");
        wantNotes = obj.getString("notes");
        // The rating is only required to be present.
        obj.getInt("rating");
      } catch(JSONException e) {
        return;
      }

      adapter = fragment.adapter;
      // setWanted gets the want id from the response body, while the undo bundle takes ID from the
      // request extras.
      if(adapter != null) adapter.setWanted(want_id, true);

      id = ((Bundle)request.extras).getLong("ID");
      final View anchorView = this.anchorView;

      username = fragment.identityUsername;
      if(username != null && anchorView != null) {
        Bundle extras = ArrayUtils.bundleOf(2, "ID", id);

        // Empty notes are left out, so the undo listener sees no NOTES key rather than an empty
        // string.
        if(!TextUtils.isEmpty(wantNotes)) extras.putString("NOTES", wantNotes);
        CancellationSignal cancel = fragment.cancelSignal;
        Handler handler = fragment.handler;
        Context context = this.context;
        Snackbar s = ArrayUtils.makeSnackbar(anchorView, R.string.snackbar_discogs_added_to_wantlist, anchorView, Snackbar.LENGTH_LONG);
        s.setAction(R.string.action_undo, new HandlerClickListener(cancel, context, username, want_id, handler, 2, extras));
        s.show();
      }
    } else {
      if(body instanceof DiscogsRequests.ApiError) {
        final DiscogsRequests.ApiError error = (DiscogsRequests.ApiError)body;
        if(error.source == DiscogsRequests.ApiError.ErrorSource.DISCOGS) {
          // A blank description is replaced by the localized unknown-error text next to the
          // numeric code.
          fragment.showError(context.getString(R.string.message_error_code_with_message, Integer.toString(error.code), TextUtils.isEmpty(error.description) ? context.getText(R.string.error_unknown) : error.description));
        }
      }
    }
  }
}
