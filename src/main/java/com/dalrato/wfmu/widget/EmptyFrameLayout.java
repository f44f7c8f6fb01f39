/*
 * Builds an empty-state panel by inflating layout_empty_data, finding its icon, headline and
 * subhead, and filling them from styled attributes. Both texts pass through linkify, which turns
 * each Annotation span accepted by ActionAnnotationPredicate into a LinkSpan. Clicking a LinkSpan
 * looks up the owning layout and hands the annotation's value to onInteractionListener. The text
 * setters reuse the same linkify path, and setImageDrawable and setImageResource hide the icon
 * when given nothing.
 */
package com.dalrato.wfmu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.einzelcode.woofmoo.R;

import app.constants.StyleableAttrs;
import app.util2.ViewUtils2;
import app.widget.ActionAnnotationPredicate;

import androidx.appcompat.content.res.AppCompatResources;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import androidx.core.view.ViewCompat;

import com.annimon.stream.Stream;

import androidx.constraintlayout.widget.ConstraintSet;
import com.annimon.stream.operator.ObjFilter;

/**
 * A FrameLayout displaying an image, title and subtitle within an empty view.
 */
public final class EmptyFrameLayout extends FrameLayout {

    public interface OnInteractionListener {
        void onLinkClicked(View view, String url);
    }

    public OnInteractionListener onInteractionListener;
    public ImageView icon;
    public TextView headline;
    public TextView subhead;

    /**
     * Adds an empty data view; link annotations in its texts report clicks to {@link #onInteractionListener}.
     */
    public EmptyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate empty data layout
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with this view as parent for its layout params but not attached. It is added as
        // a full-size child at the end of the constructor, once its constraints are set.
        ConstraintLayout layout = (ConstraintLayout) layoutInflater.inflate(R.layout.layout_empty_data, this, false);
        // requireViewById throws when the layout lacks one of these ids, so the three fields are
        // non-null once the constructor returns.
        icon = (ImageView) ViewCompat.requireViewById(layout, android.R.id.icon);
        headline = (TextView) ViewCompat.requireViewById(layout, R.id.headline);
        subhead = (TextView) ViewCompat.requireViewById(layout, R.id.subhead);

        // A ConstraintLayout ratio string: the leading "w" makes the icon's width follow the 1:1
        // ratio. Attribute index 4 can replace it.
        String subheadAspectRelationship = "w,1:1";

