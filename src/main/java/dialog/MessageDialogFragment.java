/*
 * Builds a message dialog fragment whose title, message, optional button labels and an extras
 * parcelable are stored in its arguments bundle, so they come back when the fragment is recreated.
 * On attach it takes the parent fragment, or else the activity, as its Listener if one of them
 * implements it. onCreateDialog reads the arguments back, falls back to the platform OK text for
 * the positive label, and gives every button a DialogButtonListener that forwards presses to that
 * listener. The listener is dropped again on detach.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;


import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.annimon.stream.Stream;

public class MessageDialogFragment extends BaseDialogFragment {

    public interface Listener {
        void onPositiveClick(MessageDialogFragment dialog);

        void onNeutralClick(MessageDialogFragment dialog);

        void onNegativeClick(MessageDialogFragment dialog);
    }

    /**
     * Shorthand with no custom labels, so the positive label falls back to OK.
     */
    public static MessageDialogFragment newInstance(
            CharSequence title, CharSequence message, Parcelable extras) {
        return newInstanceWithButtons(title, message, null, null, null, extras);
    }

    public static MessageDialogFragment newInstanceWithButtons(
            CharSequence title,
            CharSequence message,
            CharSequence positiveButtonText,
            CharSequence negativeButtonText,
            CharSequence neutralButtonText,
            Parcelable extras) {
        // Keys for null values are left out, so getCharSequence in onCreateDialog returns null for
        // them; the message is always put, even when null.
        Bundle args = new Bundle(6);
        args.putCharSequence("MESSAGE", message);
        if (title != null) {
            args.putCharSequence("TITLE", title);
        }
        if (positiveButtonText != null) {
            args.putCharSequence("POSITIVE_BUTTON_TEXT", positiveButtonText);
        }
        if (negativeButtonText != null) {
            args.putCharSequence("NEGATIVE_BUTTON_TEXT", negativeButtonText);
        }
        if (neutralButtonText != null) {
            args.putCharSequence("NEUTRAL_BUTTON_TEXT", neutralButtonText);
        }
        if (extras != null) {
            args.putParcelable("EXTRAS", extras);
        }
        MessageDialogFragment instance = new MessageDialogFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Set in onAttach and cleared in onDetach; DialogButtonListener reads it on every click.
     */
    public Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks the parent fragment first and then the activity, keeping the first one that
        // implements Listener, or null if neither does.
        listener =
                (Listener) Stream.of(new Object[]{getParentFragment(), getActivity()})
                        .select(Listener.class)
                        .findFirst()
                        .orElse(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence title = getArguments().getCharSequence("TITLE");
        CharSequence message = getArguments().getCharSequence("MESSAGE");
        CharSequence positiveButtonText =
                getArguments().getCharSequence("POSITIVE_BUTTON_TEXT");
        // Only the positive label has a fallback; the negative and neutral labels go to the
        // builder as they are, possibly null.
        if (positiveButtonText == null) {
            positiveButtonText = getText(android.R.string.ok);
        }
        CharSequence negativeButtonText =
                getArguments().getCharSequence("NEGATIVE_BUTTON_TEXT");
        CharSequence neutralButtonText =
                getArguments().getCharSequence("NEUTRAL_BUTTON_TEXT");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), com.einzelcode.woofmoo.R.style.ThemeOverlayMaterialAlertDialog_Centered);
        builder.setTitle(title);
        builder.setMessage(message);
        // Each button gets its own DialogButtonListener, but all of them forward to this fragment,
        // and the button code passed to onClick picks the callback.
        builder.setPositiveButton(positiveButtonText, new DialogButtonListener(this));
        builder.setNegativeButton(negativeButtonText, new DialogButtonListener(this));
        DialogButtonListener neutralListener = new DialogButtonListener(this);
        builder.setNeutralButton(neutralButtonText, neutralListener);

        return builder.create();
    }

    /**
     * Returns the parcelable attached at creation, or null when none was given, because the key is
     * then absent.
     */
    public Parcelable getExtras() {
        return getArguments().getParcelable("EXTRAS");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that DialogButtonListener stops forwarding once the fragment leaves its host.
        listener = null;
    }
}
