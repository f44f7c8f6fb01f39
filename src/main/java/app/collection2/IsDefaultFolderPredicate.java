package app.collection2;

import discogs.DiscogsRequests.ModelParsers.Folder;
import com.annimon.stream.function.Predicate;

/**
 * A predicate that matches the collection folder with the id 0.
 */
public final class IsDefaultFolderPredicate implements Predicate {
    public static final IsDefaultFolderPredicate INSTANCE = new IsDefaultFolderPredicate();

    @Override
    public final boolean test(final Object o) {
        final Folder folder = (Folder) o;
        // Only id 0 matches. Id 1, which FolderAdapter also styles specially, does not.
        return folder.id == 0L;
    }
}
