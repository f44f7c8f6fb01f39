/*
 * Base for dialog fragments holding a text field, its TextInputLayout and a checkbox. It enables
 * the positive button only while validateInput, which subclasses can override, accepts the current
 * text. onStart finds the views in the shown dialog, registers this object as the field's
 * TextWatcher and runs one validation pass; onStop unregisters it, and onDestroyView drops the
 * view references. restoredFromState, set in onCreate, makes the keyboard open by force only on
 * first display and not after a state restore.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AlertDialog;

import androidx.core.app.DialogCompat;

public abstract class TextInputBaseDialog extends AppCompatDialogFragment implements TextWatcher {
    public TextInputLayout inputLayout;
    public TextInputEditText editText;
    public CheckBox checkBox;
    /**
     * True when onCreate received saved state, meaning the fragment is being recreated.
     */
    public boolean restoredFromState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.restoredFromState = savedInstanceState != null;
    }

    public Parcelable getExtras() {
        return getArguments().getParcelable("EXTRAS");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped once the views are destroyed and are looked up again in the next
        // onStart.
        this.editText = null;
        this.inputLayout = null;
        this.checkBox = null;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public final void afterTextChanged(Editable s) {
        AlertDialog dialog = (AlertDialog) this.getDialog();
        // -1 is the positive button code, so only that button is toggled; this runs on every edit
        // and once from onStart.
        Button positiveButton = dialog.getButton(-1);
        positiveButton.setEnabled(validateInput(s));
    }

    /**
     * The default accepts any text; subclasses override it to gate the positive button.
     */
    public boolean validateInput(Editable s) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = (AlertDialog) this.getDialog();
        // requireViewById throws if the dialog's layout lacks any of these three ids.
        this.inputLayout = (TextInputLayout) DialogCompat.requireViewById(dialog, com.einzelcode.woofmoo.R.id.layout);
        this.editText = (TextInputEditText) DialogCompat.requireViewById(dialog, com.einzelcode.woofmoo.R.id.edit_text);
        this.checkBox = (CheckBox) DialogCompat.requireViewById(dialog, android.R.id.checkbox);
        if (!restoredFromState) {
            // Let the soft keyboard come up for the input field on first display.
            Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Added here and removed in onStop, so these two calls must stay paired.
        editText.addTextChangedListener(this);
        // Apply the initial validation state to the positive button.
        afterTextChanged(editText.getText());
    }

    @Override
    public void onStop() {
        super.onStop();
        editText.removeTextChangedListener(this);
    }
}