        // Collect styled attributes
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.SEEKBAR_ATTRS, 0, 0);
        try {
            // Source
            int srcId = array.getResourceId(0, 0);
            // A zero id means the attribute is absent, so the icon keeps whatever drawable the
            // inflated layout gave it.
            if (srcId != 0)
                icon.setImageDrawable(AppCompatResources.getDrawable(context, srcId));
            icon.setContentDescription(array.getText(5));
            icon.setImageTintList(array.getColorStateList(2));
            int scaleIndex = array.getInt(1, -1);
            // −1 means the attribute is absent; any other value is used as an index into
            // scaleTypes.
            if (scaleIndex >= 0)
                icon.setScaleType(scaleTypes[scaleIndex]);
            // Hidden when neither the attribute nor the inflated layout supplied a drawable.
            icon.setVisibility(icon.getDrawable() == null ? GONE : VISIBLE);

            if (array.hasValue(4))
                subheadAspectRelationship = array.getString(4);

            CharSequence headline = array.getText(3);
            ViewUtils2.setTextOrHide(this.headline, headline == null ? null : linkify(headline));
            CharSequence subhead = array.getText(6);
            ViewUtils2.setTextOrHide(this.subhead, subhead == null ? null : linkify(subhead));
        } finally {
            array.recycle();
        }

        // Apply the aspect ratio to the icon
        ConstraintSet constraints = new ConstraintSet();
        // The set is cloned from the inflated layout, so only the icon's ratio changes and all its
        // other constraints are kept.
        constraints.clone(layout);
        constraints.setDimensionRatio(icon.getId(), subheadAspectRelationship);
        constraints.applyTo(layout);
        layout.setConstraintSet(null);

        // Make link spans in the subhead clickable
        subhead.setMovementMethod(LinkMovementMethod.getInstance());

        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SpannableString linkifyResource(int resId) {
        return linkify(getContext().getText(resId));
    }

    public static final class LinkSpan extends ClickableSpan {
        /**
         * Held weakly so that a span living in a TextView's text does not keep the layout
         * reachable; once the layout is gone, clicks are ignored.
         */
        public final WeakReference<EmptyFrameLayout> owner;
        public final String value;

        public LinkSpan(EmptyFrameLayout emptyFrameLayout, String value, boolean isAction) {
            this.owner = new WeakReference<>(emptyFrameLayout);
            this.value = value;
        }

        @Override
        public void onClick(View widget) {
            EmptyFrameLayout source = owner.get();
            if (source != null) {
                OnInteractionListener listener = source.onInteractionListener;
                if (listener != null)
                    listener.onLinkClicked(widget, value);
            }
        }

        @Override
        public void updateDrawState(TextPaint drawState) {
            super.updateDrawState(drawState);
            // Keeps the link colouring set by ClickableSpan but drops its underline.
            drawState.setUnderlineText(false);
        }
    }

    /** Replaces link annotations with clickable spans. */
    public SpannableString linkify(CharSequence text) {
        // Annotations and their offsets are read from this immutable copy. The SpannableString
        // built from it holds the same text, so the offsets carry over unchanged.
        SpannedString spanner = new SpannedString(text);
        Annotation[] annotations = spanner.getSpans(0, spanner.length(), Annotation.class);
        // Copy text to enable setSpan
        SpannableString builder = new SpannableString(spanner);

        // Only annotations accepted by the predicate become links
        Stream annotationStream = Stream.of(annotations);
        // Example: text with two annotations, of which the predicate accepts one, gets one
        // LinkSpan covering exactly that annotation's range; the other stays a plain annotation.
        Iterator iterator = new ObjFilter<>(annotationStream.iterator(), ActionAnnotationPredicate.instance);
        while (iterator.hasNext()) {
            Annotation annotation = (Annotation) iterator.next();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from growing when text is later inserted at
            // either of its edges.
            builder.setSpan(new LinkSpan(this, annotation.getValue(), false),
                    spanner.getSpanStart(annotation),
                    spanner.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public void setOnInteractionListener(OnInteractionListener value) {
        onInteractionListener = value;
    }

    public TextView getHeadlineTextView() {
        return headline;
    }

    public TextView getSubheadTextView() {
        return subhead;
    }

    public ImageView getIconImageView() {
        return icon;
    }

    public void setImageDrawable(Drawable value) {
        icon.setVisibility(value == null ? GONE : VISIBLE);
        icon.setImageDrawable(value);
    }

    public void setImageResource(int value) {
        // A zero resource id hides the icon; the 0 is still passed on to the ImageView.
        icon.setVisibility(value == 0 ? GONE : VISIBLE);
        icon.setImageResource(value);
    }

    public void setSubheadText(int resId) {
        // 0 means no text: null goes to setTextOrHide instead of a linkified string.
        SpannableString text = resId == 0 ? null : linkify(getContext().getText(resId));
        ViewUtils2.setTextOrHide(subhead, text);
    }

    public void setHeadlineText(int resId) {
        SpannableString text = resId == 0 ? null : linkify(getContext().getText(resId));
        ViewUtils2.setTextOrHide(headline, text);
    }

    /**
     * The order follows the framework's scaleType attribute values 0 to 7, which the constructor
     * uses as indexes.
     */
    public static final ImageView.ScaleType[] scaleTypes = {
            ImageView.ScaleType.MATRIX,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE
    };
}
