/*
 * Asks for a new playlist's title with a text field and an auto-download checkbox, and passes both
 * to a Listener when the positive button is pressed. newInstance stores the optional button label
 * and extras in the arguments, and onCreateDialog builds the dialog from them. onStart sets the
 * hint and shows the checkbox through the inherited editText and checkBox fields. onAttach finds
 * the listener, onDetach clears it, and validateInput accepts any non-empty title.
 */
package app.playlist3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.einzelcode.woofmoo.R;

import dialog.TextInputBaseDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.annimon.stream.Stream;

/**
 * Asks for the title of a new playlist.
 */
public final class CreatePlaylistDialog extends TextInputBaseDialog implements DialogInterface.OnClickListener {

    public Listener listener;


    public static CreatePlaylistDialog newInstance(
        CharSequence charSequence1,
        Parcelable parcelable1)
    {
        // Sized for the two optional keys. When both parameters are null the fragment still gets
        // an empty bundle, which onCreateDialog needs when it reads POSITIVE_TEXT.
        Bundle bundle = new Bundle(2);
        CreatePlaylistDialog target;

        if (charSequence1 != null) {
            bundle.putCharSequence("POSITIVE_TEXT", charSequence1);
        }

        target = new CreatePlaylistDialog();
        target.setArguments(bundle);

        // Reads back the bundle that was just set, so EXTRAS lands beside POSITIVE_TEXT in the
        // same arguments.
        bundle = target.getArguments();

        if (parcelable1 != null) {
            bundle.putParcelable("EXTRAS", parcelable1);
        }

        return target;
    }


    public CreatePlaylistDialog() {
        super();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final CreatePlaylistDialog.Listener listener = (CreatePlaylistDialog.Listener) Stream.of(new Object[]{getParentFragment(), getActivity()})
            .select(CreatePlaylistDialog.Listener.class)
            .findFirst()
            .orElse(null);

        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 0);

        builder.setView(R.layout.dialog_text_with_checkbox);
        builder.setTitle(R.string.new_playlist);

        CharSequence title = getArguments().getCharSequence("POSITIVE_TEXT");

        // Without a custom label, the positive button shows the default create text.
        if (title == null) {
            title = getText(R.string.action_create);
        }

        builder.setPositiveButton(title, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }


    @Override
    public boolean validateInput(Editable input) {
        // Null or zero-length input is invalid; a title made only of spaces still passes.
        return !TextUtils.isEmpty(input);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onStart() {
        super.onStart();

        final CheckBox checkBox = this.checkBox;

        editText.setHint(R.string.hint_title_playlist);

        checkBox.setVisibility(View.VISIBLE);
        checkBox.setText(R.string.title_check_auto_download);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Listener listener = this.listener;

        // With no listener, every button press is ignored.
        if (listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // The field's live Editable is passed on, not a copy of its text.
                    final Editable editable = editText.getText();
                    final boolean check = checkBox.isChecked();

                    listener.onCreatePlaylist(this, editable, check);

                    break;
                }
                default:
            }
        }
    }


    /**
     * Receives the title entered for the new playlist.
     */
    public interface Listener {

        void onCreatePlaylist(
            CreatePlaylistDialog target,
            CharSequence charSequence1,
            boolean enabled);

    }

}
