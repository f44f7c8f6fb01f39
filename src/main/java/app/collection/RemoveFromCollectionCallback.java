/*
 * Handles the reply to a remove-from-collection request. A JSONObject.NULL body counts as success:
 * the release id leaves the adapter's collected map, its row is redrawn, and a snackbar offers
 * undo. The undo uses a TaskClickListener with action code 3 and a bundle of the release and
 * folder ids. Any other body is ignored, unless it is an ApiError from the Discogs source, which
 * is shown with its code and description.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import discogs.DiscogsRequests;
import app.json.TaskClickListener;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import util.ArrayUtils;

import com.annimon.stream.function.Consumer;

public final class RemoveFromCollectionCallback implements Consumer<Object> {
  public final DiscogsSearchFragment fragment;
  public final DiscogsRequests.ApiResult request;
  public final View anchorView;
  public final Context context;

  public RemoveFromCollectionCallback(DiscogsSearchFragment fragment, DiscogsRequests.ApiResult request, View anchorView, Context context) {
    this.fragment = fragment;
    this.request = request;
    this.anchorView = anchorView;
    this.context = context;
  }

  @Override
  public void accept(Object body) {
    Bundle extras;
    long id;
    long collectionFolderId;
    DiscogsResultsAdapter adapter;
    String username;
    // Only the JSONObject.NULL sentinel counts as success, compared by reference, so a JSONObject
    // or ApiError body falls to the else branch.
    if(body == JSONObject.NULL) {
      extras = (Bundle)request.extras;
      id = extras.getLong("ID");
      collectionFolderId = extras.getLong("FOLDER_ID");

      adapter = fragment.adapter;
      if(adapter != null) {
        // remove returns the previous mapping, so the row is refreshed only when the release was
        // actually marked as collected.
        boolean result = adapter.collectedReleases.remove(id) != null;
        if(result) adapter.refreshRelease(id);
      }

      final View anchorView = this.anchorView;

      username = fragment.identityUsername;
      if(anchorView != null && username != null) {
        // The undo bundle carries ID and FOLDER_ID so the listener can address the same release
        // and folder that were just removed from.
        Bundle bundle = ArrayUtils.bundleOf(2, "ID", id);
        bundle.putLong("FOLDER_ID", collectionFolderId);
        CancellationSignal cancel = fragment.cancelSignal;
        Handler handler = fragment.handler;
        Context context = this.context;
        Snackbar s = ArrayUtils.makeSnackbar(anchorView, R.string.snackbar_discogs_removed_from_collection, anchorView, Snackbar.LENGTH_LONG);
        s.setAction(R.string.action_undo, new TaskClickListener(cancel, context, username, collectionFolderId, id, handler, 3, bundle));
        s.show();
      }
    } else {
      if(body instanceof DiscogsRequests.ApiError) {
        final DiscogsRequests.ApiError error = (DiscogsRequests.ApiError)body;
        if(error.source == DiscogsRequests.ApiError.ErrorSource.DISCOGS) {
          // A blank description is replaced by the localized unknown-error text; for example, code
          // 404 with no description shows 404 beside that text.
          fragment.showError(context.getString(R.string.message_error_code_with_message, Integer.toString(error.code), TextUtils.isEmpty(error.description) ? context.getText(R.string.error_unknown) : error.description));
        }
      }
    }
  }
}
