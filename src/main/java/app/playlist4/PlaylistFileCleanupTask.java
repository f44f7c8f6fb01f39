/*
 * Clears the local URI of a set of playlist entries and removes their files in the background.
 * doInBackground unboxes the IDs and queries the provider for the rows that still have a local
 * URI. It collects each row's file in an ArrayMap keyed by entry ID, then nulls the column in one
 * batch update. It deletes existing files for as many entries as the update reports and delivers a
 * CleanupResult. Nothing is delivered when the ID list is empty, the context is gone, the query is
 * cancelled or the query returns no cursor.
 */
package app.playlist4;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import app.archive.segments.ProviderBatchOps;
import task.ContextTask;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import androidx.collection.ArrayMap;

import util.ArrayUtils;

import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;

import com.annimon.stream.function.Function;

import com.annimon.stream.operator.IntMapToLong;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;

/**
 * This task clears the local URIs of the given playlist entries and deletes their files.
 */
public final class PlaylistFileCleanupTask extends ContextTask {

	/**
	 * Length that marks an empty ID array, for which doInBackground returns null at once.
	 */
	public static final int NONE = 0;

	/*
	 * Constructs an instance initialized with the specified context and cancellation signal.
	 */
	public PlaylistFileCleanupTask(Context context, ContentObserver observer, CancellationSignal signal) {
		super(context, signal, null);
	}

