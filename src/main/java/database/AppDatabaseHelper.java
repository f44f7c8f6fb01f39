/*
 * Defines the app's SQLite schema and creates or migrates it through SQLiteOpenHelper. Each nested
 * table class builds its DDL once, either in a static initializer or on demand, from the
 * column-name enums. Its create method runs that DDL inside its own transaction. onCreate runs
 * every table's create inside one outer transaction, so the fresh schema is built as a single
 * unit. onUpgrade applies one guarded step per schema version, so a database several versions
 * behind gets each missing step in ascending order. onConfigure turns on foreign keys, so the
 * cascade and SET NULL clauses declared here apply to the inserts, updates and deletes that
 * follow.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.threeten.bp.Instant;

import data.provider.ArchivedEpisodeColumns;
import data.provider.EpisodeBookmarkColumns;
import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;
import data.provider.ShowBookmarkColumns;

/**
 * Owns the database file and its version; callers get connections through the inherited
 * getReadableDatabase/getWritableDatabase, which decide whether onCreate, onUpgrade or onDowngrade
 * runs.
 */
public final class AppDatabaseHelper extends SQLiteOpenHelper {
  /**
   * File name of the database in the app's private database directory; changing it opens a new,
   * empty database instead of migrating the existing one.
   */
  private static final String DATABASE_NAME = "app.db";

  /**
   * Schema version compared with the version stored in the file. onUpgrade has guarded steps for
   * versions 2 through 5, so raising this number needs a matching new step there.
   */
  private static final int DATABASE_VERSION = 5;

  public AppDatabaseHelper(final @NonNull Context context) {
    // Passes no cursor factory and no error handler, so the platform defaults are used for both.
    super(context, DATABASE_NAME, null, DATABASE_VERSION, null);
  }

  /**
   * Runs before onCreate, onUpgrade and onOpen on every connection, so the constraint setting is
   * already in force during schema creation and migrations.
   */
  @Override
  public void onConfigure(final @NonNull SQLiteDatabase db) {
    // Enables foreign key constraints so that the ON UPDATE / ON DELETE cascades take effect.
    db.setForeignKeyConstraintsEnabled(true);
  }

