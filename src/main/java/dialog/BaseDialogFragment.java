/*
 * Shows a dialog fragment by adding it to a transaction the caller already opened, and commits
 * that transaction allowing state loss rather than through the usual show path.
 */
package dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base of the app's dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Like show(FragmentTransaction, String), but the transaction is committed allowing state
     * loss, so a dialog can still be shown once the host has saved its state. Returns the commit's
     * back stack id.
     */
    public int showAllowingStateLoss(FragmentTransaction transaction, String tag) {
        // The tag is the name findFragmentByTag looks up later, so reusing one tag lets a caller
        // find the dialog that is already showing.
        transaction.add(this, tag);
        // Committing consumes the transaction, so the caller must not commit it again. The result
        // is -1 unless the caller put the transaction on the back stack.
        return transaction.commitAllowingStateLoss();
    }
}
