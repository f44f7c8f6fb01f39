/*
 * Shows the releases of one master release in a single-choice dialog and hands the picked
 * ReleaseSummary to a ResultPickerListener, taken from the parent fragment or else the activity.
 * newInstance packs the master id, title and extra into arguments, and onCreate starts loader 0
 * with the master id. Loaded pages go straight into the ReleaseAdapter. The adapter calls
 * onLoadMore to move the loader to the next page and reload.
 */
package app.collection2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import discogs.DiscogsRequests.ModelParsers.ReleaseSummary;

import util.ArrayUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dialog.BaseDialogFragment;

import loaders.PagedListLoader;
import loaders.ReleasesLoader;

import com.annimon.stream.Stream;

/**
 * A dialog that displays Discogs database release versions of a master release.
 */
public final class ResultPickerDialog extends BaseDialogFragment implements DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks, ReleaseAdapter.ReleaseAdapterHost {
    private static final String EXTRA_MASTER_RESULT_ID = "MASTER_RESULT_ID";
    private static final String EXTRA_TITLE = "TITLE";
    private static final String EXTRA_EXTRAS = "EXTRAS";

    public ReleaseAdapter adapter;
    public ResultPickerListener listener;

    /**
     * Returns a new instance of this dialog.
     *
     * @param masterResultId The database identifier of the group (master) release to choose from.
     * @param title The title to show for the dialog.
     * @param extra Custom data stored with the dialog arguments.
     * @return The new dialog.
     */
    public static ResultPickerDialog newInstance(final long masterResultId, final CharSequence title,
                                                 final Parcelable extra) {
        final Bundle args = ArrayUtils.bundleOf(4, EXTRA_MASTER_RESULT_ID, masterResultId);
        // The extra is stored even when it is null, and this dialog never reads it back.
        args.putParcelable(EXTRA_EXTRAS, extra);
        if (title != null) {
            // The title is optional. Without it, onCreateDialog sets a null title.
            args.putCharSequence(EXTRA_TITLE, title);
        }

        final ResultPickerDialog fragment = new ResultPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<PagedListLoader.Pages<ReleaseSummary>> onCreateLoader(final int loaderId, final Bundle args) {
        final long masterResultId = args.getLong(EXTRA_MASTER_RESULT_ID);
        final PagedListLoader<ReleaseSummary> loader = new ReleasesLoader(requireContext(),
                false, null, masterResultId);
        // Honored only if the arguments carry this key. The bundle built in onCreate holds only
        // the master id, so the loader keeps its own starting page.
        if (args.containsKey("PAGE_INDEX")) {
            loader.setPageIndex(args.getInt("PAGE_INDEX"));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        final PagedListLoader.Pages releases = (PagedListLoader.Pages) data;
        final ReleaseAdapter adapter = this.adapter;
        // Identity check: the same Pages instance delivered again does not trigger a refresh.
        if (adapter != null && releases != adapter.releases) {
            adapter.releases = releases;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        final ReleaseAdapter adapter = this.adapter;
        // clear subject releases on load reset
        if (adapter != null && adapter.releases != null) {
            adapter.releases = null;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // select keeps only ResultPickerListener instances and drops nulls, so the parent fragment
        // takes precedence over the activity.
        this.listener = (ResultPickerListener) Stream.of(new Object[] { getParentFragment(), getActivity() })
                .select(ResultPickerListener.class).findFirst().orElse(null);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 0);

        final CharSequence title = getArguments().getCharSequence(EXTRA_TITLE);
        builder.setTitle(title);
        // no item is checked initially
        builder.setSingleChoiceItems(this.adapter, -1, this);

        return builder.create();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.adapter = new ReleaseAdapter(this);
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        final Bundle loaderArgs = new Bundle(1);
        // Only the master id is copied into the loader arguments. The title and extra stay in the
        // fragment arguments.
        loaderArgs.putLong(EXTRA_MASTER_RESULT_ID, getArguments().getLong(EXTRA_MASTER_RESULT_ID));
        loaderManager.initLoader(0, loaderArgs, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.adapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final ReleaseAdapter adapter = this.adapter;
        final ResultPickerListener listener1 = this.listener;
        if (adapter != null && listener1 != null) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            // -1 means no row is checked, in which case no result is reported.
            final int position = alertDialog.getListView().getCheckedItemPosition();
            if (position != -1) {
                final ReleaseSummary selectedResult = (ReleaseSummary) adapter.getItem(position);

                listener1.onResultPicked(this, selectedResult);
            }
        }

        // Dismisses on every click, including when nothing was picked or no listener is attached.
        dismiss();
    }

    public ResultPickerDialog() {
        super();
    }

    /**
     * Receives the release picked in the dialog.
     */
    public static interface ResultPickerListener {
        void onResultPicked(final ResultPickerDialog fragment, final ReleaseSummary result);
    }

    @Override
    public void onLoadMore(final int position, final int pageIndex) {
        // the subject page is always the next one to be viewed
        final int pageNumber = pageIndex + 1;

        // reload the releases with the next page
        final ReleasesLoader loader = (ReleasesLoader) LoaderManager.getInstance(this).<PagedListLoader.Pages<ReleaseSummary>>getLoader(0);
        if (loader != null) {
            loader.setPageIndex(pageNumber);
            // If the loader is not started, the new index is only stored and no load is forced
            // here.
            if (loader.isStarted()) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public void noMoreLoad(final int newItemsSize) {
    }

    @Override
    public Fragment getFragment() {
        // Lets the adapter reach this fragment as its host.
        return this;
    }
}
