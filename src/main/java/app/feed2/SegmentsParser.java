/*
 * Reads a segments XML document into a SegmentList of track segments plus an optional playlist
 * link. parse walks the top-level children: it takes the url attribute of a playlist element,
 * builds a Segment from the startTime, title, artist and album children of each segment element,
 * and skips any other element. Each new segment's start offset is adjusted against the segments
 * already collected, and a segment equal to the one before it is skipped. Segment's constructor
 * detects set-break titles with regex patterns, and Segment is Parcelable so it can be passed
 * between Android components.
 */
package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalrato.wfmu.app.WFMUApplication;

import app.feed.XmlLoader;
import app.util.AppHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import okhttp3.HttpUrl;
import org.threeten.bp.Duration;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class SegmentsParser extends XmlLoader {

	/**
	 * Only ARCHIVE gives an offsetless first segment a zero offset; ONGOING leaves it null.
	 */
	public final PlaylistType mode;

	public SegmentsParser(Context context, HttpUrl url, PlaylistType type) {
		super(context, url);
		this.mode = type;
	}

	/**
	 * Adds current_playlist_xml.php with query m=songs and c=stationId to the application's base
	 * builder, e.g. stationId 2 gives c=2; the builder is returned unbuilt.
	 */
	public static HttpUrl.Builder buildCurrentPlaylistRequest(int stationId) {
		HttpUrl.Builder builder = WFMUApplication.newWfmuUrlBuilder();
		builder.addPathSegment("current_playlist_xml.php");
		builder.addQueryParameter("m", "songs");
		builder.addQueryParameter("c", String.valueOf(stationId));
		return builder;
	}

	/**
	 * Appends playlists/shows/<mediaId>/starttimes.xml, e.g. mediaId 42 gives
	 * playlists/shows/42/starttimes.xml; the builder is returned unbuilt so callers can add more.
	 */
	public static HttpUrl.Builder buildStarttimesRequest(int mediaId) {
		HttpUrl.Builder result = WFMUApplication.newWfmuUrlBuilder();
		result.addPathSegment("playlists");
		result.addPathSegment("shows");
		result.addPathSegment(String.valueOf(mediaId));
		result.addPathSegment("starttimes.xml");
		return result;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public Object parse(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// The parser must already sit on the segments start tag; otherwise require throws
		// XmlPullParserException before anything is read.
		parser.require(XmlPullParser.START_TAG, null, "segments");
		ArrayList<Segment> result = new ArrayList<>();
		Uri playlistUri = null;

		// Each child is consumed by nextText or skipCurrentTag, so the loop relies on the next
		// END_TAG it sees being the closing segments tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text, whitespace and other events between children are ignored.
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			switch (name) {
				case "playlist": {
					try {
						// Any NullPointerException here, as from a missing url attribute, is
						// swallowed and playlistUri keeps its previous value; a later playlist
						// element overwrites an earlier one.
						playlistUri = Uri.parse(
								parser.getAttributeValue(null, "url")
						);
					} catch (NullPointerException e) {
						// Do nothing
					} finally {
						// Runs in finally so the playlist element is consumed even when parsing it
						// fails.
						AppHelpers.skipCurrentTag(parser);
					}
					break;
				}

				case "segment": {
					parser.require(XmlPullParser.START_TAG, null, "segment");
					// Each field stays null unless its child element appears; a repeated child
					// overwrites the earlier value.
					Duration startOffset = null;
					String title = null;
					String artist = null;
					String album = null;

					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) continue;
						String t = parser.getName();
						switch (t) {
							case "startTime": {
								try {
									// msec is milliseconds, e.g. "90000" becomes 90 seconds; empty
									// or absent gives null, and non-numeric text leaves the
									// previous value in place.
									String milliseconds = parser.getAttributeValue(
											null, "msec");
									if (TextUtils.isEmpty(milliseconds)) {
										startOffset = null;
									} else {
										startOffset = Duration.ofMillis(
												Long.parseLong(milliseconds));
									}
								} catch (NumberFormatException e) {
									// Do nothing
								} finally {
									AppHelpers.skipCurrentTag(parser);
								}
								break;
							}

							case "artist": {
								// nextText leaves the parser on this element's end tag, which
								// keeps the inner loop in step.
								artist = parser.nextText().trim();
								break;
							}

							case "album": {
								album = parser.nextText().trim();
								break;
							}

							case "title": {
								title = parser.nextText().trim();
								break;
							}

							default: {
								AppHelpers.skipCurrentTag(parser);
								break;
							}
						}
					}

					// If _all_ of the fields we got are null, then there's
					// probably something wrong with the XML and we shouldn't
					// continue on like this.
					Segment segment = null;
					// One non-null field, e.g. only an artist, is enough to keep the segment.
					if (startOffset != null || title != null || artist != null || album != null) {
						segment = new Segment(startOffset, title, artist, album);
					}

					// If we have a segment without a predefined start offset
					// then it means the Playlist occurred right at the start,
					// we need to add that information manually.
					if (segment != null) {
						// Only an ARCHIVE playlist's first collected segment gets Duration.ZERO;
						// Segment's fields are final, so a new one is built.
						if (segment.startOffset == null
								&& mode == PlaylistType.ARCHIVE
								&& result.isEmpty()) {
							segment = new Segment(Duration.ZERO, segment.title, segment.artist, segment.album);
						}

						// Drop the start offset when an earlier segment
						// already starts at or after it.
						Duration newStartOffset = segment.startOffset;
						if (newStartOffset != null) {
							// Walks the collected segments' start offsets, skipping null ones, and
							// compares each with the new offset.
							LazyIterator durations = new LazyIterator<>(result);
							ObjMap mapping = new ObjMap<>(
									durations,
									StartOffsetGetter.INSTANCE
							);
							ObjFilter filtered
									= new ObjFilter<>(mapping, Predicate.Util.notNull());
							boolean shouldPrune = false;
							while (filtered.hasNext()) {
								// E.g. an earlier 120 s against a new 90 s prunes, and so does an
								// equal 90 s; an earlier 60 s keeps 90 s.
								if (((Duration) filtered.next()).compareTo(newStartOffset) >= 0) {
									shouldPrune = true;
									break;
								}
							}

							if (shouldPrune) {
								// The segment is still kept, only with a null offset.
								segment = new Segment(null, segment.title, segment.artist, segment.album);
							}
						}

						// Remove duplicates/matches.
						if (result.isEmpty() || !segment.equals(result.get(result.size() - 1))) {
							// Added only when it differs from the last kept segment, so
							// back-to-back duplicates collapse while a repeat after a different
							// segment stays.
							result.add(segment);
						}
					}
					break;
				}

				default: {
					AppHelpers.skipCurrentTag(parser);
					break;
				}
			}
		}

		// The list is trimmed and wrapped read-only; a SegmentList is returned even when no
		// segment was found.
		result.trimToSize();
		return new SegmentList(Collections.unmodifiableList(result), playlistUri);
	}

	/**
	 * Corresponds with Live show or Archived show.
	 */
	public static enum PlaylistType {
		ARCHIVE,
		ONGOING
	}

	public static final class Segment implements Parcelable {

		/**
		 * Compiled once when the class loads and shared by every constructor call.
		 */
		public static final List<Pattern> setBreakPatterns;

		static {
			// The first pattern captures any text after "over" as title; the second matches the
			// bare phrase and has no title group.
			Stream patterns = Stream.of(new String[]{
					"^(?<setBreak>Your DJ speaks) over\\s*(?<title>.*)$",
					"^(?<setBreak>Your DJ speaks)$"
			});
			Iterator compiled = new ObjMap<>(patterns.iterator(), (Function<String, Pattern>) Pattern::compile);
			Collector collector = Collectors.toUnmodifiableList();
			// Drives the Collector by hand: supplier, accumulator per pattern, then finisher only
			// when one exists.
			Object container = ((Collector) collector).supplier().get();
			while (compiled.hasNext()) {
				Object pattern = compiled.next();
				((Collector) collector).accumulator().accept(container, pattern);
			}
			Function finisher = ((Collector) collector).finisher();
			setBreakPatterns = (List<Pattern>) (finisher != null ? finisher.apply(container) : container);
		}

		public final Duration startOffset;
		public final String title;
		public final String artist;
		public final String album;
		public final boolean setBreak;

		/**
		 * Keeps offset, artist and album as given; title and setBreak are derived from the raw
		 * title.
		 */
		public Segment(Duration startOffset, String title, String artist, String album) {
			this.startOffset = startOffset;
			this.artist = artist;
			this.album = album;

			// Titles such as 'Your DJ speaks' or 'Your DJ speaks over ...'
			// mark a set break; a title following 'over' replaces the
			// whole title.
			List<Map<String, String>> result = null;
			if (title != null) {
				Stream patterns = Stream.of(setBreakPatterns);
				// Takes the named groups of the first pattern whose find succeeds; with ^ and $
				// anchors the whole title must match, and result stays null when none match or the
				// title is null.
				ObjMap matchers = new ObjMap<>(patterns.iterator(), new TermMapper(title));
				ObjFilter matching = new ObjFilter<>(matchers, (Predicate<Matcher>) Matcher::find);
				Iterator groups = new ObjMap<>(matching, (Function<Matcher, List>) Matcher::namedGroups);
				Optional first;
				if (groups.hasNext()) {
					Object found = groups.next();
					first = Optional.of(found);
				} else {
					first = Optional.empty();
				}
				result = (List<Map<String, String>>) first.orElse(null);
			}

			boolean setBreak = false;
			if (result != null) {
				// E.g. "Your DJ speaks over Blue Song" sets setBreak and makes the title "Blue
				// Song"; "Your DJ speaks over " keeps the full title because the captured text
				// trims to empty.
				for (Map<String, String> group : result) {
					for (Map.Entry<String, String> entry : group.entrySet()) {
						switch (entry.getKey()) {
							case "title": {
								String newValue = entry.getValue().trim();
								if (!TextUtils.isEmpty(newValue)) {
									title = newValue;
								}
								break;
							}

							case "setBreak": {
								setBreak = true;
								break;
							}
						}
					}
				}
			}
			this.title = title;
			this.setBreak = setBreak;
		}

		@Override
		public String toString() {
			return "Segment{" +
					"startOffset=" + startOffset +
					", title='" + title + '\'' +
					", artist='" + artist + '\'' +
					", album='" + album + '\'' +
					", setBreak=" + setBreak +
					'}';
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// A null offset is written as -1, which the Parcel constructor reads back as null, so
			// any negative offset also returns as null; field order must match that constructor.
			parcel.writeLong(this.startOffset == null ? -1 : this.startOffset.toMillis());
			parcel.writeString(this.title);
			parcel.writeString(this.artist);
			parcel.writeString(this.album);
			parcel.writeInt(this.setBreak ? 1 : 0);
		}

		@SuppressWarnings("ConstantConditions")
		private Segment(Parcel in) {
			long contextUriInt = in.readLong();
			// Reads fields in the order writeToParcel wrote them; setBreak is restored as stored,
			// not re-derived from the title.
			this.startOffset = contextUriInt < 0 ? null : Duration.ofMillis(contextUriInt);
			this.title = in.readString();
			this.artist = in.readString();
			this.album = in.readString();
			this.setBreak = in.readInt() != 0;
		}

		/**
		 * Lets Android rebuild single Segments and Segment arrays from a Parcel.
		 */
		public static final Creator<Segment> CREATOR = new Creator<Segment>() {
			@Override
			public Segment createFromParcel(Parcel source) {
				return new Segment(source);
			}

			@Override
			public Segment[] newArray(int size) {
				return new Segment[size];
			}
		};

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Requires the exact class; all five fields are compared, the same ones hashCode uses,
			// so equal segments hash alike.
			if (o == null || Segment.class != o.getClass()) return false;
			Segment that = (Segment) o;
			return setBreak == that.setBreak
					&& Objects.equals(startOffset, that.startOffset)
					&& Objects.equals(title, that.title)
					&& Objects.equals(artist, that.artist)
					&& Objects.equals(album, that.album);
		}

		@Override
		public int hashCode() {
			return Objects.hash(startOffset, title, artist, album, setBreak);
		}
	}

	public static final class SegmentList {

		public final List<Segment> segments;
		public final Uri playlistUri;

		public SegmentList(List<Segment> segments, Uri playlistUri) {
			// An empty list is swapped for Collections.emptyList(); any other list is kept as
			// passed, not copied.
			this.segments = segments.isEmpty() ? Collections.emptyList() : segments;
			this.playlistUri = playlistUri;
		}

		@Override
		public String toString() {
			return "Segments{" +
					"segments=" + segments +
					", playlistUri=" + playlistUri +
					'}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || SegmentList.class != o.getClass()) return false;
			SegmentList that = (SegmentList) o;
			return Objects.equals(segments, that.segments)
					&& Objects.equals(playlistUri, that.playlistUri);
		}

		@Override
		public int hashCode() {
			return Objects.hash(segments, playlistUri);
		}
	}
}
