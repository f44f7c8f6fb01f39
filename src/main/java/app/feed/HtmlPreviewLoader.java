/*
 * Loads an HTML page in the background and returns the elements that a list of CSS selectors match
 * in it. loadInBackground first gets selectors, keys and an attribute map from fetchSelectors,
 * falling back to the selectors field. It then requests the page with a cache policy picked by
 * whether cacheControl is set, parses it with jsoup and applies the selectors. The result is kept
 * in the result field so a restart can redeliver it without fetching. mapToUris later turns
 * matched elements into Uris through AttributeUriMapper.
 */
package app.feed;

import android.content.Context;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.util.ArrayMap;

import com.dalrato.wfmu.app.WFMUApplication;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.select.Elements;

import org.jsoup.Jsoup;

import org.threeten.bp.Instant;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import app.util2.Triple;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public class HtmlPreviewLoader extends NetworkLoader {

    /**
     * Used by mapToUris when no attribute map came with the selectors; lookups use lowercased tag
     * names, and the map is read-only.
     */
    public static final Map<String, String> DEFAULT_ATTRIBUTES;
    static {
        ArrayMap<String, String> map = new ArrayMap<>(2);
        map.put("img", "abs:src");
        map.put("meta", "abs:content");
        DEFAULT_ATTRIBUTES = Collections.unmodifiableMap(map);
    }

    /**
     * One Elements per selector, or at most one when firstOnly is set; the first match for each
     * key selector; and the attribute map from the selectors response, null when selectorsUrl is
     * unset.
     */
    public static final class PreviewResult {
        public final Elements[] elements;
        public final Map<String, Optional<Element>> elementsByKey;
        public final Map<String, String> attributes;

        private PreviewResult(Elements[] elements, Map<String, Optional<Element>>
                elementsMap, Map<String, String> attributes) {
            this.elements = elements;
            this.elementsByKey = elementsMap;
            this.attributes = attributes;
        }
    }

    public interface BodyReader {

        final class ParsedSelectors {
            public final Iterable<String> selectors;
            public final Iterable<String> keys;
            public final Map<String, String> attributes;

            public ParsedSelectors(Iterable<String> selectors, Iterable<String> keys,
                    Map<String, String> attributes) {
                this.selectors = selectors;
                this.keys = keys;
                this.attributes = attributes;
            }
        }

        ParsedSelectors read(ResponseBody body) throws IOException;
    }

    /**
     * Last delivered result, redelivered by onStartLoading and cleared by onReset.
     */
    public PreviewResult result;

    public HttpUrl url;
    /**
     * When set, selectors come from this URL and are parsed by reader, which must then be
     * non-null.
     */
    public HttpUrl selectorsUrl;
    public List<String> selectors;
    public CacheControl primaryHeaders;
    public CacheControl fallbackHeaders;
    /**
     * Set to the request's send time after a successful page response, and cleared when selectors
     * can't be had or the request fails or is unsuccessful.
     */
    public Instant cacheControl;
    /**
     * When true, only the first selector that matches anything contributes, and only its first
     * match.
     */
    public boolean firstOnly = false;
    public BodyReader reader;

    public HtmlPreviewLoader(Context context, boolean autoRefresh, HttpUrl url) {
        super(context, autoRefresh);
        this.url = url;
    }

    public HtmlPreviewLoader(Context context, boolean autoRefresh) {
        super(context, autoRefresh);
    }

    /**
     * The value is stored even while stopped, so the next onStartLoading can still deliver it.
     */
    @Override
    public void deliverResult(Object value) {
        this.result = (PreviewResult) value;
        if (isStarted()) {
            super.deliverResult(this.result);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        onStopLoading();
        if (this.result != null)
            this.result = null;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        final PreviewResult cached = result;
        if (cached != null) {
            result = cached;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }
        // A new load runs only if content changed or nothing is cached.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
        scheduleRefresh();
        cancelLoad();
    }

    @Override
    public void onCanceled(Object value) {
        final PreviewResult result = (PreviewResult) value;
    }

    @Override
    public PreviewResult loadInBackground() {
        // A loader built without a url must have it set before loading starts.
        if (this.url == null)
            throw new IllegalStateException("URL not defined");

        final OkHttpClient client = WFMUApplication.getHttpClient();
        if (client == null) {
            return null;
        }

        // Cancellation is checked before each network or parse stage and ends the load with
        // OperationCanceledException.
        throwIfCancelled();
        List<String> selectors, keys;
        final Map<String, String> attributes;
        try {
            Triple<List<String>, List<String>, Map<String, String>> selectorTriple =
                    fetchSelectors(client);
            selectors = selectorTriple.first;
            keys = selectorTriple.second;
            attributes = selectorTriple.third;

            // Downloaded selectors take priority; a missing or empty list falls back to the
            // selectors field, and if that is empty too the IOException below ends the load with
            // null.
            if (selectors == null || selectors.isEmpty()) {
                selectors = this.selectors;
                if (selectors == null || selectors.isEmpty()) {
                    throw new IOException("Empty selectors list");
                }
            }
            // Keys come from the same selectors response; null or empty keys give an empty
            // elementsByKey map.
            if (keys == null || keys.isEmpty())
                keys = null;
        }
        catch (IOException ignored) {
            // no preview without selectors
            cacheControl = null;
            return null;
        }

        final Request request;
        {
            final Request.Builder builder = new Request.Builder();
            builder.get();
            builder.url(url);

            // the primary cache policy applies only while no response has been received
            CacheControl governingCache =
                    (primaryHeaders != null && cacheControl == null) ?
                            primaryHeaders : fallbackHeaders;
            if (governingCache != null)
                builder.cacheControl(governingCache);
            request = builder.build();
        }

        try {
            final Call call = client.newCall(request);
            try (final Response response = call.execute()) {
                if (response.isSuccessful()) {
                    // A recorded timestamp makes the next load use fallbackHeaders.
                    this.cacheControl = Instant.ofEpochMilli(response.sentRequestAtMillis());
                    Instant.ofEpochMilli(response.receivedResponseAtMillis());
                    final ResponseBody body = response.body();
                    // contentLength is 0 only for a body declared empty; an unknown length (-1) is
                    // still parsed.
                    if (body.contentLength() == 0)
                        return null;
                    throwIfCancelled();
                    try (final InputStream bodyStream = body.byteStream()) {
                        // An unrecognised charset name is ignored; with no charset jsoup detects
                        // the encoding itself.
                        Charset charset = null;
                        {
                            MediaType contentType = body.contentType();
                            try {
                                charset = (contentType != null && contentType.charset() != null) ?
                                        contentType.charset() : null;
                            }
                            catch (IllegalArgumentException ignored) {
                                // unsupported charset name
                            }
                        }
                        // The page URL is the base URI, so abs: attribute lookups resolve relative
                        // links against it.
                        final Document document = Jsoup.parse(bodyStream,
                                (charset == null) ? null : charset.name(), url.toString());
                        throwIfCancelled();
                        final Elements[] result;
                        // Example: selectors [a, b, c] where only b and c match gives one Elements
                        // holding b's first match; with no matches the array is empty.
                        if (firstOnly) {
                            result = Stream.of(selectors)
                                    .map(document::selectFirst)
                                    .filter(Objects::nonNull)
                                    .findFirst()
                                    .map(element -> new Elements[]{new Elements(element)})
                                    .orElse(new Elements[0]);
                        }
                        else {
                            // Keeps one entry per selector, possibly empty, so indexes line up
                            // with the selector list.
                            result = Stream.of(selectors)
                                    .map(document::select)
                                    .toArray(Elements[]::new);
                        }
                        // Each key serves as both the map key and a selector whose first match
                        // becomes the value.
                        return new PreviewResult(result,
                                Stream.ofNullable(keys).collect(Collectors.toMap(KeyPassthrough.INSTANCE,
                                        new DocumentSelector(document))),
                                attributes);
                    }
                }
            }
        }
        catch (IOException ignored) {
            // a failed request yields no preview
        }
        // Reached after an unsuccessful response or an IOException; clearing the timestamp makes
        // the next load use primaryHeaders again.
        this.cacheControl = null;
        return null;
    }

    public final void throwIfCancelled() {
        if (isLoadInBackgroundCanceled())
            throw new OperationCanceledException();
    }

   /**
    * With selectorsUrl set, downloads and parses the selectors with reader; a failed or bodyless
    * response throws IOException, which loadInBackground treats as no preview, without falling
    * back to the selectors field. Otherwise returns that field with null keys and attributes.
    */
   public final Triple<List<String>, List<String>, Map<String, String>> fetchSelectors(
            final OkHttpClient client) throws IOException {
        final List<String> selectors, keys;
        final Map<String, String> attributes;
        if (selectorsUrl != null) {
            final Request request;
            {
                final Request.Builder builder = new Request.Builder();
                builder.get();
                builder.url(selectorsUrl);
                request = builder.build();
            }
            final Call call = client.newCall(request);
            try (final Response response = call.execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                final ResponseBody body = response.body();
                if (body == null)
                    throw new IOException("Empty body: " + response);
                BodyReader.ParsedSelectors parsedSelectors = reader.read(body);
                // Null iterables from the reader become empty lists.
                selectors = Stream.ofNullable(parsedSelectors.selectors).toList();
                keys = Stream.ofNullable(parsedSelectors.keys).toList();
                attributes = parsedSelectors.attributes;
            }
        }
        else {
            selectors = this.selectors;
            keys = null;
            attributes = null;
        }
        return new Triple<>(selectors, keys, attributes);
    }

    /**
     * Skips empty Elements, flattens the rest and maps each element through AttributeUriMapper,
     * dropping any whose tag has no entry in the map or whose attribute is empty.
     */
    public static Stream<Uri> mapToUris(Stream<? extends Elements> elements,
            Map<String, String> attributes) {
        // fetchSelectors returns a null map when selectorsUrl is unset.
        if (attributes == null)
            attributes = DEFAULT_ATTRIBUTES;
        return elements
                .filterNot(Elements::isEmpty)
                .flatMap(Stream::of)
                .map(new AttributeUriMapper(attributes))
                .filter(Objects::nonNull);
    }

    public static BodyReader readerFor(final String jsonFormat) {
        return new SelectorConfigParser(jsonFormat, null);
    }
}
