/*
 * Downloads a news feed in XML and turns it into an unmodifiable list of NewsItem values. The
 * constructor hands XmlLoader the URL from buildNewsFeedUrl. parse walks the root news element,
 * passes each item child to readItem and skips every other tag. readItem reads a numeric id
 * attribute, an image URL resolved against the loader's current request, and a headline and main
 * text nested inside a description element. NewsItem is a value type whose equality and hash cover
 * all four fields.
 */
package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.dalrato.wfmu.app.WFMUApplication;

import app.feed.XmlLoader;
import okhttp3.HttpUrl;
import app.util.AppHelpers;
import app.util2.ViewUtils2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class NewsFeedLoader extends XmlLoader<List<NewsFeedLoader.NewsItem>> {
    public NewsFeedLoader(Context context) {
        super(context, buildNewsFeedUrl());
    }

    private static HttpUrl buildNewsFeedUrl() {
        final HttpUrl.Builder wfmuNewsFeedUrlBuilder = WFMUApplication.newWfmuUrlBuilder();
        // Adds the segments of "newsfeed/" one at a time, splitting on slashes
        wfmuNewsFeedUrlBuilder.addPathSegments("newsfeed/");
        return wfmuNewsFeedUrlBuilder.build();
    }

    @Override
    public List<NewsItem> parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the parser already sits on a news start tag, so the
        // caller must position it there first.
        parser.require(XmlPullParser.START_TAG, null, "news");
        final ArrayList<NewsItem> newsItems = new ArrayList<>();
        // Runs until the news end tag; each child handler must leave the parser on that child's
        // own end tag, so that this next() call steps past it instead of ending the loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            final String name = parser.getName();
            switch (name) {
                case "item": {
                    final NewsItem item = readItem(parser);
                    // An item whose id is missing or not an integer comes back as null and is
                    // dropped, so the list can be shorter than the number of item tags.
                    if (item != null)
                        newsItems.add(item);
                    break;
                }

                default: {
                    AppHelpers.skipCurrentTag(parser);
                }
            }
        }
        // Spare capacity is trimmed before wrapping, since the list is not added to after this
        // point.
        newsItems.trimToSize();
        return Collections.unmodifiableList(newsItems);
    }

    private NewsItem readItem(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "item");
        int id;
        try {
            // Integer.parseInt throws NumberFormatException for a null attribute as well as for
            // non-numeric text, so both cases land in the catch below.
            id = Integer.parseInt(parser.getAttributeValue(null, "id"));
        }
        catch (NumberFormatException e) {
            // The rest of the item is consumed so the outer loop carries on at the next sibling
            // tag.
            AppHelpers.skipCurrentTag(parser);
            return null;
        }
        Uri image = null;
        String headline = null, description = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            final String name = parser.getName();
            switch (name) {
                case "image": {
                    final String url = AppHelpers.trimOrNull(parser.getAttributeValue(null, "url"));
                    if (!TextUtils.isEmpty(url)) {
                        final HttpUrl currentRequest;
                        // request is inherited from XmlLoader; it is copied under this object's
                        // lock, and the copy is used outside the lock.
                        synchronized (this) {
                            currentRequest = request;
                        }
                        // A non-blank URL is parsed and handed, together with the request URL, to
                        // ViewUtils2.withDefaultSchemeOrAuthority; a missing or blank one leaves
                        // image null.
                        image = ViewUtils2.withDefaultSchemeOrAuthority(Uri.parse(url), currentRequest);
                    }
                    AppHelpers.skipCurrentTag(parser);
                    break;
                }

                case "description": {
                    parser.require(XmlPullParser.START_TAG, null, "description");
                    // Headline and main text build up in an immutable Pair that is replaced on
                    // each child; if a child repeats, the later one wins, and a missing child
                    // stays null.
                    Pair<String, String> description1 = Pair.create(null, null);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        final String name1 = parser.getName();
                        switch (name1) {
                            case "headline": {
                                description1 = Pair.create(parser.nextText().trim(), description1.second);
                                break;
                            }

                            case "main": {
                                description1 = Pair.create(description1.first, parser.nextText().trim());
                                break;
                            }

                            default: {
                                AppHelpers.skipCurrentTag(parser);
                            }
                        }
                    }
                    // A second description element overwrites both values, with null for whichever
                    // child it lacks.
                    headline = description1.first;
                    description = description1.second;
                    break;
                }

                default: {
                    AppHelpers.skipCurrentTag(parser);
                }
                break;
            }
        }
        // image, headline and description may each be null here; only the id has to be valid for
        // an item to be built.
        return new NewsItem(id, image, headline, description);
    }

    public static final class NewsItem {
        public final int id;
        @Nullable
        public final Uri image;
        @Nullable
        public final String headline, description;

        public NewsItem(int id, @Nullable Uri image, @Nullable String headline, @Nullable String description) {
            this.id = id;
            this.image = image;
            this.headline = headline;
            this.description = description;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            // Exact class comparison, so only another NewsItem with the same four field values is
            // equal.
            if (o == null || NewsItem.class != o.getClass())
                return false;
            final NewsItem newsItem = (NewsItem) o;
            return id == newsItem.id && Objects.equals(image, newsItem.image) && Objects.equals(headline, newsItem.headline) && Objects.equals(description, newsItem.description);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, keeping the two consistent.
            return Objects.hash(id, image, headline, description);
        }
    }
}
