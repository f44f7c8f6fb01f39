package app.collection2;

import app.json.DiscogsRequests.Entities.Folder;

import java.util.List;

import v1.g_2;
import v1.u_2;

/**
 * A consumer that adds a {@link Folder} to the displayed list
 * of available collection folders.
 */
public final class FolderListUpdater implements w1.f_2 {
    public final FolderPickerDialog fragment;

    @Override
    public final void a(final Object o) {
        final FolderPickerDialog fragment = this.fragment;
        final Folder folder = (Folder) o;
        // Assumes the dialog still has an adapter. MessageHandler checks for that before calling.
        final FolderAdapter adapter = fragment.adapter;
        // the new folder is appended after the current folders
        final List<Folder> folders = (List<Folder>) u_2.m(
                u_2.m0(adapter.folders),
                u_2.l0(new Folder[] { folder })
        ).g(g_2.e());
        // setFolders ignores the same list instance, so the view refreshes only when a different
        // list object is passed.
        adapter.setFolders(folders);
    }

    public FolderListUpdater(final FolderPickerDialog fragment) {
        super();
        this.fragment = fragment;
    }
}
