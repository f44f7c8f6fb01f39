package app.feed;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import v1.Optional2;

import util.function.Function;

/**
 * Maps a selector to its first match in the document. jsoup's selectFirst gives null when nothing
 * matches.
 */
public final class DocumentSelector implements Function<String, Optional2<Element>> {
    public final Document document;

    public DocumentSelector(Document document) {
        this.document = document;
    }

    @Override
    public final Optional2<Element> apply(String value) {
        return Optional2.of(document.selectFirst(value));
    }
}
