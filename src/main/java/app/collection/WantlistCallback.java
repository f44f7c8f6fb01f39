/*
 * Handles the outcome of a wantlist request for one release. JSONObject.NULL means the release was
 * removed: the adapter's wanted flag is cleared. If there is a username and an anchor view, a
 * snackbar then offers undo through a TaggedClickListener built from the release's ID and notes.
 * An ApiError shows a message only when it comes from Discogs; any other value does nothing.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import discogs.DiscogsRequests;
import app.json.TaggedClickListener;
import util.ArrayUtils;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;
import com.annimon.stream.function.Consumer;

public final class WantlistCallback implements Consumer {
    public final View anchorView;
    public final DiscogsRequests.ApiResult releaseInfo;
    public final DiscogsSearchFragment host;
    public final Context context;

    @Override
    public final void accept(Object value) {
        DiscogsSearchFragment host = this.host;
        DiscogsRequests.ApiResult releaseInfo = this.releaseInfo;
        View anchorView = this.anchorView;
        Context context = this.context;
        if (value == JSONObject.NULL) {
            // JSON null value signals that the release was removed
            Bundle extras = (Bundle)releaseInfo.extras;
            long releaseId = extras.getLong("ID");
            String label = extras.getString("NOTES");

            DiscogsResultsAdapter adapter = host.adapter;
            // When the host has no adapter, no row is updated, but the snackbar can still show.
            if (adapter != null) {
                adapter.setWanted(releaseId, false);
            }

            // Undo needs a token and a view to anchor the snackbar
            if (host.identityUsername != null && anchorView != null) {
                // Offer "undo" option
                Bundle state = ArrayUtils.bundleOf(
                        1,
                        "ID", releaseId);
                Snackbar snackbar = ArrayUtils.makeSnackbar(
                        anchorView,
                        R.string.snackbar_discogs_removed_from_wantlist,
                        anchorView,
                        0);
                // The undo listener gets the host's cancel signal, handler and username, plus a
                // state Bundle holding the release ID.
                snackbar.setAction(R.string.action_undo, new TaggedClickListener(
                        host.cancelSignal,
                        context,
                        host.identityUsername,
                        releaseId,
                        label,
                        null,
                        host.handler,
                        1,
                        state));
                snackbar.show();
            }
        }
        else if (value instanceof DiscogsRequests.ApiError) {
            DiscogsRequests.ApiError error = (DiscogsRequests.ApiError)value;
            if (error.source == DiscogsRequests.ApiError.ErrorSource.DISCOGS) {
                // An empty or null description falls back to the error_unknown text; errors from
                // other sources are not shown.
                host.showError(context.getString(R.string.message_error_code_with_message,
                        Integer.toString(error.code),
                        TextUtils.isEmpty(error.description) ? context.getText(R.string.error_unknown) : error.description));
            }
        }
    }

    public WantlistCallback(DiscogsSearchFragment host, DiscogsRequests.ApiResult releaseInfo,
                            View anchorView, Context context) {
        this.host = host;
        this.releaseInfo = releaseInfo;
        this.anchorView = anchorView;
        this.context = context;
    }
}
