/*
 * Maps an HTML element to a Uri by looking up its lowercased tag name in a tag-to-attribute map
 * and reading that attribute in jsoup's absolute form.
 */
package app.feed;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import org.jsoup.nodes.Element;

import com.annimon.stream.function.Function;

public final class AttributeUriMapper implements Function<Element, Uri> {
    public final Map<String, String> attributes;

    public AttributeUriMapper(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public final Uri apply(Element value) {
        String key = attributes.get(value.tag().getName().toLowerCase());
        String uriValue = (key == null) ? null : value.attr("abs:" + key);
        // jsoup gives an empty string for a missing or unresolvable attribute, so the element then
        // yields null instead of an empty Uri.
        return (!TextUtils.isEmpty(uriValue)) ? Uri.parse(uriValue) : null;
    }
}
