/*
 * Asks for an optional name for a new collection folder and hands the trimmed name, or null when
 * blank, to a NewFolderListener taken from the parent fragment or else the activity. The text
 * field and validation come from TextInputBaseDialog, while this class supplies the layout, title,
 * buttons, hint and the handling of the positive button.
 */
package app.collection2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;

import app.util.AppHelpers;

import com.einzelcode.woofmoo.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dialog.TextInputBaseDialog;

import com.annimon.stream.Stream;

public final class NewFolderDialog extends TextInputBaseDialog implements DialogInterface.OnClickListener {
    public NewFolderListener listener;

    public static interface NewFolderListener {
        void onFolderCreated(final NewFolderDialog dialog, final CharSequence name);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The parent fragment is checked first, so a FolderPickerDialog hosting this dialog as a
        // child receives the callback.
        this.listener = (NewFolderListener) Stream.of(new Object[] { getParentFragment(), getActivity() })
                .select(NewFolderListener.class).findFirst().orElse(null);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 0);

        builder.setView(R.layout.dialog_text_with_checkbox);

        builder.setTitle(R.string.action_add_new_folder);
        builder.setPositiveButton(R.string.action_create, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }

    @Override
    public boolean validateInput(final Editable text) {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.editText.setHint(R.string.hint_name_optional);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final NewFolderListener listener = this.listener;
        // Without a listener, both buttons do nothing beyond the dialog's default dismissal.
        if (listener == null) {
            return;
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            final Editable text = editText.getText();
            // Only the positive button reports. Whitespace-only input trims to empty and becomes
            // null, which makes the picker send a form without a name.
            listener.onFolderCreated(this, AppHelpers.emptyToNull(AppHelpers.trimWhitespace(text)));
        }
    }

    public NewFolderDialog() {
        super();
    }
}
