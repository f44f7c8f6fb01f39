/*
 * Static entry points that take a Listener and the dialog for the positive, negative and neutral
 * outcomes of a MessageDialogFragment.
 */
package dialog;

public final class DialogCallbacks {

    public static void notifyPositive(
            MessageDialogFragment.Listener listener, MessageDialogFragment dialog) {
    }

    public static void notifyNegative(
            MessageDialogFragment.Listener listener, MessageDialogFragment dialog) {
    }

    public static void notifyNeutral(
            MessageDialogFragment.Listener listener, MessageDialogFragment dialog) {
    }
}
