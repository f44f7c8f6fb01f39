/*
 * Base loader for paged Spotify API requests. It holds a lazily built URL builder that subclasses
 * shape through createBuilder, and callers adjust the builder with setLimit and setOffset before a
 * load. On load it takes stored tokens, sends the current URL with a bearer header, and refreshes
 * the token once if the token has expired or the server answers 401. Each parsed page is merged
 * into a copy of the previous PageCollection, under an index derived from its offset and limit.
 */
package app.spotify.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.OperationCanceledException;
import android.util.Pair;
import android.util.SparseArray;

import app.feed.JsonLoader;
import app.feed.KeyMatcher;
import app.feed.PairAdder;
import app.feed.PairSetter;
import app.json.SpotifyAuth;
import app.json.SpotifyAuth.JsonParsers.PagingObject;
import app.json.SpotifyAuth.JsonParsers.Tokens;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import org.threeten.bp.Instant;
import com.annimon.stream.operator.ObjFilter;

public abstract class PagedLoader<Page extends PagingObject> extends JsonLoader {
    public final SharedPreferences preferences;
    public HttpUrl.Builder requestBuilder;

    public HttpUrl.Builder createBuilder() {
        // Subclasses override this and call super first, so the field holds the base builder
        // before they add their path segments.
        return requestBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
    }

