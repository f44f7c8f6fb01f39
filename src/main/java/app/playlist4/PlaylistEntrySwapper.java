package app.playlist4;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import data.provider.ProviderContract;

import v1.o_2;

import util.function.i_2;

import z1.k_2;

/**
 * Swaps the positions of two playlist entries through the provider's call method and returns the
 * provider's change count, or null when the provider returns no bundle.
 */
public final class PlaylistEntrySwapper implements i_2<PlaylistEntryMoves.LongPair, Integer> {

	public final ContentResolver resolver;
	public final ContentObserver observer;

	public PlaylistEntrySwapper(ContentResolver resolver, ContentObserver observer) {
		this.resolver = resolver;
		this.observer = observer;
	}

	@Override
	public Integer apply(PlaylistEntryMoves.LongPair input) {
		final ContentResolver resolver = this.resolver;
		final ContentObserver observer = this.observer;
		Integer changes = null;
		long first = (Long) input.first, second = (Long) input.second;
		// Equal IDs need no swap, so the provider is not called and 0 is returned.
		if (first == second) {
			changes = Integer.valueOf(0);
		} else {
			Bundle args = new Bundle(1);
			args.putLongArray("PLAYLIST_ENTRY_IDS", new long[]{first, second});
			Bundle result = resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "SWAP_PLAYLIST_ENTRY_POSITIONS", null, args);
			if (result != null) {
				// A missing "RESULT" key yields -1, which the negative check below turns into an
				// IllegalArgumentException.
				changes = Integer.valueOf(result.getInt("RESULT", -1));
				o_2 range = o_2.B(first, second);
				// Only the first "changes" IDs are notified
				long maxSize = changes.longValue();
				if (maxSize < 0L) {
					throw new IllegalArgumentException("maxSize cannot be negative");
				}
				o_2 limited;
				if (maxSize == 0L) {
					limited = o_2.d;
				} else {
					limited = new o_2(range.c, new k_2(range.b, maxSize));
				}
				while (limited.b.hasNext()) {
					final long id = limited.b.a();
					Uri recordUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, id);
					// Passing the observer marks it as the origin of the change for each per-entry
					// URI.
					resolver.notifyChange(recordUri, observer);
				}
			}
		}
		return changes;
	}

}
