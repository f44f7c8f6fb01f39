/*
 * Runs once the signed-in user's identity has been fetched. It stores the username on the
 * fragment, then replays the collection or wantlist change that was waiting for it. The starter of
 * the identity request must put the change itself in the request's extras Bundle under WHAT, along
 * with ID, TYPE, FOLDER_ID and INSTANCE_ID.
 */
package app.collection;

import android.os.Bundle;
import discogs.DiscogsRequests;
import app.util.AppHelpers;
import com.annimon.stream.function.Consumer;

public final class ActionEventCallback implements Consumer {
	public final DiscogsSearchFragment presenter;
	public final DiscogsRequests.ApiResult request;

	@Override
	public final void accept(Object object) {
		DiscogsSearchFragment.PendingAction pendingAction;
		DiscogsSearchFragment presenter = this.presenter;
		DiscogsRequests.ApiResult request = this.request;
		DiscogsRequests.ModelParsers.UserInfo userInfo = (DiscogsRequests.ModelParsers.UserInfo) object;
		Long folderId;
		long itemRelease;
		DiscogsRequests.ModelParsers.Release.ReleaseType itemType;
		Long itemId;
		// The username is stored first, even when no action is pending.
		presenter.identityUsername = userInfo.username;
		Bundle extras = (Bundle) request.extras;
		pendingAction = (DiscogsSearchFragment.PendingAction) extras.getSerializable("WHAT");
		if (pendingAction != null) {
			// Bundle.getLong gives 0 when ID is missing.
			itemRelease = extras.getLong("ID");
			itemType = (DiscogsRequests.ModelParsers.Release.ReleaseType) extras.getSerializable("TYPE");
			folderId = AppHelpers.getBundleLong(extras, "FOLDER_ID");
			itemId = AppHelpers.getBundleLong(extras, "INSTANCE_ID");
			// Dispatch is by enum ordinal, so ordinal 0 and anything above 4 do nothing. Ordinals
			// 1 and 2 share one branch that chooses add or remove by comparing against
			// ON_POST_EXECUTE_DISCOGS_ADD_TO_WANTLIST.
			switch (pendingAction.ordinal()) {
				case 1:
				case 2:
					if (pendingAction == DiscogsSearchFragment.PendingAction.ON_POST_EXECUTE_DISCOGS_ADD_TO_WANTLIST) {
						presenter.updateWantlist(itemType, itemRelease, true);
					} else {
						presenter.updateWantlist(itemType, itemRelease, false);
					}
					break;
				case 3:
					presenter.addToCollection(itemType, itemRelease, folderId);
					break;
				case 4:
					presenter.removeFromCollection(itemRelease, folderId, itemId);
					break;
			}
		}
	}

	public ActionEventCallback(final DiscogsSearchFragment presenter, final DiscogsRequests.ApiResult request) {
		super();
		this.presenter = presenter;
		this.request = request;
	}
}
