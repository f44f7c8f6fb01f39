/*
 * Stateless one-line helpers that build arrays, strings, bundles, intents and snackbars, and
 * format durations. Each returns the newly built object for the caller to use. They depend on one
 * another only through their arguments. The snackbar helpers delegate to SnackbarUtils and the
 * duration helper to DurationFormat.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import app.util2.DurationFormat;
import app.util2.SnackbarUtils;

import com.annimon.stream.Optional;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Array;

import org.threeten.bp.Duration;

/**
 * Small static helpers shared across the app: arrays, strings, bundles, intents, snackbars and
 * durations.
 */
public final class ArrayUtils {

    /**
     * Returns a new array of the same component type as array, with the given length.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(T[] array, int length) {
        // The runtime component type comes from the sample array, so a String[] argument yields a
        // String[] of the requested length even though T is erased; that is why the cast is
        // unchecked.
        return (T[]) Array.newInstance(array.getClass().getComponentType(), length);
    }

    public static String concat(String first, String second) {
        return new StringBuilder().append(first).append(second).toString();
    }

    public static String concat(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third).toString();
    }

    public static StringBuilder newStringBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * Appends value, then quote, then next: appendQuoted(b, "x", '\'', ", y=") appends "x', y=".
     */
    public static StringBuilder appendQuoted(StringBuilder builder, String value, char quote, String next) {
        return builder.append(value).append(quote).append(next);
    }

    /**
     * capacity only sizes the new Bundle up front; the single long is stored under key.
     */
    public static Bundle bundleOf(int capacity, String key, long value) {
        final Bundle bundle = new Bundle(capacity);
        bundle.putLong(key, value);
        return bundle;
    }

    public static Bundle bundleOf(int capacity, String key1, String value1, String key2, String value2) {
        final Bundle bundle = new Bundle(capacity);
        bundle.putString(key1, value1);
        bundle.putString(key2, value2);
        return bundle;
    }

    public static Intent createIntent(String action, String type, String key, String value) {
        return new Intent(action).setType(type).putExtra(key, value);
    }

    public static Snackbar makeSnackbar(View view, @StringRes int resId, View resourceView, int duration) {
        // The text is resolved from resourceView's resources, which need not belong to the view
        // the bar attaches to.
        return Snackbar.make(view, resourceView.getResources().getText(resId), duration);
    }

    /**
     * Anchors the snackbar to the view with anchorId, sets its anchor gravity, and shows it.
     */
    public static void showSnackbar(Snackbar snackbar, @IdRes int anchorId, Snackbar shown, int gravity) {
        // The anchor is set on snackbar, while the gravity and the show call act on shown.
        SnackbarUtils.setAnchorView(snackbar, anchorId);
        SnackbarUtils.setAnchorGravity(shown, gravity);
        shown.show();
    }

    /**
     * Formats duration into a new StringBuilder of the given capacity.
     */
    public static StringBuilder formatDuration(int capacity, Duration duration, DurationFormat.DurationStyle style,
            Context context) {
        // The builder starts empty with the given capacity, so the result holds only the formatted
        // duration.
        return DurationFormat.appendDuration(new StringBuilder(capacity), duration, style, context);
    }

    /**
     * The array's first element; empty for a null or empty array.
     */
    public static <T> Optional<T> ofNullable(T[] array) {
        // Optional.ofNullable also maps a null first element to empty, so [null, "a"] gives empty,
        // not "a".
        return array == null || array.length == 0 ? Optional.<T>empty() : Optional.ofNullable(array[0]);
    }

    /**
     * Returns (from - to) * fraction + offset.
     */
    public static float interpolate(float from, float to, float fraction, float offset) {
        // Example: from 10, to 4, fraction 0.5 and offset 1 give (10 - 4) * 0.5 + 1 = 4.
        return (from - to) * fraction + offset;
    }
}
