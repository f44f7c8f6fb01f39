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
import app.task.ContextTask;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import t.h_2;

import u1.a;

import v1.l_2;
import v1.o_2;

import util.function.i_2;

import z1.e_2;
import z1.f_2;
import z1.n_2;

/**
 * This task clears the local URIs of the given playlist entries and deletes their files.
 */
public final class PlaylistFileCleanupTask extends ContextTask {

	public static final int NONE = 0;

	/*
	 * Constructs an instance initialized with the specified context and cancellation signal.
	 */
	public PlaylistFileCleanupTask(Context context, ContentObserver observer, CancellationSignal signal) {
		super(context, signal, null);
	}

	@Override
	public Object doInBackground(Object[] input) {
		Long[] ids = (Long[]) input;
		PlaylistEntryColumns localUriColumn = PlaylistEntryColumns.LOCAL_URI;
		// An empty ID array does nothing and publishes no result.
		if (ids.length != NONE) {
			Context context = getContext();
			// A null context also ends the task without publishing.
			if (context != null) {
				v1.u_2 idStream = v1.u_2.l0(ids);
				w1.e0_2 unboxer = (w1.e0_2<Long>) Long::longValue;
				// Unboxing the IDs throws NullPointerException on a null element.
				long[] idArray = x1.b_2.b(new z1.d0_2<>(idStream.b, unboxer));
				PlaylistEntryColumns[] columns = new PlaylistEntryColumns[]{PlaylistEntryColumns._ID, localUriColumn};
				v1.u_2 columnStream = v1.u_2.l0(columns);
				i_2 qualifier = (i_2<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
				z1.a0_2 names = new z1.a0_2<>(columnStream.b, qualifier);
				ArrayList<Object> nameList = new ArrayList<>();
				while (names.hasNext()) {
					nameList.add(names.next());
				}
				int size = nameList.size();
				// 2147483639 is Integer.MAX_VALUE - 8.
				if (size >= 2147483639L) {
					throw new IllegalArgumentException("Stream size exceeds max array size");
				}
				// The empty array is grown to exactly size, so toArray fills it in place;
				// Math.min(size, 0) is always 0, so the fallback copies nothing.
				Object[] nameSource = new Object[0];
				try {
					nameSource = Arrays.copyOf(nameSource, size);
				} catch (NoSuchMethodError error) {
					Object[] copy = (Object[]) a.D(nameSource, size);
					System.arraycopy(nameSource, 0, copy, 0, Math.min(size, 0));
					nameSource = copy;
				}
				Object[] nameItems = nameList.toArray(nameSource);
				String[] projection = new String[size];
				System.arraycopy(nameItems, 0, projection, 0, size);
				Object[] formatArgs = new Object[3];
				formatArgs[0] = PlaylistEntryColumns._ID.qualifiedName();
				// One placeholder per ID
				PlaceholderSupplier supplier = PlaceholderSupplier.INSTANCE;
				z1.x_2 placeholders = new z1.x_2<>(supplier);
				long count = idArray.length;
				if (count < 0L) {
					throw new IllegalArgumentException("maxSize cannot be negative");
				}
				// With three IDs the selection reads "<_ID> IN (p, p, p) AND <LOCAL_URI> IS NOT
				// NULL", p being the supplier's placeholder.
				formatArgs[1] = TextUtils.join(", ", (count == 0L ? v1.u_2.x() : new v1.u_2(null, new z1.z_2<>(placeholders, count))).w0());
				formatArgs[2] = localUriColumn.qualifiedName();
				String selection = String.format("%s IN (%s) AND %s IS NOT NULL", formatArgs);
				// Selection arguments are the IDs as decimal strings, in placeholder order.
				o_2 idValues = o_2.B(idArray);
				w1.u_2 toText = String::valueOf;
				n_2 texts = new n_2<>(idValues.b, toText);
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
					Object[] copy = (Object[]) a.D(textSource, textSize);
					System.arraycopy(textSource, 0, copy, 0, Math.min(textSize, 0));
					textSource = copy;
				}
				Object[] textItems = textList.toArray(textSource);
				String[] selectionArgs = new String[textSize];
				System.arraycopy(textItems, 0, selectionArgs, 0, textSize);
				int changes = 0;
				h_2<Long, File> paths;
				// Sized for every ID, though rows without a local URI or with an unparsable one
				// get no entry.
				paths = new h_2<>(idArray.length);
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = null;
				try {
					// The cancellation signal makes the query throw OperationCanceledException,
					// handled below.
					cursor = resolver.query(ProviderContract.PlaylistEntries.CONTENT_URI, projection, selection, selectionArgs, null, cancellationSignal);
					if (cursor != null) {
						int idIndex = cursor.getColumnIndexOrThrow(PlaylistEntryColumns._ID.columnName()), uriIndex = cursor
								.getColumnIndexOrThrow(localUriColumn.columnName());
						while (cursor.moveToNext()) {
							long id = cursor.getLong(idIndex);
							Uri uri = Uri.parse(cursor.getString(uriIndex));
							URI location;
							try {
								location = new URI(uri.toString());
							} catch (URISyntaxException exception) {
								// Entries with an unparsable URI are skipped
								continue;
							}
							// new File(URI) accepts only absolute file: URIs without authority,
							// query or fragment; others throw IllegalArgumentException.
							File file = new File(location);
							paths.put(Long.valueOf(id), file);
						}
					}
				} catch (OperationCanceledException exception) {
					// A cancelled query ends the task without a result
					return null;
				} finally {
					// Closing in finally releases the cursor on cancellation and on any exception.
					if (cursor != null) {
						cursor.close();
					}
				}
				// A null cursor skips the update and publishes nothing.
				if (cursor != null) {
					ContentValues values = new ContentValues(1);
					values.putNull(localUriColumn.columnName());
					try {
						// LOCAL_URI is cleared for every requested ID, not only those with files
						// found; changes holds the updated row count.
						changes = ProviderBatchOps.updateRecords(resolver, values, null, null, observer, idArray);
					} catch (RemoteException | OperationApplicationException exception) {
						// A failed update leaves no files to delete
					}
					// With changes = 3 and paths.d = 5, only the files at positions 0 to 2 are
					// visited.
					l_2 fileRange = l_2.B(0, Math.min(changes, paths.d));
					FileAtFunction fileAt = new FileAtFunction(paths);
					f_2 files = new f_2<>(fileRange.b, fileAt);
					// Files already gone are skipped; a failed delete is deferred to JVM exit via
					// deleteOnExit.
					w1.a0_2 exists = (w1.a0_2<File>) File::exists;
					z1.u_2 existing = new z1.u_2<>(files, exists);
					while (existing.hasNext()) {
						File file = (File) existing.next();
						if (!file.delete()) {
							file.deleteOnExit();
						}
					}
					// The same bound picks the keys, so affected holds the IDs at the positions
					// whose files were visited.
					l_2 keyRange = l_2.B(0, Math.min(changes, paths.d));
					KeyAtFunction keyAt = new KeyAtFunction(paths);
					final long[] affected;
					affected = x1.b_2.b(new e_2(keyRange.b, keyAt));
					// The positions field receives entry IDs: the affected subset of the requested
					// IDs.
					CleanupResult result2 = new CleanupResult(idArray, affected);
					publishResult(result2, 0, 0);
				}
			}
		}
		// Callers get results only through publishResult; the return value is always null.
		return null;
	}

	/**
	 * Provides the result of the operation.
	 */
	public static final class CleanupResult {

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
