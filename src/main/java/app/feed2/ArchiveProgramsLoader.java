/*
 * Builds the request URL recent_archive_programs.php?xml=1, then parses the response from a
 * schedule root element. Each show child goes to ScheduleLoader.parseShow, any other child is
 * skipped, and the collected shows are returned as a list.
 */
package app.feed2;

import android.content.Context;

import com.dalrato.wfmu.app.WFMUApplication;

import app.feed.XmlLoader;

import app.util.AppHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import okhttp3.HttpUrl;

/**
 * Loads the list of programs that have recent archives.
 */
public final class ArchiveProgramsLoader extends XmlLoader {
    public ArchiveProgramsLoader(Context context) {
        super(context);

        final HttpUrl.Builder urlBuilder = WFMUApplication.newWfmuUrlBuilder();
        urlBuilder.addPathSegment("recent_archive_programs.php");
        urlBuilder.addQueryParameter("xml", String.valueOf(1));
        final HttpUrl httpUrl = urlBuilder.build();

        // The URL is stored while holding this loader's monitor, so threads that read request
        // under the same lock see the finished value.
        synchronized (this) {
            request = httpUrl;
        }
    }

    @Override
    public Object parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // require throws XmlPullParserException unless the parser is on a schedule START_TAG, so
        // the caller must position it on the root first.
        parser.require(XmlPullParser.START_TAG, null, "schedule");

        final ArrayList<ScheduleLoader.Show> shows = new ArrayList<>();

        // The loop ends at the next END_TAG at this level. That is the closing schedule tag only
        // if parseShow and skipCurrentTag each consume their child's whole subtree.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String tag = parser.getName();

            switch (tag) {
                case "show":
                    final ScheduleLoader.Show show = ScheduleLoader.parseShow(parser);
                    // A null from parseShow means the show was not added, so it is simply dropped.
                    if (show != null) {
                        shows.add(show);
                    }
                    break;

                default:
                    AppHelpers.skipCurrentTag(parser);
                    break;
            }
        }

        // Trim the extra space
        shows.trimToSize();

        // Read-only view of the list
        return Collections.unmodifiableList(shows);
    }
}
