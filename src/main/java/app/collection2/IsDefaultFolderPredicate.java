package app.collection2;

import app.json.DiscogsRequests.Entities.Folder;

/**
 * A predicate that matches the collection folder with the id 0.
 */
public final class IsDefaultFolderPredicate implements w1.a0_2 {
    public static final IsDefaultFolderPredicate INSTANCE = new IsDefaultFolderPredicate();

    @Override
    public final boolean test(final Object o) {
        final Folder folder = (Folder) o;
        // Only id 0 matches. Id 1, which FolderAdapter also styles specially, does not.
        return folder.id == 0L;
    }
}
