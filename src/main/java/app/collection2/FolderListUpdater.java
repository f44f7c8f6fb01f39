package app.collection2;

import discogs.DiscogsRequests.ModelParsers.Folder;

import java.util.List;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;

/**
 * A consumer that adds a {@link Folder} to the displayed list
 * of available collection folders.
 */
public final class FolderListUpdater implements Consumer {
    public final FolderPickerDialog fragment;

    @Override
    public final void accept(final Object o) {
        final FolderPickerDialog fragment = this.fragment;
        final Folder folder = (Folder) o;
        // Assumes the dialog still has an adapter. MessageHandler checks for that before calling.
        final FolderAdapter adapter = fragment.adapter;
        // the new folder is appended after the current folders
        final List<Folder> folders = (List<Folder>) Stream.concat(
                Stream.ofNullable(adapter.folders),
                Stream.of(new Folder[] { folder })
        ).collect(Collectors.toUnmodifiableList());
        // setFolders ignores the same list instance, so the view refreshes only when a different
        // list object is passed.
        adapter.setFolders(folders);
    }

    public FolderListUpdater(final FolderPickerDialog fragment) {
        super();
        this.fragment = fragment;
    }
}