    public PagedLoader(Context context, boolean beta, SharedPreferences preferences) {
        super(context, beta);
        // A null argument falls back to the context's default shared preferences.
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void setBearerToken(String token) {
        final String auth = "Bearer " + token;

        // Reuse an existing Authorization header if there is one, otherwise add it
        final Stream headerStream = Stream.of(this.extraHeaders).indexed();
        // Looks for the first extra header named Authorization. If one is found, its value is
        // replaced at its index; otherwise a new header pair is added, so repeated calls do not
        // pile up headers.
        final KeyMatcher matcher = new KeyMatcher("Authorization");
        final ObjFilter matching = new ObjFilter<>(headerStream.iterator(), matcher);
        final Optional r;
        if (matching.hasNext()) {
            r = Optional.of(matching.next());
        } else {
            r = Optional.empty();
        }

        final PairSetter setter = new PairSetter(this, "Authorization", auth);
        Runnable adder = new PairAdder(this, "Authorization", auth);

        final Object existing = r.orElse(null);
        if (existing != null) {
            setter.accept((IntPair<Pair<String, String>>) existing);
        } else {
            adder.run();
        }
    }

    /**
     * @param limit number of items to return.
     */
    public PagedLoader<Page> setLimit(int limit) {
        HttpUrl.Builder urlBuilder = getRequestBuilder();
        final String limitStr = Integer.toString(limit);
        // Removing first keeps a single limit parameter when this is called more than once.
        urlBuilder.removeAllQueryParameters("limit");
        urlBuilder.addQueryParameter("limit", limitStr);
        return this;
    }

    /**
     * The index of the first item to return. (Default: 0)
     *
     * @return reset/changed, signal something interested in data
     */
    public boolean setOffset(int offset) {
        HttpUrl currentUrl = getRequestBuilder().build();
        Integer cur = null;
        String currentParam = currentUrl.queryParameter("offset");
        if (currentParam != null) {
            try {
                cur = Integer.parseInt(currentParam);
            } catch (NumberFormatException ignored) {
            }
        }

        // A missing or unparsable offset counts as 0. For example, setOffset(0) on a fresh builder
        // returns false and leaves the URL alone, while setOffset(20) writes offset=20 and returns
        // true.
        if (offset == (cur == null ? 0 : cur)) {
            return false;
        }
        HttpUrl.Builder urlBuilder = getRequestBuilder();
        final String str = Integer.toString(offset);
        urlBuilder.removeAllQueryParameters("offset");
        urlBuilder.addQueryParameter("offset", str);
        return true;
    }

    @Override
    public Object loadInBackground() {
        final Context c = this.getContext();
        final SharedPreferences preferences = this.preferences != null ? this.preferences : PreferenceManager.getDefaultSharedPreferences(c);
        // With no stored tokens, the load returns null and no request is sent.
        final Tokens tokens = preferences == null ? null : SpotifyAuth.loadTokens(c, preferences);
        if (tokens == null) {
            return null;
        }

        // Takes a snapshot of the builder's URL at this moment, so later setLimit or setOffset
        // calls only affect the next load.
        final HttpUrl localRequestUrl = getRequestBuilder().build();
        synchronized (this) {
            this.request = localRequestUrl;
        }

        // If the access token is expired, don't call super.loadInBackground().
        final boolean tokenExpired = tokens.expiresAt.compareTo(Instant.now()) <= 0;
        if (!tokenExpired) {
            // Use our cached access token for now
            final String accessToken = tokens.accessToken;
            setBearerToken(accessToken);
            PageCollection<Page> pageCollection = (PageCollection<Page>) super.loadInBackground();
            // Any response other than 401 is returned as it is, including other errors.
            if (responseCode != 401) {
                return pageCollection;
            }
        }

        // Acquire a new access token, either because current one is expired or because
        // super.loadInBackground() called above resulted in HTTP/401 error.
        SpotifyAuth.JsonParsers.Tokens refreshedTokens = null;
        try {
            // Reached when the token has expired or the cached token got a 401. A failure, an
            // exception or a cancellation during the refresh makes the load return null.
            refreshedTokens = SpotifyAuth.refreshTokens(
                    c, tokens.refreshToken, preferences, true, null);
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();
            // Pass in the new access token, and make the request for json data again.
        } catch (IOException | JSONException | OperationCanceledException e) {
            return null;
        }

        if (refreshedTokens != null) {
            final String accessToken = refreshedTokens.accessToken;
            setBearerToken(accessToken);
            return (PageCollection<Page>) super.loadInBackground();
        }
        return null;
    }

    @Override
    public Object parseBody(Object data, ResponseBody body) throws IOException, JSONException {
        final PageCollection<Page> previous = (PageCollection<Page>) data;
        // Reads the whole body as one JSON object; a malformed body throws JSONException to the
        // caller.
        final JSONObject json = new JSONObject(body.string());
        final Page page = parsePage(json);

        final PageCollection<Page> cloned;
        if (previous == null) {
            cloned = new PageCollection<>(page);
        } else {
            // Copies the previous pages so that the earlier result object is not mutated.
            cloned = new PageCollection<>(previous);
        }

        // Example: offset 40 with limit 20 is stored at index 2. A limit of 0 always uses index 0.
        final int pageIndex = page.limit == 0 ? 0 : (int) Math.ceil(page.offset / page.limit);
        cloned.pages.put(pageIndex, page);

        return cloned;
    }

    public HttpUrl.Builder getRequestBuilder() {
        // The builder is created on first use, so any subclass fields used in createBuilder must
        // be set before the first call.
        if (requestBuilder == null) {
            createBuilder();
        }
        return requestBuilder;
    }

    public abstract Page parsePage(JSONObject json) throws JSONException;

    /**
     * Holds the pages loaded so far, keyed by page index, in a SparseArray.
     */
    public static final class PageCollection<Page extends PagingObject> {
        public static final int FIRST_PAGE = 0;
        public final SparseArray<Page> pages;

        public PageCollection() {
            this.pages = new SparseArray<>();
        }

        private PageCollection(PageCollection<Page> previous) {
            this.pages = previous.pages.clone();
        }

        private PageCollection(PagingObject first) {
            // Only presizes the array from total and limit; the first page itself is put by
            // parseBody.
            this.pages = first.limit == 0
                    ? new SparseArray<Page>()
                    : new SparseArray<Page>((int) Math.ceil(first.total / first.limit));
        }

        public int getTotal() {
            // The total and page size are read from the page with the lowest index. An empty
            // collection reports 0.
            return pages.size() == 0 ? 0 : pages.valueAt(0).total;
        }

        public int getPageSize() {
            return pages.size() == 0 ? 0 : pages.valueAt(0).limit;
        }
    }
}
