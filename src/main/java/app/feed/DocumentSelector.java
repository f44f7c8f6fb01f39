/*
 * Runs a CSS selector against one parsed document and wraps its first match, or an empty Optional
 * when nothing matches.
 */
package app.feed;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.annimon.stream.Optional;

import com.annimon.stream.function.Function;

public final class DocumentSelector implements Function<String, Optional<Element>> {
    public final Document document;

    public DocumentSelector(Document document) {
        this.document = document;
    }

    @Override
    public final Optional<Element> apply(String value) {
        return Optional.ofNullable(document.selectFirst(value));
    }
}