  @Override
  public void onCreate(final @NonNull SQLiteDatabase db) {
    // The outer transaction wraps the nested create calls. If any step throws,
    // setTransactionSuccessful is never reached and every table created so far is rolled back, so
    // the app never opens a half-built schema.
    db.beginTransaction();

    try {
      // The playlists table comes first because its create method also inserts the default
      // playlist row. Later tables declare foreign keys to it, and SQLite checks those keys when
      // rows are written, not when tables are created.
      PlaylistsTable.create(db);
      PlaylistEntriesTable.create(db);
      SegmentsTable.create(db);
      HistorySegmentsTable.create(db);
      HistoryEpisodesTable.create(db);
      ShowBookmarksTable.create(db);
      EpisodeBookmarksTable.create(db);
      SegmentBookmarksTable.create(db);
      ArchivedEpisodesTable.create(db);

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * The default SQLiteOpenHelper behaviour throws when the stored version is newer than
   * DATABASE_VERSION. Returning early for version 2 leaves every table as it is, and the helper
   * then records the lower version.
   */
  @Override
  public void onDowngrade(final @NonNull SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // A downgrade from version 2 is tolerated; any other downgrade is left to the default handling.
    if (oldVersion == 2) {
      return;
    }

    super.onDowngrade(db, oldVersion, newVersion);
  }

  @Override
  public void onUpgrade(final @NonNull SQLiteDatabase db, final int oldVersion, final int newVersion) {
    // Each step checks both bounds, so exactly the steps between the two versions run, lowest
    // first. For example, upgrading from 1 to 5 runs all four blocks, while upgrading from 3 to 5
    // runs only the version 4 and version 5 blocks.
    if (newVersion >= 2 && oldVersion < 2) {
      // segment_bookmarks does not exist before version 2; the IF NOT EXISTS in its DDL keeps this
      // harmless if the table is already there.
      SegmentBookmarksTable.create(db);
    }

    if (newVersion >= 3 && oldVersion < 3) {
      // A database at version 3 or later already has this column, because onCreate builds
      // playlists from createTable, which includes it. SQLite rejects ADD COLUMN for a column that
      // already exists, so this must run only for older files.
      db.execSQL(PlaylistsTable.addAutoDownloadColumnSql);
    }

    if (newVersion >= 4 && oldVersion < 4) {
      // Builds the ADD COLUMN clause for the playlist a show bookmark enqueues into; the column
      // gets no constraint here.
      final var addColumnSql = String.format(
          "ADD COLUMN %s INTEGER",
          ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName());

      // Gives the old table the new column, filled with NULL for every existing row, so the copy
      // below has a value to select for it. ALTER TABLE cannot add the table-level foreign key,
      // which is why the table is rebuilt afterwards.
      db.execSQL(String.format("ALTER TABLE %s %s", "show_bookmarks", addColumnSql));

      // Rebuild the show bookmarks table through a temporary table, then verify the foreign keys.
      db.beginTransaction();
      try {
        // Fixed name of the scratch table; it exists only between its creation and the rename
        // below.
        final var tempTableName = "show_bookmarks_temp_table";
        // Builds the temporary table from the same definition that create uses. It therefore has
        // the final column list, the UNIQUE show id and the foreign key to playlists with ON
        // DELETE SET NULL.
        db.execSQL(ShowBookmarksTable.buildShowsTableSql(tempTableName));

        // INSERT without a column list fills the new table by position, so this list must match
        // the count and order of the columns that ShowBookmarksTable.buildShowsTableSql creates.
        // Reordering either side silently copies values into the wrong columns.
        db.execSQL(
            String.format(
                "INSERT INTO %s SELECT %s FROM %s;",
                tempTableName,
                TextUtils.join(
                    ", ",
                    new String[] {
                        ShowBookmarkColumns._ID.columnName(),
                        ShowBookmarkColumns.SHOW_ID.columnName(),
                        ShowBookmarkColumns.TITLE.columnName(),
                        ShowBookmarkColumns.SORT_TITLE.columnName(),
                        ShowBookmarkColumns.DJ_NAMES.columnName(),
                        ShowBookmarkColumns.DESCRIPTION.columnName(),
                        ShowBookmarkColumns.ART_URI.columnName(),
                        ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(),
                        ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName(),
                        ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName(),
                        ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName()}),
                "show_bookmarks"));
        // Drops the old table once its rows are copied. archived_episodes, the only table
        // referencing show_bookmarks, is created only by the version 5 step, which runs after this
        // one, so no child rows depend on the dropped table at this point.
        db.execSQL(String.format("DROP TABLE %s;", "show_bookmarks"));

        // Renaming gives the rebuilt table the original name, so queries and later foreign keys
        // that name show_bookmarks find the table with the constraint.
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", tempTableName, "show_bookmarks"));

        try (Cursor cursor = db.rawQuery("PRAGMA foreign_key_check;", null)) {
          // Throwing skips setTransactionSuccessful, so the finally block's endTransaction rolls
          // back the copy, drop and rename. The copied column is all NULL, and NULL never violates
          // a foreign key, so a failure here points to rows in other tables.
          if (cursor != null && cursor.getCount() > 0) {
            throw new SQLException("foreign_key_check failed");
          }
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }

    if (newVersion >= 5 && oldVersion < 5) {
      // Must run after the version 4 step, because archived_episodes references
      // show_bookmarks.show_id and relies on the UNIQUE constraint that the rebuilt table gives
      // that column.
      ArchivedEpisodesTable.create(db);
    }
  }

  /**
   * Holds the playlists DDL and the version 3 column addition; create also seeds the default
   * playlist.
   */
  public static final class PlaylistsTable {
    public static final String createTable;
    /**
     * Used only by onUpgrade for databases older than version 3; fresh databases get the column
     * from createTable.
     */
    public static final String addAutoDownloadColumnSql;

    static {
      // Joining a one-element array returns that element unchanged, so the newline separator never
      // appears. The table has a NOT NULL creation date in epoch seconds, and a nullable title and
      // auto-download flag.
      createTable = TextUtils.join(
          "\n",
          new String[] {
              String.format(
                  "CREATE TABLE IF NOT EXISTS %s ( %s );",
                  "playlists",
                  TextUtils.join(
                      ", ",
                      new String[] {
                          String.format("%s INTEGER", PlaylistColumns._ID.columnName()),
                          String.format("%s TEXT", PlaylistColumns.TITLE.columnName()),
                          String.format("%s INTEGER NOT NULL", PlaylistColumns.DATE_CREATED.columnName()),
                          String.format("%s INTEGER", PlaylistColumns.AUTO_DOWNLOAD.columnName()),
                          String.format("PRIMARY KEY (%s)", PlaylistEntryColumns._ID.columnName())}))});

      // Produces a single ALTER TABLE statement; as with createTable, the one-element join adds
      // nothing.
      addAutoDownloadColumnSql = TextUtils.join(
          "\n",
          new String[] {
              String.format(
                  "ALTER TABLE %s %s",
                  "playlists",
                  String.format("ADD COLUMN %s INTEGER", PlaylistColumns.AUTO_DOWNLOAD.columnName()))});
    }

    /**
     * Runs its own transaction; when called from onCreate it is nested in the outer one, and a
     * failure rolls back both.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        db.execSQL(createTable);

        // Makes sure the default playlist exists.
        for (final Long defaultPlaylistId : new Long[] {0L}) {
          // The initial capacity matches the two columns set; title and the auto-download flag
          // stay NULL.
          final var values = new ContentValues(2);
          values.put(PlaylistColumns._ID.columnName(), defaultPlaylistId);
          // Records creation time as whole epoch seconds, dropping any sub-second part of the
          // clock value.
          values.put(PlaylistColumns.DATE_CREATED.columnName(), Instant.now().getEpochSecond());
          // CONFLICT_IGNORE skips the insert when a playlist with id 0 already exists, so a
          // repeated call neither fails nor overwrites the original creation date.
          db.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Holds the DDL for episodes queued in playlists, plus two indexes scoped by playlist.
   */
  public static final class PlaylistEntriesTable {
    public static final String createTable;
    public static final String createIndex;
    public static final String createSortOrderIndex;

    static {
      // playlist_id, sort_order, source_url and date_published are NOT NULL. The foreign key
      // cascades, so deleting a playlist deletes its entries and changing a playlist id moves its
      // entries with it. This happens only because onConfigure enables foreign keys.
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "playlist_entries",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", PlaylistEntryColumns._ID.columnName()),
                  String.format("%s INTEGER NOT NULL", PlaylistEntryColumns.PLAYLIST_ID.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.EPISODE_ID.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.ARCHIVE_ID.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.SEGMENTS_URL.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.INFO_URL.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.SHOW_ID.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.TITLE.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.SUBTITLE.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.DESCRIPTION.columnName()),
                  String.format("%s INTEGER NOT NULL", PlaylistEntryColumns.SORT_ORDER.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.MEDIA_POSITION.columnName()),
                  String.format("%s TEXT NOT NULL", PlaylistEntryColumns.SOURCE_URL.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.MEDIA_DURATION.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.DATE_PLAYED.columnName()),
                  String.format("%s INTEGER NOT NULL", PlaylistEntryColumns.DATE_PUBLISHED.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.DATE_SEGMENTS_UPDATED.columnName()),
                  String.format("%s INTEGER", PlaylistEntryColumns.DOWNLOAD_ID.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.LOCAL_URI.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.ART_URI.columnName()),
                  String.format("%s TEXT", PlaylistEntryColumns.WARNING_MESSAGE.columnName()),
                  String.format("PRIMARY KEY (%s)", PlaylistEntryColumns._ID.columnName()),
                  String.format(
                      "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE",
                      PlaylistEntryColumns.PLAYLIST_ID.columnName(), "playlists",
                      PlaylistColumns._ID.columnName())}));

      // _id is already the primary key, so the pair can never collide and the unique flag never
      // rejects a row. The index orders entries by playlist for lookups filtered on playlist_id.
      createIndex = String.format(
          "CREATE UNIQUE INDEX IF NOT EXISTS %s on %s (%s);",
          "idx_playlist_entries",
          "playlist_entries",
          TextUtils.join(
              ", ",
              new String[] {
                  PlaylistEntryColumns.PLAYLIST_ID.columnName(), PlaylistEntryColumns._ID.columnName()}));

      // Not unique, so two entries in one playlist may share a sort order. The index serves
      // listing one playlist's entries in ascending sort order.
      createSortOrderIndex = String.format(
          "CREATE INDEX IF NOT EXISTS %s on %s (%s);",
          "idx_playlist_entries_sort_order",
          "playlist_entries",
          TextUtils.join(
              ", ",
              new String[] {
                  PlaylistEntryColumns.PLAYLIST_ID.columnName(),
                  PlaylistEntryColumns.SORT_ORDER.columnName() + " ASC"}));
    }

    /**
     * Runs the table statement before the index statements, since an index needs its table. Each
     * statement uses IF NOT EXISTS, so a repeated call changes nothing.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex, createSortOrderIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  public static final class SegmentsTable {
    public static final String createTable;
    public static final String createIndex;
    public static final String createStartOffsetIndex;

    static {
      // Each segment belongs to one playlist entry through a NOT NULL key with cascading delete.
      // Removing playlist 0 deletes its entries, and with them every segment of those entries.
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "segments",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", SegmentColumns._ID.columnName()),
                  String.format("%s INTEGER NOT NULL", SegmentColumns.PLAYLIST_ENTRY_ID.columnName()),
                  String.format("%s INTEGER NOT NULL", SegmentColumns.SORT_ORDER.columnName()),
                  String.format("%s INTEGER", SegmentColumns.START_OFFSET.columnName()),
                  String.format("%s TEXT", SegmentColumns.TITLE.columnName()),
                  String.format("%s TEXT", SegmentColumns.ARTIST.columnName()),
                  String.format("%s TEXT", SegmentColumns.ALBUM.columnName()),
                  String.format("%s INTEGER", SegmentColumns.SET_BREAK.columnName()),
                  String.format("%s TEXT", SegmentColumns.ART_URI.columnName()),
                  String.format("%s TEXT", SegmentColumns.LABEL.columnName()),
                  String.format("%s INTEGER", SegmentColumns.YEAR.columnName()),
                  String.format("%s TEXT", SegmentColumns.COMMENTS.columnName()),
                  String.format("%s INTEGER", SegmentColumns.NEW_RELEASE.columnName()),
                  String.format(
                      "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE",
                      SegmentColumns.PLAYLIST_ENTRY_ID.columnName(), "playlist_entries",
                      PlaylistEntryColumns._ID.columnName()),
                  String.format("PRIMARY KEY (%s)", SegmentColumns._ID.columnName())}));

      // The index includes _id, which is unique by itself, so it never rejects duplicate sort
      // orders within an entry. It serves reading an entry's segments in order.
      createIndex = String.format(
          "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_segments",
          "segments",
          TextUtils.join(
              ", ",
              new String[] {
                  SegmentColumns.PLAYLIST_ENTRY_ID.columnName(),
                  SegmentColumns.SORT_ORDER.columnName() + " ASC",
                  SegmentColumns._ID.columnName()}));

      // Serves finding segments by their start offset within one entry.
      createStartOffsetIndex = String.format(
          "CREATE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_segments_start_offset",
          "segments",
          TextUtils.join(
              ", ",
              new String[] {
                  SegmentColumns.PLAYLIST_ENTRY_ID.columnName(),
                  SegmentColumns.START_OFFSET.columnName() + " ASC"}));
    }

    /**
     * Same pattern as the other create methods: the table first, then both indexes, in one nested
     * transaction.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex, createStartOffsetIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  public static final class HistorySegmentsTable {
    public static final String createTable;
    public static final String createIndex;

    static {
      // History segments hang off a history episode with cascading delete, so removing an episode
      // from history removes its played segments too.
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "history_segments",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", HistorySegmentColumns._ID.columnName()),
                  String.format("%s INTEGER NOT NULL", HistorySegmentColumns.HISTORY_EPISODE_ID.columnName()),
                  String.format("%s INTEGER NOT NULL", HistorySegmentColumns.DATE_PLAYED.columnName()),
                  String.format("%s INTEGER", HistorySegmentColumns.START_OFFSET.columnName()),
                  String.format("%s TEXT", HistorySegmentColumns.TITLE.columnName()),
                  String.format("%s TEXT", HistorySegmentColumns.ARTIST.columnName()),
                  String.format("%s TEXT", HistorySegmentColumns.ALBUM.columnName()),
                  String.format("%s TEXT", HistorySegmentColumns.ART_URI.columnName()),
                  String.format(
                      "FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE",
                      HistorySegmentColumns.HISTORY_EPISODE_ID.columnName(), "history_episodes",
                      HistoryEpisodeColumns._ID.columnName()),
                  String.format("PRIMARY KEY (%s)", HistorySegmentColumns._ID.columnName())}));

      // Rejects a second row with the same episode, title, artist and album. SQLite treats NULLs
      // as distinct in unique indexes, so a row with a NULL in any of those columns never counts
      // as a duplicate.
      createIndex = String.format(
          "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_history_segments",
          "history_segments",
          TextUtils.join(
              ", ",
              new String[] {
                  HistorySegmentColumns.HISTORY_EPISODE_ID.columnName(),
                  HistorySegmentColumns.TITLE.columnName(),
                  HistorySegmentColumns.ARTIST.columnName(),
                  HistorySegmentColumns.ALBUM.columnName()}));
    }

    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  public static final class HistoryEpisodesTable {
    public static final String createTable;
    public static final String createIndex;

    static {
      // Only date_published is NOT NULL. The archive, episode and show identifiers are all
      // nullable, which matters for the unique index below.
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "history_episodes",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", HistoryEpisodeColumns._ID.columnName()),
                  String.format("%s INTEGER", HistoryEpisodeColumns.ARCHIVE_ID.columnName()),
                  String.format("%s INTEGER", HistoryEpisodeColumns.EPISODE_ID.columnName()),
                  String.format("%s TEXT", HistoryEpisodeColumns.SHOW_ID.columnName()),
                  String.format("%s TEXT", HistoryEpisodeColumns.TITLE.columnName()),
                  String.format("%s TEXT", HistoryEpisodeColumns.SUBTITLE.columnName()),
                  String.format("%s INTEGER NOT NULL", HistoryEpisodeColumns.DATE_PUBLISHED.columnName()),
                  String.format("%s TEXT", HistoryEpisodeColumns.SEGMENTS_URL.columnName()),
                  String.format("%s TEXT", HistoryEpisodeColumns.INFO_URL.columnName()),
                  String.format("%s TEXT", HistoryEpisodeColumns.ART_URL.columnName()),
                  String.format("PRIMARY KEY (%s)", HistoryEpisodeColumns._ID.columnName())}));

      // Uniqueness covers all four columns, but because NULLs count as distinct, two rows that
      // both have a NULL archive id can coexist even if the other three values match.
      createIndex = String.format(
          "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_history_episodes",
          "history_episodes",
          TextUtils.join(
              ", ",
              new String[] {
                  HistoryEpisodeColumns.ARCHIVE_ID.columnName(),
                  HistoryEpisodeColumns.EPISODE_ID.columnName(),
                  HistoryEpisodeColumns.SHOW_ID.columnName(),
                  HistoryEpisodeColumns.DATE_PUBLISHED.columnName()}));
    }

    /**
     * Creates the table and then its unique index inside one nested transaction.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Unlike the other tables, the DDL is built on demand from a table name, so the version 4
   * migration can create an identical table under a temporary name.
   */
  public static final class ShowBookmarksTable {
    public static String buildShowsTableSql(final String tableName) {
      // The column order here must match the copy list in onUpgrade. show_id is UNIQUE, which lets
      // archived_episodes use it as a foreign key parent. Both subscription flags default to 0.
      // Deleting a playlist sets ENQUEUE_PLAYLIST_ID to NULL on the bookmarks that pointed to it,
      // instead of deleting those bookmarks.
      final String[] columnDefs = new String[] {
          String.format("%s INTEGER", ShowBookmarkColumns._ID.columnName()),
          String.format("%s TEXT NOT NULL UNIQUE", ShowBookmarkColumns.SHOW_ID.columnName()),
          String.format("%s TEXT", ShowBookmarkColumns.TITLE.columnName()),
          String.format("%s TEXT", ShowBookmarkColumns.SORT_TITLE.columnName()),
          String.format("%s TEXT", ShowBookmarkColumns.DJ_NAMES.columnName()),
          String.format("%s TEXT", ShowBookmarkColumns.DESCRIPTION.columnName()),
          String.format("%s TEXT", ShowBookmarkColumns.ART_URI.columnName()),
          String.format("%s INTEGER", ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName()),
          String.format("%s INTEGER NOT NULL DEFAULT 0", ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName()),
          String.format("%s INTEGER NOT NULL DEFAULT 0", ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName()),
          String.format("%s INTEGER", ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName()),
          String.format("PRIMARY KEY (%s)", ShowBookmarkColumns._ID.columnName()),
          String.format("FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE SET NULL",
                  ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName(), "playlists", PlaylistColumns._ID.columnName())
      };

      // Example: with tableName show_bookmarks_temp_table the result is CREATE TABLE IF NOT EXISTS
      // show_bookmarks_temp_table ( ... ); with the columns joined by a comma and a space.
      return String.format("CREATE TABLE IF NOT EXISTS %s ( %s );", tableName, TextUtils.join(", ", columnDefs));
    }

    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        // Always builds the table under its real name; the temporary name is used only by the
        // migration.
        for (final String sql : new String[] {buildShowsTableSql("show_bookmarks")}) {
          db.execSQL(sql);
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Holds the DDL for bookmarked episodes; the table has no foreign keys, so its rows are not tied
   * to playlists or show bookmarks.
   */
  public static final class EpisodeBookmarksTable {
    public static final String createTable;
    public static final String createIndex;

    static {
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "episode_bookmarks",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", EpisodeBookmarkColumns._ID.columnName()),
                  String.format("%s INTEGER NOT NULL", EpisodeBookmarkColumns.ARCHIVE_ID.columnName()),
                  String.format("%s INTEGER NOT NULL", EpisodeBookmarkColumns.EPISODE_ID.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.SHOW_ID.columnName()),
                  String.format("%s TEXT NOT NULL", EpisodeBookmarkColumns.LINK_URI.columnName()),
                  String.format("%s INTEGER NOT NULL", EpisodeBookmarkColumns.DATE_PUBLISHED.columnName()),
                  String.format("%s INTEGER NOT NULL", EpisodeBookmarkColumns.DATE_ADDED.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.PROGRAM_TITLE.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.DJ_NAMES.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.DESCRIPTION.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.INFO_URI.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.SEGMENTS_URI.columnName()),
                  String.format("%s TEXT", EpisodeBookmarkColumns.ART_URI.columnName()),
                  String.format("PRIMARY KEY (%s)", EpisodeBookmarkColumns._ID.columnName())}));

      // Both indexed columns are NOT NULL, so the NULL exemption never applies; inserting a second
      // bookmark with the same archive and episode ids fails.
      createIndex = String.format(
          "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_episode_bookmarks",
          "episode_bookmarks",
          TextUtils.join(
              ", ",
              new String[] {
                  EpisodeBookmarkColumns.ARCHIVE_ID.columnName(), EpisodeBookmarkColumns.EPISODE_ID.columnName()}));
    }

    /**
     * Creates the bookmark table and its unique index together inside one nested transaction.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  public static final class SegmentBookmarksTable {
    public static final String createTable;
    public static final String createIndex;

    static {
      // Stores a full copy of the segment, show and episode fields with no foreign keys, so the
      // bookmark keeps its data after the playlist entry or history row it came from is deleted.
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "segment_bookmarks",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", SegmentBookmarkColumns._ID.columnName()),
                  String.format("%s INTEGER NOT NULL", SegmentBookmarkColumns.DATE_ADDED.columnName()),
                  String.format("%s INTEGER", SegmentBookmarkColumns.START_OFFSET.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SEGMENT_TITLE.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SEGMENT_ARTIST.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SEGMENT_ALBUM.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SEGMENT_ART_URI.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.LABEL.columnName()),
                  String.format("%s INTEGER", SegmentBookmarkColumns.YEAR.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.COMMENTS.columnName()),
                  String.format("%s INTEGER", SegmentBookmarkColumns.NEW_RELEASE.columnName()),
                  String.format("%s INTEGER", SegmentBookmarkColumns.ARCHIVE_ID.columnName()),
                  String.format("%s INTEGER", SegmentBookmarkColumns.EPISODE_ID.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SHOW_ID.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SHOW_TITLE.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SHOW_SUBTITLE.columnName()),
                  String.format("%s INTEGER NOT NULL", SegmentBookmarkColumns.DATE_PUBLISHED.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SEGMENTS_URL.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.INFO_URL.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.EPISODE_ART_URL.columnName()),
                  String.format("%s TEXT", SegmentBookmarkColumns.SOURCE_URL.columnName()),
                  String.format("PRIMARY KEY (%s)", SegmentBookmarkColumns._ID.columnName())}));

      // Not unique, so the same track may be bookmarked more than once. The index serves lookups
      // by title, artist and album.
      createIndex = String.format(
          "CREATE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_segment_bookmarks",
          "segment_bookmarks",
          TextUtils.join(
              ", ",
              new String[] {
                  SegmentBookmarkColumns.SEGMENT_TITLE.columnName(),
                  SegmentBookmarkColumns.SEGMENT_ARTIST.columnName(),
                  SegmentBookmarkColumns.SEGMENT_ALBUM.columnName()}));
    }

    /**
     * Also called from onUpgrade for databases older than version 2, where IF NOT EXISTS keeps the
     * call harmless.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Holds the DDL for per-episode completion state, keyed to a bookmarked show.
   */
  public static final class ArchivedEpisodesTable {
    public static final String createTable;
    public static final String createIndex;

    static {
      // show_id is NOT NULL and references show_bookmarks.show_id with cascading actions. Removing
      // a show bookmark deletes its archived episodes, and changing a show id updates them. An
      // insert for a show with no bookmark fails while foreign keys are on.
      createTable = String.format(
          "CREATE TABLE IF NOT EXISTS %s ( %s );",
          "archived_episodes",
          TextUtils.join(
              ", ",
              new String[] {
                  String.format("%s INTEGER", ArchivedEpisodeColumns._ID.columnName()),
                  String.format("%s INTEGER NOT NULL", ArchivedEpisodeColumns.ARCHIVE_ID.columnName()),
                  String.format("%s INTEGER NOT NULL", ArchivedEpisodeColumns.EPISODE_ID.columnName()),
                  String.format("%s TEXT NOT NULL", ArchivedEpisodeColumns.SHOW_ID.columnName()),
                  String.format("%s INTEGER", ArchivedEpisodeColumns.MEDIA_COMPLETED.columnName()),
                  String.format("PRIMARY KEY (%s)", ArchivedEpisodeColumns._ID.columnName()),
                  String.format(
                      "FOREIGN KEY (%s) REFERENCES %s(%s) ON UPDATE CASCADE ON DELETE CASCADE",
                      ArchivedEpisodeColumns.SHOW_ID.columnName(), "show_bookmarks",
                      ShowBookmarkColumns.SHOW_ID.columnName())}));

      // One row per archive and episode pair; both columns are NOT NULL, so a duplicate pair is
      // always rejected.
      createIndex = String.format(
          "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
          "idx_archived_episodes",
          "archived_episodes",
          TextUtils.join(
              ", ",
              new String[] {
                  ArchivedEpisodeColumns.ARCHIVE_ID.columnName(), ArchivedEpisodeColumns.EPISODE_ID.columnName()}));
    }

    /**
     * Called by onCreate and by the version 5 upgrade step. In both cases show_bookmarks must
     * already have its UNIQUE show id for inserts into this table to pass the foreign key check.
     */
    public static void create(final @NonNull SQLiteDatabase db) {
      db.beginTransaction();
      try {
        for (final String sql : new String[] {createTable, createIndex}) {
          db.execSQL(sql);
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }
}
