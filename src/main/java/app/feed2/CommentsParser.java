/*
 * Loads a comment feed and parses it into a CommentList. Two static helpers build request URLs
 * from an episode or show id, and the constructor passes the chosen URL to XmlLoader. parse reads
 * the episode id and the posting flag from the root playlist element, then hands each comment
 * element to parseComment. parseComment drops any comment that lacks a timestamp, author or text.
 * Comment and CommentList are immutable value types compared field by field.
 */
package app.feed2;

import android.content.Context;
import android.text.TextUtils;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.feed.XmlLoader;
import app.util.AppHelpers;
import okhttp3.HttpUrl;
import org.threeten.bp.Instant;

public final class CommentsParser extends XmlLoader {
    public CommentsParser(Context context, HttpUrl url) {
        super(context, url);
    }

    /**
     * Returns a builder, not a URL, so callers can add to it before building. For id 123 the
     * result is the base URL plus /current_playlist_xml.php?m=comments&c=123.
     */
    public static HttpUrl.Builder buildCommentsRequest(int episodeId) {
        final HttpUrl.Builder url = WFMUApplication.newWfmuUrlBuilder();
        url.addPathSegment("current_playlist_xml.php");
        url.addQueryParameter("m", "comments");
        url.addQueryParameter("c", String.valueOf(episodeId));
        return url;
    }

    /**
     * For id 42 the path is the base URL plus /playlists/shows/42/comments.xml.
     */
    public static HttpUrl.Builder buildShowCommentsRequest(int showId) {
        final HttpUrl.Builder url = WFMUApplication.newWfmuUrlBuilder();
        url.addPathSegment("playlists");
        url.addPathSegment("shows");
        url.addPathSegment(String.valueOf(showId));
        url.addPathSegment("comments.xml");
        return url;
    }

    @Override
    public Object parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require throws XmlPullParserException unless the parser is on a playlist start tag.
        parser.require(XmlPullParser.START_TAG, null, "playlist");

        // id
        final int episodeId;
        try {
            // A missing or non-numeric id attribute makes parse return null before reading any
            // child, so callers must handle a null result.
            episodeId = Integer.parseInt(parser.getAttributeValue(null, "id"));
        } catch (NumberFormatException e) {
            return null;
        }

        // commentPostingEnabled
        final boolean commentPostingEnabled = "1".equals(parser.getAttributeValue(null, "commentPostingEnabled"));

        final List<Comment> comments = new ArrayList<>();
        // Each child is consumed through its end tag, so the first END_TAG this loop sees is the
        // playlist's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "comment" -> {
                        final Comment comment = parseComment(parser);
                        if (comment != null) {
                            comments.add(comment);
                        }
                    }

                    default -> AppHelpers.skipCurrentTag(parser);
                }
            }
        }

        return new CommentList(comments, episodeId, commentPostingEnabled);
    }

    /**
     * The parser must be on a comment start tag. The timestamp, author and content are collected
     * from child elements, and null is returned when any of them is missing or empty.
     */
    private static Comment parseComment(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "comment");

        // instant
        Instant instant = null;
        String author = null, content = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "datetime" -> {
                        try {
                            // parseLong throws NumberFormatException for a missing attribute as
                            // well as for bad text, and both cases leave instant unchanged.
                            final long epochSecond = Long.parseLong(parser.getAttributeValue(null, "unixTimestamp"));
                            instant = Instant.ofEpochSecond(epochSecond);
                        } catch (NumberFormatException ignored) {
                        } finally {
                            // Required, even if we do not use the text.
                            AppHelpers.skipCurrentTag(parser);
                        }
                    }

                    case "author" -> {
                        parser.require(XmlPullParser.START_TAG, null, "author");

                        // Only author/name/plaintext supplies the author; author is reset for each
                        // author element, and the last plaintext inside it wins.
                        author = null;
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "name" -> {
                                        // This loop ends on the end tag of name, and the
                                        // surrounding loop then ends on the end tag of author.
                                        while (parser.next() != XmlPullParser.END_TAG) {
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                switch (parser.getName()) {
                                                    case "plaintext" -> author = parser.nextText();

                                                    default -> AppHelpers.skipCurrentTag(parser);
                                                }
                                            }
                                        }
                                    }

                                    default -> AppHelpers.skipCurrentTag(parser);
                                }
                            }
                        }
                    }

                    case "content" -> {
                        parser.require(XmlPullParser.START_TAG, null, "content");

                        // Only a plaintext child supplies the text; other representations are
                        // skipped, and the last plaintext wins.
                        content = null;
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "plaintext" -> content = parser.nextText();

                                    default -> AppHelpers.skipCurrentTag(parser);
                                }
                            }
                        }
                    }

                    default -> AppHelpers.skipCurrentTag(parser);
                }
            }
        }

        // TextUtils.isEmpty treats empty strings the same as null, so a comment with an empty
        // author or empty text is dropped.
        if (instant == null || TextUtils.isEmpty(author) || TextUtils.isEmpty(content)) {
            return null;
        }
        return new Comment(instant, author, content);
    }

    /**
     * Value object for one comment. When created by parseComment, all three fields are non-null
     * and the strings are non-empty.
     */
    public static final class Comment {
        public final Instant postedAt;
        public final String author;
        public final String content;

        public Comment(Instant postedAt, String author, String content) {
            this.postedAt = postedAt;
            this.author = author;
            this.content = content;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            final Comment comment = (Comment) o;

            if (!Objects.equals(postedAt, comment.postedAt)) return false;
            if (!Objects.equals(author, comment.author)) return false;
            return Objects.equals(content, comment.content);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares.
            return Objects.hash(postedAt, author, content);
        }
    }

    public static final class CommentList {
        public final List<Comment> comments;
        public final int episodeId;
        public final boolean commentPostingEnabled;

        public CommentList(List<Comment> comments, int episodeId,
                           boolean commentPostingEnabled) {
            // An empty input is replaced with the shared empty list. Otherwise the list is wrapped
            // in a read-only view, not copied, so later changes to the passed list show through.
            this.comments = comments.isEmpty()
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(comments);
            this.episodeId = episodeId;
            this.commentPostingEnabled = commentPostingEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            final CommentList that = (CommentList) o;

            if (episodeId != that.episodeId) return false;
            if (commentPostingEnabled != that.commentPostingEnabled)
                return false;
            // The comment lists are compared element by element through List.equals, which uses
            // Comment.equals.
            return Objects.equals(comments, that.comments);
        }

        @Override
        public int hashCode() {
            return Objects.hash(comments, episodeId, commentPostingEnabled);
        }

        @Override
        public String toString() {
            return "Comments{" +
                    "comments=" + comments +
                    ", episodeId=" + episodeId +
                    ", commentPostingEnabled=" + commentPostingEnabled +
                    '}';
        }
    }
}
