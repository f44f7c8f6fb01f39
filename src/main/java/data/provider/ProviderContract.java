/*
 * Builds the content URIs and MIME types that address the app's content provider tables, all under
 * one content-scheme root with a single authority. Each nested table class appends its table name
 * as one path segment to that root and forms its MIME types from the same name. As a result a
 * table's URI and its types always share one table name. Items, Queue and Shows expose three of
 * those URIs under other names, and toAlias flattens a ColumnSpec's table-qualified name into an
 * underscore alias.
 */
package data.provider;

import android.net.Uri;
import android.text.TextUtils;

import util.ArrayUtils;

public final class ProviderContract
{
    public static final Uri CONTENT_URI = new Uri.Builder().scheme("content").authority("com.dalrato.wfmu.provider").build();

    // Underscore-prefixed alias of the qualified column name, with dots replaced by underscores
    public static String toAlias(ColumnSpec columnSpec) {
        // For example, PlaylistEntryColumns.SORT_ORDER has the qualified name
        // "playlist_entries.sort_order", which the replace turns into
        // "playlist_entries_sort_order" before the underscore is put in front.
        String qualifiedName = columnSpec.qualifiedName();
        return ArrayUtils.newStringBuilder("_").append(qualifiedName.replace('.', '_')).toString();
    }

    /**
     * qualifiedName returns "table.column"; toAlias relies on the dot as the only separator.
     */
    public interface ColumnSpec {

        /**
         * Each enum in this package builds it by joining its table name and its lowercased
         * constant name with a dot.
         */
        String qualifiedName();
    }

    public static final class PlaylistEntries {
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("playlist_entries").build();
        /**
         * Dot-joins "vnd", the authority and the table name; the two types below put the Android
         * cursor prefixes in front, dir for a set of rows and item for a single row.
         */
        public static final String MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "playlist_entries" });
        public static final String CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", MIME_BASE });
        public static final String CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", MIME_BASE });
    }
    
    public static final class SegmentBookmarks
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("segment_bookmarks").build();
            // Must stay ahead of the two type strings: they read MIME_BASE through the class name,
            // which compiles even before it is assigned, and a null there would be joined in as
            // the text "null".
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "segment_bookmarks" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", SegmentBookmarks.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", SegmentBookmarks.MIME_BASE });
        }
    }
    
    public static final class EpisodeBookmarks
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("episode_bookmarks").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "episode_bookmarks" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", EpisodeBookmarks.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", EpisodeBookmarks.MIME_BASE });
        }
    }
    
    public static final class ShowBookmarks
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            // This same Uri object is also published as Shows.CONTENT_URI.
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("show_bookmarks").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "show_bookmarks" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", ShowBookmarks.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", ShowBookmarks.MIME_BASE });
        }
    }
    
    public static final class HistoryEpisodes
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("history_episodes").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "history_episodes" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", HistoryEpisodes.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", HistoryEpisodes.MIME_BASE });
        }
    }
    
    public static final class HistorySegments
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            // The path segment matches the history_segments table that HistorySegmentColumns
            // qualifies its names with.
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("history_segments").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "history_segments" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", HistorySegments.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", HistorySegments.MIME_BASE });
        }
    }
    
    public static final class Segments
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            // This same Uri object is also published as Queue.CONTENT_URI.
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("segments").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "segments" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", Segments.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", Segments.MIME_BASE });
        }
    }
    
    public static final class Playlists
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("playlists").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "playlists" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", Playlists.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", Playlists.MIME_BASE });
        }
    }

    public static final class ArchivedEpisodes
    {
        public static final Uri CONTENT_URI;
        public static final String CONTENT_TYPE_DIR;
        public static final String CONTENT_TYPE_ITEM;
        public static final String MIME_BASE;
        
        static {
            // The path segment matches the archived_episodes table that ArchivedEpisodeColumns
            // qualifies its names with.
            CONTENT_URI = ProviderContract.CONTENT_URI.buildUpon().appendPath("archived_episodes").build();
            MIME_BASE = TextUtils.join(".", new String[] { "vnd", "com.dalrato.wfmu.provider", "archived_episodes" });
            CONTENT_TYPE_DIR = TextUtils.join("/", new String[] { "vnd.android.cursor.dir", ArchivedEpisodes.MIME_BASE });
            CONTENT_TYPE_ITEM = TextUtils.join("/", new String[] { "vnd.android.cursor.item", ArchivedEpisodes.MIME_BASE });
        }
    }

    /**
     * The player's observers watch these with notifyForDescendants: Items is the playlist entries
     * table, Queue the segments of the entries, Shows the show bookmarks.
     */
    public static final class Items
    {
        /**
         * Holds the same Uri object as PlaylistEntries.CONTENT_URI, so comparing against either
         * gives the same result; reading it first initializes PlaylistEntries.
         */
        public static final Uri CONTENT_URI = PlaylistEntries.CONTENT_URI;
    }

    public static final class Queue
    {
        /**
         * Holds the same Uri object as Segments.CONTENT_URI.
         */
        public static final Uri CONTENT_URI = Segments.CONTENT_URI;
    }

    public static final class Shows
    {
        /**
         * Holds the same Uri object as ShowBookmarks.CONTENT_URI.
         */
        public static final Uri CONTENT_URI = ShowBookmarks.CONTENT_URI;
    }
    
}
