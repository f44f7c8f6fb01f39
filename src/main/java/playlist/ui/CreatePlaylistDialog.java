/*
 * Asks for a playlist title and a private flag, using the text field and checkbox from
 * TextInputBaseDialog. On Create it reports both to the listener found in onAttach; Cancel reports
 * nothing.
 */
package playlist.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.einzelcode.woofmoo.R;

import dialog.TextInputBaseDialog;

import com.annimon.stream.Stream;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class CreatePlaylistDialog extends TextInputBaseDialog implements DialogInterface.OnClickListener {

    public static final int DEFAULT_FLAGS = 0;

    public interface OnPlaylistCreatedListener {
        void onPlaylistCreated(CreatePlaylistDialog dialog, CharSequence title, boolean isPrivate);
    }

    public OnPlaylistCreatedListener listener;

    /** {@inheritDoc} */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment wins over the activity. When the dialog is opened by
        // CreatePlaylistClickListener, that parent is AddToPlaylistDialog.
        listener = (OnPlaylistCreatedListener) Stream.of(new Object[] {getParentFragment(), getActivity()})
                .select(OnPlaylistCreatedListener.class)
                .findFirst()
                .orElse(null);
    }

    /** Creates the dialog with the text and checkbox layout and create/cancel buttons. */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext(), 0);
        dialog.setView(R.layout.dialog_text_with_checkbox);
        dialog.setTitle(R.string.new_playlist);
        dialog.setPositiveButton(R.string.action_create, this);
        dialog.setNegativeButton(android.R.string.cancel, this);
        return dialog.create();
    }

    /** {@inheritDoc} */
    @Override public boolean validateInput(Editable input) {
        // Null or empty text fails; a title of only spaces passes.
        return !TextUtils.isEmpty(input);
    }

    /** {@inheritDoc} */
    @Override public void onDetach() {
        super.onDetach();
        // Cleared in onDetach. After that, button presses report nothing.
        listener = null;
    }

    /** {@inheritDoc} */
    @Override public void onStart() {
        super.onStart();
        final CheckBox checkBox = this.checkBox;
        final EditText editText = this.editText;

        editText.setHint(R.string.hint_title_playlist);
        // The checkbox is the private flag. Checked means isPrivate is true, which
        // AddToPlaylistDialog sends as public false.
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setText(R.string.title_private);
    }

    /** {@inheritDoc} */
    @Override public void onClick(DialogInterface dialog, int which) {
        // Only Create reports. Cancel, or a listener cleared in onDetach, leads to no call.
        if (listener != null) { switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The receiver gets the live Editable and converts it with toString when it builds
                // the request body.
                listener.onPlaylistCreated(this, editText.getText(), checkBox.isChecked());
                break;
        }}
    }
}
