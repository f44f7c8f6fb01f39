/*
 * Shares the fragment's developerModeLevel and tapCount with DeveloperModeLongClickListener.
 * Clicks raise the level until it reaches 7; after that, further clicks do nothing and the
 * long-press listener takes over. Enabling restarts the non-null spring animations in
 * fragment.entries and persists the surfaced flag. It also rebuilds the body text from the
 * non-empty paragraph strings, joined by a separator and then linkified.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.preference.PreferenceManager;
import com.einzelcode.woofmoo.R;

import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import util.ArrayUtils;

/**
 * Counts taps on the about screen and enables developer mode on the seventh one.
 * <p>
 * When the mode is enabled, the spring animations are kicked off again, the flag is stored in the
 * default shared preferences, a Toast confirms the change and the body text is extended with the
 * remaining about paragraphs.
 *
 * @see DeveloperModeLongClickListener
 */
public final class DeveloperModeClickListener implements View.OnClickListener {
    public final AboutFragment fragment;

    public DeveloperModeClickListener(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The pre-increment only runs while the level is below 7. Starting from 0, the seventh
        // click moves it from 6 to 7 and enables the mode, and later clicks leave it at 7.
        if (fragment.developerModeLevel < 7
            && ++fragment.developerModeLevel >= 7) {
            // Resetting tapCount makes the long-press counter start from zero on the way to
            // disabling.
            fragment.tapCount = 0;
            if (fragment.logoView != null) {
                // A null entries array and null elements are skipped, and the animations only run
                // while logoView exists.
                Stream animations = Stream.ofNullable(fragment.entries).withoutNulls();
                while (animations.iterator().hasNext()) {
                    SpringAnimation animation = (SpringAnimation) animations.iterator().next();
                    // A start velocity of -5 sets each spring moving before it settles back to its
                    // final position.
                    animation.setStartVelocity(-5.0F);
                    animation.start();
                }
            }
            Context context = fragment.requireContext();
            // The default shared preferences of the application
            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
            // apply writes the flag asynchronously, so the Toast below does not wait for the
            // write.
            preferences.edit()
                .putBoolean("_developer_mode_surfaced", true)
                .apply();
            Toast.makeText(context,
                           fragment.getText(R.string.toast_text_developer_mode_enabled),
                           Toast.LENGTH_LONG)
                .show();
            TextView savedBodyView = fragment.bodyView;
            if (savedBodyView != null) {
                // Loads every paragraph string in the resource range and keeps the non-empty ones
                IntStream resourceIds = IntStream.of(R.string.data_settings_about_body,
                                              R.string.data_settings_about_body_lentil_soup);
                // IntStream.of yields just the two listed ids, each resolved with getText, so at
                // most two paragraphs come out.
                IntFunction textLoader = (resourceId) -> context.getText(resourceId);
                IntMapToObj texts = new IntMapToObj<>(resourceIds.iterator(), textLoader);
                Predicate isEmpty = (Predicate<CharSequence>) TextUtils::isEmpty;
                Predicate isNotEmpty = Predicate.Util.negate(isEmpty);
                // Ids whose text resolves to empty are dropped before joining.
                ObjFilter paragraphIterator = new ObjFilter<>(texts, isNotEmpty);
                ArrayList list = new ArrayList<>();
                while (paragraphIterator.hasNext()) {
                    list.add(paragraphIterator.next());
                }
                int size = list.size();
                // Lists of 2147483639 or more elements are rejected before the array is allocated.
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                // The empty prototype array is grown to size, falling back to ArrayUtils.newArray
                // when Arrays.copyOf is missing. In both paths no elements are copied from it,
                // because the source is empty.
                Object[] array = new Object[0];
                try {
                    array = Arrays.copyOf(array, size);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) ArrayUtils.newArray(array, size);
                    System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
                    array = resized;
                }
                Object[] collected = list.toArray(array);
                // Copying into a CharSequence array matches the varargs parameter of
                // joinWithSeparatorVarargs.
                CharSequence[] paragraphs = new CharSequence[size];
                System.arraycopy(collected, 0, paragraphs, 0, size);
                // Paragraphs are separated by a newline, the U+301C character and a blank line.
                // For paragraphs A and B the text becomes A, newline, that character, two
                // newlines, B.
                savedBodyView.setText(
                    AppHelpers.joinWithSeparatorVarargs("\n\u301C\n\n", paragraphs));
                // The joined text is read back from the view and linkified, so URLs in any
                // paragraph become links.
                TextView updatedBodyView = fragment.bodyView;
                updatedBodyView.setText(
                    AppHelpers.linkifyUrlsWithOptions(
                        updatedBodyView.getText(),
                        false,
                        true,
                        null
                    )
                );
            }
        }
    }
}
