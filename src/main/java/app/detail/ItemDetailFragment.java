/*
 * Abstract fragment base that keeps a set of header fields to show and turns them into one joined
 * header string built from their label resources. It also offers helpers that make annotated text
 * clickable, open a settings preference from a link, and build a slide-up item animator for lists.
 * The field mask starts empty, can be replaced through updateFieldMask and is read back from the
 * FIELD_MASK entry when the fragment is recreated from saved state.
 */
package app.detail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog2.HomePagesLoader;
import app.util2.Interpolators;

import com.dalrato.wfmu.activity.SettingsActivity;
import com.einzelcode.woofmoo.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Objects;

import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import app.util.AppHelpers;
import app.anim.EdgeItemAnimator;
import app.anim.SlideItemAnimator;

public abstract class ItemDetailFragment
        extends HomePagesLoader {

    public static final int NO_FLAGS = 0;

    /**
     * When an EnumSet is passed to buildHeaderText, labels come out in declaration order, because
     * EnumSet iterates by ordinal.
     */
    public enum HeaderField {

        TITLE(R.string.header_title),
        ALBUM(R.string.header_album),
        ARTIST(R.string.header_artist),
        YEAR(R.string.header_year);

        public int labelRes;

        HeaderField(final int labelRes_) {
            labelRes = labelRes_;
        }
    }

    public interface ItemClickListener {

        void onItemViewClick(View v_, int position_);
    }

    public interface ItemLongClickListener {

        boolean onItemLongClick(View v_, int position_);
    }

    public interface AnnotationClickListener {

        void onAnnotationClick(View v_);
    }

    // Contains the headers to present for item details
    public EnumSet<HeaderField> fieldMask = EnumSet.<HeaderField>noneOf(HeaderField.class);

    public ItemDetailFragment() {
    }

    /**
     * A fresh creation keeps the empty mask; only a recreation with saved state replaces it with
     * the stored FIELD_MASK value.
     */
    @Override
    public void onCreate(final Bundle state_) {
        super.onCreate(state_);
        if (state_ != null)
            fieldMask = (EnumSet<HeaderField>) state_.getSerializable("FIELD_MASK");
    }

    /**
     * Makes each annotation span in the text clickable.
     * @param text_ The annotated text
     * @param clickListener_ The object that will process click events
     * @return A result with clickable spans
     */
    public static SpannableString addAnnotationClicks(final CharSequence text_,
                                                      final AnnotationClickListener clickListener_) {
        // The SpannedString copy is a fixed snapshot to read Annotation ranges from, while the
        // SpannableString copy receives the new spans; spans already in the text, annotations
        // included, stay in the result.
        final SpannedString spanned = new SpannedString(text_);
        final SpannableString result = new SpannableString(spanned);
        final Annotation[] annotations = spanned.getSpans(0, spanned.length(), Annotation.class);
        // Each annotation range gets its own AnnotationSpan with the same listener; for example an
        // annotation over characters 4 to 12 makes exactly those characters clickable, and text
        // with no annotations comes back as a plain copy.
        for (final Annotation annotation : annotations)
            result.setSpan(new AnnotationSpan(clickListener_),
                    spanned.getSpanStart(annotation),
                    spanned.getSpanEnd(annotation),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Builds a basic header from the requested fields.
     * @param fields_ The fields to print
     * @return A formatted header
     */
    public SpannableStringBuilder buildHeaderText(final Iterable<HeaderField> fields_) {
        final Context context = requireContext();
        Objects.requireNonNull(fields_);
        // Map each field to its label text and skip empty labels
        final Iterator labels = new ObjFilter<>(
                new IntMapToObj<>(
                        new ObjMapToInt<>(new LazyIterator<>(fields_), HeaderLabelMapper.INSTANCE),
                        new TextResourceProvider(this)),
                Predicate.Util.negate((Predicate<CharSequence>) TextUtils::isEmpty));
        // The collector is driven by hand: its supplier makes the container, each label is
        // accumulated, and the finisher, when present, produces the unmodifiable list.
        final Collector collector = Collectors.toUnmodifiableList();
        final Object container = ((Collector) collector).supplier().get();
        while (labels.hasNext()) {
            final Object label = labels.next();
            ((Collector) collector).accumulator().accept(container, label);
        }
        final Function finisher = ((Collector) collector).finisher();
        // Example: fields TITLE and ARTIST give their two label texts, in the iteration order of
        // fields_, joined by formatListWithConjunction; an empty input or all-empty labels pass an
        // empty list.
        return AppHelpers.formatListWithConjunction(context,
                (Collection) (finisher != null ? finisher.apply(container) : container));
    }

    /**
     * Creates an item animator using the bottom direction.
     * @return The item animator to use.
     */
    public RecyclerView.ItemAnimator createBottomTransition() {
        final SlideItemAnimator transition = new SlideItemAnimator(EdgeItemAnimator.Edge.BOTTOM, Interpolators.DECELERATE);
        final Resources res = requireContext().getResources();
        // itemDelay staggers items by the app's very short animation time, while the add duration
        // uses the system medium animation time.
        transition.itemDelay = res.getInteger(R.integer.config_veryShortAnimTime);
        transition.setAddDuration(res.getInteger(android.R.integer.config_mediumAnimTime));
        return transition;
    }

    /**
     * Changes which fields are displayed in the header.
     * @param fields_ The fields to show in the header
     * @return {@code true} if the mask was changed by the request
     */
    public boolean updateFieldMask(final Collection<HeaderField> fields_) {
        final boolean changed;
        // The comparison uses the argument's equals, so a List never matches the mask Set and
        // always counts as a change even with the same elements.
        if (fields_.equals(fieldMask))
            changed = false;
        else {
            // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the
            // separate empty branch; copying also keeps the mask apart from later edits to the
            // argument.
            fieldMask = fields_.isEmpty() ?
                    EnumSet.noneOf(HeaderField.class) : EnumSet.copyOf(fields_);
            changed = true;
        }
        return changed;
    }

    /**
     * Clickable annotation.
     * The annotations are implemented as click spans.
     */
    public static final class AnnotationSpan
            extends ClickableSpan {

        /**
         * Held weakly so text that keeps this span does not keep the listener alive; once the
         * listener is collected, clicks do nothing.
         */
        public final WeakReference<AnnotationClickListener> listener;

        public AnnotationSpan(final AnnotationClickListener listener_) {
            listener = new WeakReference<>(listener_);
        }

        @Override
        public void onClick(final View view_) {
            final AnnotationClickListener l_ = listener.get();
            if (l_ != null)
                l_.onAnnotationClick(view_);
        }

        @Override // ClickableSpan
        public void updateDrawState(final TextPaint drawState_) {
            // The super call keeps the link colour; removing the underline makes annotated words
            // differ from the surrounding text by colour alone.
            super.updateDrawState(drawState_);
            drawState_.setUnderlineText(false);
        }
    }

    /**
     * Links the specified settings preference to the visible text.
     */
    public static final class SettingsLinkSpan
            extends ClickableSpan {

        /**
         * Weak reference so the span does not hold on to a fragment that is gone; settingValue is
         * the preference key handed to SettingsActivity.
         */
        public final WeakReference<Fragment> fragmentRef;
        public final String settingValue;

        public SettingsLinkSpan(final Fragment fragment_, final String PREF_KEY) {
            fragmentRef = new WeakReference<>(fragment_);
            settingValue = PREF_KEY;
        }

        @Override
        public void onClick(View widget_) {
            final Fragment fragment = fragmentRef.get();
            final Context context = fragment == null ? null : fragment.getContext();
            // A collected or detached fragment yields no context, so the click is ignored instead
            // of starting an activity.
            if (context == null) return;
            final Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra(SettingsActivity.preferenceKeyPrefix, settingValue);
            fragment.startActivity(intent);
        }
    }
}
