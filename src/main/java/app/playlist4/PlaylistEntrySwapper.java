/*
 * Swaps the stored positions of two playlist entries through a provider call and returns the count
 * that the provider reports. It then notifies observers for each changed entry's URI. Equal IDs
 * short-circuit to 0 without a call, and a null result bundle yields null.
 */
package app.playlist4;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import data.provider.ProviderContract;

import com.annimon.stream.LongStream;

import com.annimon.stream.function.Function;

import com.annimon.stream.operator.LongLimit;

public final class PlaylistEntrySwapper implements Function<ContentUriQueryTask.LongPair, Integer> {

	public final ContentResolver resolver;
	public final ContentObserver observer;

	public PlaylistEntrySwapper(ContentResolver resolver, ContentObserver observer) {
		this.resolver = resolver;
		this.observer = observer;
	}

	@Override
	public Integer apply(ContentUriQueryTask.LongPair input) {
		final ContentResolver resolver = this.resolver;
		final ContentObserver observer = this.observer;
		Integer changes = null;
		// Both halves of the pair are cast to Long and unboxed, so a null half throws
		// NullPointerException.
		long first = (Long) input.first, second = (Long) input.second;
		if (first == second) {
			changes = Integer.valueOf(0);
		} else {
			Bundle args = new Bundle(1);
			// The provider receives the two IDs in order under PLAYLIST_ENTRY_IDS.
			args.putLongArray("PLAYLIST_ENTRY_IDS", new long[]{first, second});
			Bundle result = resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "SWAP_PLAYLIST_ENTRY_POSITIONS", null, args);
			if (result != null) {
				// A bundle without RESULT gives -1, which the negative check below turns into
				// IllegalArgumentException.
				changes = Integer.valueOf(result.getInt("RESULT", -1));
				LongStream range = LongStream.of(first, second);
				// Only the first "changes" IDs are notified
				long maxSize = changes.longValue();
				if (maxSize < 0L) {
					throw new IllegalArgumentException("maxSize cannot be negative");
				}
				LongStream limited;
				if (maxSize == 0L) {
					limited = LongStream.empty();
				} else {
					// For RESULT 1 only the first ID is notified, while 2 or more notifies both,
					// because the stream holds only two IDs.
					limited = range.limit(maxSize);
				}
				while (limited.iterator().hasNext()) {
					final long id = limited.iterator().nextLong();
					Uri recordUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, id);
					// Passing the observer to notifyChange marks it as the source of the change
					// for each entry URI.
					resolver.notifyChange(recordUri, observer);
				}
			}
		}
		return changes;
	}

}
