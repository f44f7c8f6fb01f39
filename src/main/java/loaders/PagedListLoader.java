/*
 * Base class for paged Discogs lists. Subclasses supply the URL builder, the key of the item array
 * and the item parser. Before each load, loadInBackground writes page and per_page into the shared
 * builder, builds the request and chooses key-header or OAuth signing. parseBody then merges the
 * returned page into a new Pages based on the previous result. A caller sets pageIndex before each
 * load.
 */
package loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.feed.JsonLoader;
import discogs.DiscogsRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

/**
 * Loads a paged Discogs list one page at a time. Each page is merged into a copy of the pages
 * loaded before, keyed by page index, so pages may arrive out of order. Requests are signed with
 * the user's access token when one is stored, and carry the app's consumer key otherwise.
 */
public abstract class PagedListLoader<T> extends JsonLoader<PagedListLoader.Pages<T>> {
    /**
     * Sent as per_page on every request. Pages.pageSize holds what the response reports instead.
     */
    public static final int PAGE_SIZE = 50;

    public final SharedPreferences preferences;
    /**
     * Shared and mutable: parameters added by subclasses or callers persist across loads, while
     * page and per_page are rewritten each time.
     */
    public final HttpUrl.Builder urlBuilder;
    /**
     * The page loaded next, counted from 0; the API counts from 1.
     */
    public int pageIndex;

    public PagedListLoader(Context context, boolean autoRefresh, @Nullable SharedPreferences preferences,
            HttpUrl.Builder urlBuilder) {
        super(context, autoRefresh);
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.urlBuilder = urlBuilder;
    }

    public void setPageIndex(int pageIndex) {
        // Takes effect on the next load: index 2 is requested as page=3.
        this.pageIndex = pageIndex;
    }

    /**
     * The key of the item array in the answer, e.g. "results".
     */
    public abstract String getItemsKey();

    public abstract T parseItem(JSONObject json) throws JSONException;

    @Override
    public Pages<T> loadInBackground() {
        // Each parameter is removed before it is added, so repeated loads on the same builder
        // never carry two page values.
        urlBuilder.removeAllQueryParameters("page");
        urlBuilder.addQueryParameter("page", Integer.toString(pageIndex + 1));
        urlBuilder.removeAllQueryParameters("per_page");
        urlBuilder.addQueryParameter("per_page", Integer.toString(PAGE_SIZE));
        request = urlBuilder.build();
        // Cleared on each load, so a key header from an unsigned load does not persist once a
        // token is stored.
        extraHeaders.clear();
        // The header is added exactly when no token is stored, and buildHttpClient adds OAuth
        // signing exactly when one is, so each request gets one of the two.
        if (DiscogsRequests.loadAccessToken(getContext(), preferences) == null) {
            extraHeaders.add(Pair.create("Authorization", "Discogs key=" + DiscogsRequests.CONSUMER_KEY
                    + ", secret=" + DiscogsRequests.CONSUMER_SECRET));
        }
        return super.loadInBackground();
    }

    @Override
    public OkHttpClient buildHttpClient() {
        final OkHttpClient client = super.buildHttpClient();
        final DiscogsRequests.AccessToken accessToken = DiscogsRequests.loadAccessToken(getContext(), preferences);
        // A null client passes through, and no token means the client stays unsigned while the key
        // header does the work.
        if (client == null || accessToken == null) {
            return client;
        }
        return client.newBuilder().addInterceptor(DiscogsRequests.createOAuthConsumer(accessToken)).build();
    }

    @Override
    public Pages<T> parseBody(Pages<T> previous, ResponseBody body) throws IOException, JSONException {
        final JSONObject json = new JSONObject(body.string());
        // A missing pagination object or item array throws JSONException and fails the whole page.
        final JSONObject pagination = json.getJSONObject("pagination");
        final JSONArray array = json.getJSONArray(getItemsKey());
        final List<T> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            items.add(parseItem(array.getJSONObject(i)));
        }

        // totalCount and pageSize come from the latest response, replacing the previous values.
        final Pages<T> pages = new Pages<>(previous, pagination.getInt("items"), pagination.getInt("per_page"));
        // The API page number is one-based, so page 3 is stored under key 2, the same value as
        // pageIndex. Loading a page again replaces its earlier entry.
        pages.pages.put(pagination.getInt("page") - 1, new Pages.PageEntries<>(Collections.unmodifiableList(items)));
        return pages;
    }

    /**
     * The pages loaded so far.
     */
    public static final class Pages<T> {
        /**
         * Keyed by zero-based page index and may have gaps when pages arrive out of order.
         */
        public final SparseArray<PageEntries<T>> pages;
        /**
         * The total item count the API reports, taken from pagination "items".
         */
        public final int totalCount;
        public final int pageSize;

        public Pages(@Nullable Pages<T> previous, int totalCount, int pageSize) {
            // Shallow copy: the pages themselves are shared with the previous result.
            this.pages = previous == null ? new SparseArray<>() : previous.pages.clone();
            this.totalCount = totalCount;
            this.pageSize = pageSize;
        }

        /**
         * Counts only the items actually held: pages 0 and 2 with 50 items each give 100 even
         * though page 1 is missing, so the result is not a contiguous end position.
         */
        public int loadedCount() {
            int count = 0;
            for (int i = 0; i < pages.size(); i++) {
                count += pages.valueAt(i).items.size();
            }
            return count;
        }

        public static final class PageEntries<T> {
            public final List<T> items;

            public PageEntries(List<T> items) {
                this.items = items;
            }
        }
    }
}
