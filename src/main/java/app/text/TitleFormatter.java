/*
 * Turns a segment title into display text, falling back to a string resource for untitled set
 * breaks and parsing HTML on request.
 */
package app.text;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.einzelcode.woofmoo.R;

/**
 * Display text of a segment title.
 */
public final class TitleFormatter {

    /**
     * A set break without a title reads as the set break title; without a title otherwise the
     * result is null. With html the title is parsed as HTML.
     */
    public static CharSequence formatTitle(final Context context, final CharSequence title, final boolean setBreak, final boolean html) {
        // TextUtils.isEmpty treats null and a zero-length title alike, so both take the fallback.
        if (TextUtils.isEmpty(title)) {
            return setBreak ? context.getText(R.string.title_set_break) : null;
        }
        // Flag 0 is the legacy HtmlCompat parsing mode.
        return html ? HtmlCompat.fromHtml(title.toString(), 0) : title;
    }
}
