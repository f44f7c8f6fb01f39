/*
 * Handles the reply to an add-to-collection request. On a JSON reply it records the release's
 * folder and instance in the results adapter. It then shows a snackbar whose undo action sends a
 * removal with code 4 through the fragment's handler. If notes were supplied it writes them to the
 * notes field. When that field's id is not known yet, it first fetches the user's collection
 * fields, passing the extras plus INSTANCE_ID on with code 5. A Discogs-side ApiError is shown
 * with its code, and other errors are ignored.
 */
package app.collection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import app.json.CancelableClickListener;
import discogs.DiscogsRequests;
import util.ArrayUtils;
import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.HttpUrl;
import com.annimon.stream.function.Consumer;

public final class CollectionAddCallback implements Consumer {
	public final DiscogsSearchFragment presenter;
	public final DiscogsRequests.ApiResult request;
	public final View anchorView;
	public final Context context;

	@Override
	public final void accept(Object object) {
		boolean added;
		DiscogsSearchFragment presenter = this.presenter;
		DiscogsRequests.ApiResult request = this.request;
		View anchor = this.anchorView;
		Context context = this.context;
		added = false;
		long instanceId;
		if (object instanceof JSONObject) {
			try {
				JSONObject json = (JSONObject) object;
				// A missing instance_id or resource_url throws JSONException, which drops the
				// whole reply with no change to the UI.
				instanceId = json.getLong("instance_id");
				HttpUrl.parse(json.getString("resource_url"));
			} catch (JSONException e) {
				return;
			}
			Bundle extras = (Bundle) request.extras;
			long folderId = extras.getLong("FOLDER_ID");
			long id = extras.getLong("ID");
			String notesValue = extras.getString("NOTES");
			DiscogsResultsAdapter adapter = presenter.adapter;
			// put returns the previous mapping, so the row is refreshed only when the release was
			// not recorded before. Re-adding an id already present replaces its folder and
			// instance but skips refreshRelease.
			if (adapter != null && (adapter.collectedReleases.put(id, Pair.create(folderId, instanceId)) == null)) {
				added = true;
			}
			if (added) {
				adapter.refreshRelease(id);
			}
			String identity = presenter.identityUsername;
			// Without a known username, neither the undo snackbar nor the notes update is
			// attempted.
			if (identity != null) {
				if (anchor != null) {
					// The undo carries ID and FOLDER_ID in its extras, together with the instance
					// id, so the removal targets exactly the copy just added.
					Bundle undoExtras = ArrayUtils.bundleOf(2, "ID", id);
					undoExtras.putLong("FOLDER_ID", folderId);
					CancellationSignal cancellationSignal = presenter.cancelSignal;
					Handler handler = presenter.handler;
					String identityUsername = presenter.identityUsername;
					Snackbar snackbar = ArrayUtils.makeSnackbar(anchor, R.string.snackbar_discogs_added_to_collection, anchor, 0);
					snackbar.setAction(R.string.action_undo,  new CancelableClickListener(cancellationSignal, context, identityUsername, folderId, id, instanceId, handler, 4, undoExtras));
					snackbar.show();
				}
				if (notesValue != null) {
					Long notesFieldId = presenter.discogsNotesFieldId;
					// When the notes field id is already cached, the note is written straight
					// away. Otherwise the field list has to be fetched first.
					if (notesFieldId != null) {
						DiscogsRequests.editCollectionField(context, presenter.cancelSignal, identity, folderId, id, instanceId, notesFieldId, notesValue, null, 0, null);
					} else {
						Bundle nextExtras = new Bundle(extras);
						nextExtras.putLong("INSTANCE_ID", instanceId);
						CancellationSignal cancellationSignal = presenter.cancelSignal;
						Handler handler = presenter.handler;
						// A canceled signal skips the fetch, so in that case the notes are not
						// saved.
						if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
							// Fetch the user's collection fields to resolve the notes field
							HttpUrl.Builder urlBuilder = DiscogsRequests.createDiscogsApiUrlBuilder();
							urlBuilder.addPathSegment("users");
							urlBuilder.addPathSegment(identity);
							urlBuilder.addPathSegment("collection");
							urlBuilder.addPathSegment("fields");
							HttpUrl url = urlBuilder.build();
							DiscogsRequests.ApiRequestTask.ApiRequest fieldsRequest = new DiscogsRequests.ApiRequestTask.ApiRequest(url, "GET", null);
							fieldsRequest.setAuthType(DiscogsRequests.ApiRequestTask.ApiRequest.AuthType.USER);
							fieldsRequest.cacheable = false;
							DiscogsRequests.ApiRequestTask task = new DiscogsRequests.ApiRequestTask(context, cancellationSignal);
							task.extras = nextExtras;
							// Code 5 routes the field list back through the fragment's handler
							// together with nextExtras, which still holds NOTES and now also
							// INSTANCE_ID.
							task.setCallback(handler, 5);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DiscogsRequests.ApiRequestTask.ApiRequest[]{fieldsRequest});
						}
					}
				}
			}
		} else if (object instanceof DiscogsRequests.ApiError) {
			DiscogsRequests.ApiError apiError = (DiscogsRequests.ApiError) object;
			// Only errors raised by Discogs itself reach the user. An empty description falls back
			// to the generic unknown-error text.
			if (apiError.source == DiscogsRequests.ApiError.ErrorSource.DISCOGS) {
				presenter.showError(context.getString(R.string.message_error_code_with_message, Integer.toString(apiError.code), TextUtils.isEmpty(apiError.description) ? context.getText(R.string.error_unknown) : apiError.description));
			}
		}
	}

	public CollectionAddCallback(final DiscogsSearchFragment presenter, final DiscogsRequests.ApiResult request, final View anchorView, final Context context) {
		super();
		this.presenter = presenter;
		this.request = request;
		this.anchorView = anchorView;
		this.context = context;
	}
}
