/*
 * Parses a JSON response body into a ParsedSelectors value holding primary selectors, secondary
 * selectors and optional tag values. read takes the object stored under selectorKey, reads the
 * arrays in its "selectors" object through readSelectors, and lets a non-null fallbackSelectors
 * replace the document's secondary array. Tag values are read only when the root "version" is 2 or
 * more, and a missing version counts as 1. readSelectors keeps the non-empty values that
 * JsonStringArray yields for each index, driving the stream operators and the list collector by
 * hand.
 */
package app.feed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;

import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;

public final class SelectorConfigParser implements HtmlPreviewLoader.BodyReader {

  @NonNull public final String selectorKey;
  @Nullable public final Iterable<String> fallbackSelectors;

  public SelectorConfigParser(
      @NonNull final String selectorKey, @Nullable final Iterable<String> fallbackSelectors) {
    this.selectorKey = selectorKey;
    this.fallbackSelectors = fallbackSelectors;
  }

  @NonNull
  @Override
  public HtmlPreviewLoader.BodyReader.ParsedSelectors read(@NonNull final ResponseBody body) throws IOException {
    List<String> primarySelectors = null;
    Iterable<String> secondarySelectors = null;
    Map<String, String> tagValues = null;
    try {
      // body.string() consumes the whole body; an IOException from reading it is not caught here
      // and reaches the caller.
      final JSONObject root = new JSONObject(body.string());
      final int version = root.optInt("version", 1);
      // A missing selectorKey object or "selectors" object throws JSONException, which the catch
      // below turns into null selector lists.
      final JSONObject config = root.getJSONObject(selectorKey);
      final JSONObject selectors = config.getJSONObject("selectors");
      final JSONArray primary = selectors.optJSONArray("primary");
      if (null != primary) primarySelectors = readSelectors(primary);
      // A fallback given to the constructor wins even when the document has its own secondary
      // array.
      if (null != fallbackSelectors) secondarySelectors = fallbackSelectors;
      else {
        final JSONArray secondary = selectors.optJSONArray("secondary");
        if (null != secondary) secondarySelectors = readSelectors(secondary);
      }
      // Example: a root with no "version" reads as 1, so the tags object is skipped and tagValues
      // stays null.
      if (version >= 2) {
        final JSONObject tags = config.optJSONObject("tags");
        if (null != tags)
          tagValues =
              Stream.of(tags.keys())
                  .filterNot(key -> tags.isNull(key))
                  .collect(Collectors.toUnmodifiableMap(StringIdentity.INSTANCE, tags::optString, SecondValueMerger.INSTANCE));
      }
    } catch (final JSONException e) {
      /* A malformed document yields no selectors. */
      primarySelectors = null;
      secondarySelectors = null;
    }
    return new HtmlPreviewLoader.BodyReader.ParsedSelectors(
        primarySelectors, secondarySelectors, tagValues);
  }

  @NonNull
  public final List<String> readSelectors(@NonNull final JSONArray selectors) {
    final IntStream indices = IntStream.range(0, selectors.length());
    final IntMapToObj values = new IntMapToObj<>(indices.iterator(), new JsonStringArray(selectors));
    final Predicate isEmpty = (Predicate<String>) TextUtils::isEmpty;
    // Negating TextUtils.isEmpty keeps only non-empty strings, so the values "div.a", "" and "p"
    // give the list "div.a", "p".
    final Iterator iterator = new ObjFilter<>(values, Predicate.Util.negate(isEmpty));
    // Collect the non-empty values into a list
    final Collector collector = Collectors.toList();
    final Object container = ((Collector) collector).supplier().get();
    while (iterator.hasNext()) {
      final Object value = iterator.next();
      ((Collector) collector).accumulator().accept(container, value);
    }
    // When the collector has no finisher, the container from the supplier is returned as the list.
    final Function finisher = ((Collector) collector).finisher();
    return (List<String>) (null != finisher ? finisher.apply(container) : container);
  }
}
