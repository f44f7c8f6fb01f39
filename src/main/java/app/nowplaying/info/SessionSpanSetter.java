/*
 * Consumer run over the Annotation spans of one SpannableString. Each annotation gets a
 * settings-link span over the same character range, keyed by the lastfm session-key preference
 * string resource.
 */
package app.nowplaying.info;

import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;

import app.detail.ItemDetailFragment;

import com.einzelcode.woofmoo.R;

import com.annimon.stream.function.Consumer;

public final class SessionSpanSetter implements Consumer {

    public final SegmentLastfmFragment owner;
    public final SpannableString text;

    public SessionSpanSetter(SegmentLastfmFragment owner, SpannableString text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void accept(Object t) {

        final SegmentLastfmFragment owner = this.owner;

        final SpannableString text = this.text;

        final Annotation actionAnnotation = (Annotation) t;
        // The key is read from resources on each call, so the fragment must be attached or
        // requireContext throws.
        final String value = owner.requireContext()
                .getString(R.string.preference_integration_lastfm_session_key_key);
        // The bounds come from the annotation, so the annotation must already be attached to this
        // same text. Otherwise getSpanStart returns -1 and setSpan rejects the range.
        text.setSpan(
                new ItemDetailFragment.SettingsLinkSpan(owner, value),
                text.getSpanStart(actionAnnotation),
                text.getSpanEnd(actionAnnotation),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
    }
}
