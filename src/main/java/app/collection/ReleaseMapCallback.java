/*
 * Restores one collectedReleases entry from a Bundle holding RELEASE_ID, FOLDER_ID and
 * INSTANCE_ID, the reverse of ReleaseBundleFactory.
 */
package app.collection;

import android.os.Bundle;
import android.util.Pair;
import app.util.AppHelpers;
import com.annimon.stream.function.Consumer;

public final class ReleaseMapCallback implements Consumer {
	public final DiscogsResultsAdapter presenter;

	@Override
	public final void accept(Object value) {
		DiscogsResultsAdapter presenter = this.presenter;
		Bundle bundle = (Bundle) value;
		Long item = AppHelpers.getBundleLong(bundle, "RELEASE_ID");
		Long folderId = AppHelpers.getBundleLong(bundle, "FOLDER_ID");
		Long instanceId = AppHelpers.getBundleLong(bundle, "INSTANCE_ID");
		// put replaces any earlier pair for the same release id, and no row refresh is started
		// from here.
		Pair<Long, Long> pair = presenter.collectedReleases.put(item, Pair.create(folderId, instanceId));
	}

	public ReleaseMapCallback(final DiscogsResultsAdapter presenter) {
		super();
		this.presenter = presenter;
	}
}
