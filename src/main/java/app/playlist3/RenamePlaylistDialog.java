/*
 * Lets the user edit a playlist title in a dialog and reports the new text to a Listener.
 * RenameTask then writes titles to the provider in doInBackground and returns the ids it changed.
 * The current title comes from the INPUT_TEXT argument. onStart finds the views and attaches this
 * fragment as the text watcher; for a fresh dialog only, it also fills and selects the field and
 * asks for the keyboard. afterTextChanged keeps the rename button enabled only for a non-empty
 * title that differs from the current one, and onStop removes the watcher again.
 */
package app.playlist3;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import com.einzelcode.woofmoo.R;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.archive.segments.ProviderBatchOps;

import data.provider.PlaylistColumns;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import task.ContextTask;

import com.annimon.stream.Stream;

/**
 * Modifies a playlist record.
 */
public final class RenamePlaylistDialog extends DialogFragment implements
    DialogInterface.OnClickListener,
    TextWatcher
{

    public static final int DEFAULT_FLAGS = 0;


    public RenamePlaylistDialog.Listener listener;
    public TextInputEditText   inputEditText;

    public TextInputLayout inputLayout;

    /**
     * True when onCreate received saved state, in which case onStart leaves the field's restored
     * text alone.
     */
    public boolean restoredState;


    public RenamePlaylistDialog() {
        super();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Tries the parent fragment first, then the activity. If neither implements Listener, the
        // field stays null and rename presses are ignored.
        final RenamePlaylistDialog.Listener listener = (RenamePlaylistDialog.Listener) Stream.of(new Object[] { getParentFragment(), getActivity() })
            .select(RenamePlaylistDialog.Listener.class)
            .findFirst()
            .orElse(null);

        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 0);

        builder.setTitle(R.string.action_rename_playlist);
        builder.setCancelable(true);
        builder.setView(R.layout.dialog_rename_playlist);

        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(R.string.action_rename, this);

        return builder.create();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the views are set up, so that onStart can tell a fresh dialog from a restored
        // one.
        restoredState = savedInstanceState != null;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view references are dropped along with the dialog's views; onStart looks them up
        // again on the next start.
        inputEditText = null;
        inputLayout = null;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void afterTextChanged(Editable s) {
        final boolean empty = TextUtils.isEmpty(s);
        // The arguments bundle must be set; a missing INPUT_TEXT compares as the empty string.
        final CharSequence title = this.getArguments().getCharSequence("INPUT_TEXT");
        final AlertDialog dialog = (AlertDialog) getDialog();
        // For example, with the title "Mix", typing "Mix" or clearing the field disables the
        // button, while "Mix 2" enables it.
        final boolean nochange = TextUtils.equals(title == null ? "" : title, s);
        final boolean enabled;

        // The rename button needs a non-empty title that differs from the current one.
        enabled = !empty && !nochange;
        // -1 is DialogInterface.BUTTON_POSITIVE, the rename button.
        dialog.getButton(-1).setEnabled(enabled);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }


    @Override
    public void onStart() {
        super.onStart();

        final boolean restored = restoredState;
        final AlertDialog dialog = (AlertDialog) getDialog();

        // The lookup happens here, after super.onStart has shown the dialog, so the views from
        // setView exist by now.
        inputLayout = (TextInputLayout) dialog.findViewById(R.id.layout);

        final TextInputEditText inputEditText = (TextInputEditText) dialog.findViewById(R.id.edit_text);

        // The watcher is added on every start and removed in the matching onStop, so each start
        // leaves exactly one watcher in place.
        inputEditText.addTextChangedListener(this);
        this.inputEditText = inputEditText;

        // A restored dialog keeps the text the EditText saved, so the field is prefilled and fully
        // selected only on first creation.
        if (!restored) {
            inputEditText.setText(getArguments().getCharSequence("INPUT_TEXT"));
            inputEditText.selectAll();

            final Window window = dialog.getWindow();

            // Let the dialog take focus and show the keyboard for the edit field.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Sets the button state for the text already in the field, since no change event has fired
        // yet; this covers the restored case too.
        this.afterTextChanged(inputEditText.getText());
    }


    @Override
    public void onStop() {
        try {
            // try/finally keeps super.onStop running even if removing the watcher throws.
            inputEditText.removeTextChangedListener(this);
        } finally {
            super.onStop();
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        final RenamePlaylistDialog.Listener listener = this.listener;

        if (listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // The live Editable is passed as the new title.
                    final Editable input = inputEditText.getText();

                    listener.onRename(this, input);
                }

                default:
            }
        }
    }


    /**
     * Renames playlist records in the background and returns the ids that were updated.
     */
    public static final class RenameTask extends ContextTask<Pair<Long, String>, Void, ArraySet<Long>> {

        public RenameTask(Context context, ContentObserver observer) {
            super(context, null, null);
        }


        @SafeVarargs
        @Override
        public final ArraySet<Long> doInBackground(Pair<Long, String>... params) {
            // With no context the task returns null, not an empty set.
            final Context context = getContext();
            final ArraySet<Long> totalResult;

            if (context == null) {
                totalResult = null;
            } else {
                final ArraySet<Long> totalSet = new ArraySet<>(params.length);
                final ContentResolver contentResolver = context.getContentResolver();

                for (Pair<Long, String> param: params) {
                    // Unboxing throws a NullPointerException if a pair holds a null id.
                    long editId = param.first;
                    String editTitle = param.second;
                    // Only the title column is written for each id.
                    final ContentValues values = new ContentValues(1);

                    values.put(PlaylistColumns.TITLE.columnName(), editTitle);

                    int updateCount = 0;

                    try {
                        updateCount = ProviderBatchOps.updateRecordsOfType(
                            contentResolver,
                            values,
                            null,
                            null,
                            observer,
                            editId);

                    } catch (RemoteException | OperationApplicationException ex) {
                        // A failed update leaves the record out of the result.
                    }

                    // An id is counted only when its update changed exactly one row. For ids 4 and
                    // 7 where 7 updates nothing, the result is {4}; a repeated id appears once.
                    if (updateCount == 1) {
                        totalSet.add(editId);
                    }
                }

                totalResult = totalSet;
            }

            return totalResult;
        }
    }


    /**
     * Callback for the rename dialog.
     */
    public interface Listener {

        /**
         * Called when the user is satisfied with their editing of the text in the edit field.
         * @param dialog the dialog which displayed the edit field
         * @param text the text in the field when the user pressed the rename button
         */
        void onRename(RenamePlaylistDialog dialog, CharSequence text);

    }

}
