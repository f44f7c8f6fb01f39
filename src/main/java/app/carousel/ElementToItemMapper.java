/*
 * Converts a parsed HTML element into a CarouselItem: "a" and "img" give an image item, with a
 * link for "a", and "iframe" gives an embed item. Returns null when the required source is empty
 * and throws for any other tag. Example: an element like <a href="/p"><img src="x.jpg"
 * title="T"></a> gives the absolute /p as link, x.jpg passed through upgradeUriToHttps as the
 * image, and "T" as the title.
 */
package app.carousel;

import android.net.Uri;
import android.text.TextUtils;

import com.annimon.stream.function.Function;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.util2.ViewUtils2;

public final class ElementToItemMapper implements Function<Element, CarouselAdapter.CarouselItem> {
    public static final ElementToItemMapper INSTANCE = new ElementToItemMapper();

    @Override
    public CarouselAdapter.CarouselItem apply(Element element) {
        CarouselAdapter.CarouselItem carouselItem;
        Uri link = null;
        Uri imageUri = null;
        Uri embedUri = null;
        String title = null;
        final String tagName = element.tagName();
        if ("a".equalsIgnoreCase(tagName) || "img".equalsIgnoreCase(tagName)) {
            if ("a".equalsIgnoreCase(tagName)) {
                // abs: resolves against the element's base URI in jsoup and is empty when it
                // can't, in which case the link stays null.
                String linkStr = element.attr("abs:href");
                if (!TextUtils.isEmpty(linkStr)) link = Uri.parse(linkStr);
                // Only the first img descendant counts; no img or an empty src drops the element
                // by returning null.
                Elements images = element.getElementsByTag("img");
                Element imgEl = images.isEmpty() ? null : images.get(0);
                final String imgStr = imgEl == null ? null : imgEl.attr("abs:src");
                if (TextUtils.isEmpty(imgStr)) return null;
                imageUri = Uri.parse(imgStr);
                // jsoup returns an empty string for a missing attribute, so title may be "" rather
                // than null.
                title = imgEl.attr("title");
            } else {
                final String imgStr = element.attr("abs:src");
                if (TextUtils.isEmpty(imgStr)) return null;
                imageUri = Uri.parse(imgStr);
                title = element.attr("alt");
            }
        } else if ("iframe".equalsIgnoreCase(tagName)) {
            final String frameStr = element.attr("abs:src");
            if (TextUtils.isEmpty(frameStr)) return null;
            // An iframe item has no link, image or title.
            embedUri = ViewUtils2.upgradeUriToHttps(Uri.parse(frameStr));
        } else {
            // Callers must pass only a, img or iframe elements.
            throw new IllegalStateException();
        }
        if (imageUri != null) imageUri = ViewUtils2.upgradeUriToHttps(imageUri);
        carouselItem = new CarouselAdapter.CarouselItem(link, title, imageUri, embedUri);
        return carouselItem;
    }
}