	@Override
	public Object doInBackground(Object[] input) {
		// The input must really be a Long[], and the cast fails for any other array type.
		Long[] ids = (Long[]) input;
		PlaylistEntryColumns localUriColumn = PlaylistEntryColumns.LOCAL_URI;
		if (ids.length != NONE) {
			Context context = getContext();
			if (context != null) {
				Stream idStream = Stream.of(ids);
				ToLongFunction unboxer = (ToLongFunction<Long>) Long::longValue;
				// The unboxed IDs feed both the selection arguments and the batch update, and a
				// null element throws NullPointerException when it is unboxed.
				long[] idArray = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), unboxer));
				// The projection holds the qualified names of _ID and LOCAL_URI, in that order.
				PlaylistEntryColumns[] columns = new PlaylistEntryColumns[]{PlaylistEntryColumns._ID, localUriColumn};
				Stream columnStream = Stream.of(columns);
				Function qualifier = (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
				ObjMap names = new ObjMap<>(columnStream.iterator(), qualifier);
				ArrayList<Object> nameList = new ArrayList<>();
				while (names.hasNext()) {
					nameList.add(names.next());
				}
				int size = nameList.size();
				if (size >= 2147483639L) {
					throw new IllegalArgumentException("Stream size exceeds max array size");
				}
				// Sizing an empty array to the list length gives toArray an exact-size target. The
				// fallback builds the same zero-filled array through ArrayUtils and copies
				// nothing, because Math.min(size, 0) is 0.
				Object[] nameSource = new Object[0];
				try {
					nameSource = Arrays.copyOf(nameSource, size);
				} catch (NoSuchMethodError error) {
					Object[] copy = (Object[]) ArrayUtils.newArray(nameSource, size);
					System.arraycopy(nameSource, 0, copy, 0, Math.min(size, 0));
					nameSource = copy;
				}
				Object[] nameItems = nameList.toArray(nameSource);
				String[] projection = new String[size];
				System.arraycopy(nameItems, 0, projection, 0, size);
				// The three arguments fill the format below in order: the qualified ID column, the
				// placeholder list and the qualified local URI column.
				Object[] formatArgs = new Object[3];
				formatArgs[0] = PlaylistEntryColumns._ID.qualifiedName();
				// One placeholder per ID
				PlaceholderSupplier supplier = PlaceholderSupplier.INSTANCE;
				ObjGenerate placeholders = new ObjGenerate<>(supplier);
				long count = idArray.length;
				if (count < 0L) {
					throw new IllegalArgumentException("maxSize cannot be negative");
				}
				// The first count supplier values are joined with ", " to form the IN list, so
				// three IDs give three values separated by two commas.
				formatArgs[1] = TextUtils.join(", ", (count == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(placeholders, count))).toArray());
				formatArgs[2] = localUriColumn.qualifiedName();
				// IS NOT NULL keeps rows without a local URI out of the cursor, so the parse below
				// reads only non-null strings.
				String selection = String.format("%s IN (%s) AND %s IS NOT NULL", formatArgs);
				LongStream idValues = LongStream.of(idArray);
				LongFunction toText = String::valueOf;
				// Each ID becomes its decimal string, giving one selection argument per
				// placeholder in the same order as the IDs.
				LongMapToObj texts = new LongMapToObj<>(idValues.iterator(), toText);
				ArrayList<Object> textList = new ArrayList<>();
				while (texts.hasNext()) {
					textList.add(texts.next());
				}
				int textSize = textList.size();
				if (textSize >= 2147483639L) {
					throw new IllegalArgumentException("Stream size exceeds max array size");
				}
				Object[] textSource = new Object[0];
				try {
					textSource = Arrays.copyOf(textSource, textSize);
				} catch (NoSuchMethodError error) {
					Object[] copy = (Object[]) ArrayUtils.newArray(textSource, textSize);
					System.arraycopy(textSource, 0, copy, 0, Math.min(textSize, 0));
					textSource = copy;
				}
				Object[] textItems = textList.toArray(textSource);
				String[] selectionArgs = new String[textSize];
				System.arraycopy(textItems, 0, selectionArgs, 0, textSize);
				int changes = 0;
				ArrayMap<Long, File> paths;
				// The capacity matches the ID count, and each found row's file is stored under its
				// entry ID.
				paths = new ArrayMap<>(idArray.length);
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = null;
				try {
					// The query uses the task's cancellation signal, and a cancel raises
					// OperationCanceledException, which is caught below.
					cursor = resolver.query(ProviderContract.PlaylistEntries.CONTENT_URI, projection, selection, selectionArgs, null, cancellationSignal);
					if (cursor != null) {
						// getColumnIndexOrThrow throws IllegalArgumentException if either column
						// is missing from the cursor.
						int idIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns._ID.columnName()), uriIndex = cursor
								.getColumnIndexOrThrow(localUriColumn.columnName());
						while (cursor.moveToNext()) {
							long id = cursor.getLong(idIndex);
							Uri uri = Uri.parse(cursor.getString(uriIndex));
							URI location;
							try {
								// The Android Uri is converted to java.net.URI because the File
								// constructor used below takes that type.
								location = new URI(uri.toString());
							} catch (URISyntaxException exception) {
								// Entries with an unparsable URI are skipped
								continue;
							}
							// File(URI) requires an absolute hierarchical URI with the file scheme
							// and throws IllegalArgumentException otherwise.
							File file = new File(location);
							paths.put(Long.valueOf(id), file);
						}
					}
				} catch (OperationCanceledException exception) {
					// A cancelled query ends the task without a result
					return null;
				} finally {
					// The cursor is closed on every path, including cancellation and errors inside
					// the loop.
					if (cursor != null) {
						cursor.close();
					}
				}
				// cursor still refers to the closed object, so this block runs whenever the query
				// returned a cursor, even one with no rows.
				if (cursor != null) {
					ContentValues values = new ContentValues(1);
					values.putNull(localUriColumn.columnName());
					try {
						// updateRecords receives all requested IDs, not only those the query
						// found. On RemoteException or OperationApplicationException, changes
						// stays 0 and the result carries no affected keys.
						changes = ProviderBatchOps.updateRecords(resolver, values, null, null, observer, idArray);
					} catch (RemoteException | OperationApplicationException exception) {
						// A failed update leaves no files to delete
					}
					// The range covers the first min(changes, paths.size()) map slots in ArrayMap
					// index order. With 3 files found and 5 rows changed, all 3 files are handled,
					// and with 2 rows changed only slots 0 and 1 are.
					IntStream fileRange = IntStream.range(0, Math.min(changes, paths.size()));
					FileAtFunction fileAt = new FileAtFunction(paths);
					IntMapToObj files = new IntMapToObj<>(fileRange.iterator(), fileAt);
					Predicate exists = (Predicate<File>) File::exists;
					ObjFilter existing = new ObjFilter<>(files, exists);
					while (existing.hasNext()) {
						File file = (File) existing.next();
						// A file that cannot be deleted now is scheduled for deletion when the JVM
						// exits.
						if (!file.delete()) {
							file.deleteOnExit();
						}
					}
					// The same range walks the keys, so affected lists the entry IDs of exactly
					// the slots considered above, including those whose file did not exist.
					IntStream keyRange = IntStream.range(0, Math.min(changes, paths.size()));
					KeyAtFunction keyAt = new KeyAtFunction(paths);
					final long[] affected;
					affected = Operators.toLongArray(new IntMapToLong(keyRange.iterator(), keyAt));
					// The positions field receives these keys, and ids receives the full requested
					// list.
					CleanupResult result2 = new CleanupResult(idArray, affected);
					deliverResult(result2, 0, 0);
				}
			}
		}
		return null;
	}

	/**
	 * Provides the result of the operation.
	 */
	public static final class CleanupResult {

		/**
		 * Both arrays are stored as given, without copying.
		 */
		public final long[] ids, positions;

		/**
		 * Constructs a completion instance with the specified results.
		 */
		public CleanupResult(long[] ids, long[] positions) {
			this.ids = ids;
			this.positions = positions;
		}

	}

}
