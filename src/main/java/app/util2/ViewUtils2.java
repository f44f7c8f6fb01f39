package app.util2;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.util.AppHelpers;

import com.bumptech.glide.load.DecodeFormat;

import okhttp3.HttpUrl;

public final class ViewUtils2 {

    /**
     * Only http is rewritten, and only when the host is null or isCleartextAllowed rejects it.
     * buildUpon keeps the port, path and query unchanged.
     */
    public static Uri upgradeUriToHttps(Uri in) {
        String scheme = in.getScheme();
        if ("http".equalsIgnoreCase(scheme)) {
            final String host = in.getHost();
            if (host == null || !AppHelpers.isCleartextAllowed(host)) {
                return in.buildUpon().scheme("https").build();
            }
        }
        return in;
    }

    /**
     * Counterpart of upgradeUriToHttps for HttpUrl. Input that needs no rewrite is returned as the
     * same instance.
     */
    public static HttpUrl upgradeUrlToHttps(HttpUrl in) {
        if (!in.isHttps() && "http".equalsIgnoreCase(in.scheme())
                && !AppHelpers.isCleartextAllowed(in.host())) {
            HttpUrl.Builder builder = in.newBuilder();
            builder.scheme("https");
            return builder.build();
        }
        return in;
    }

    /**
     * Tints the {@link android.widget.TextView#getCompoundDrawablesRelative} drawables that are set.
     *
     * @param tint the ColorStateList to apply for tinting
     * @param textView the view whose drawables to tint
     */
    public static void tintCompoundDrawables(final TextView textView, ColorStateList tint) {
        // Uses the relative drawables, so start and end follow layout direction. mutate() keeps
        // the tint from reaching other drawables that share the same state.
        Drawable[] drawables = textView.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.mutate().setTintList(tint);
            }
        }
    }

    /**
     * Fills only the parts self lacks, from url.host() and url.scheme(). Parts already present are never
     * overwritten.
     */
    public static Uri withDefaultSchemeOrAuthority(Uri self, HttpUrl url) {
        final String urlScheme = url.scheme();
        final String urlAuthority = url.host();
        if (self.getAuthority() == null) {
            self = self.buildUpon().authority(urlAuthority).build();
        }
        if (self.getScheme() == null) {
            self = self.buildUpon().scheme(urlScheme).build();
        }
        return self;
    }

    /**
     * Rasterises the drawable at its intrinsic size and tiles the bitmap in both directions.
     */
    public static BitmapDrawable toRepeatingBitmapDrawable(Drawable drawable, Resources resources, DecodeFormat options, final int width, Rect bounds) {
        Bitmap bitmap = AppHelpers.drawableToBitmapWithOptions(drawable,
                drawable.getIntrinsicWidth() , drawable.getIntrinsicHeight(), options, width, null);
        BitmapDrawable result = new BitmapDrawable(resources, bitmap);
        result.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return result;
    }

    /**
     * Parses a {@link Uri} from the given value, returning null if its scheme is one of the
     * given rejected schemes.
     */
    public static Uri parseUriIfAllowed(String value, String... rejectSchemes) {
        // Null input gives null; any other string is parsed.
        if (value == null) return null;
        final Uri uri = Uri.parse(value);
        // With no rejected schemes the Uri is always returned. A value without a scheme is never
        // rejected, and the comparison ignores case.
        final String scheme = (uri == null || rejectSchemes.length == 0) ? null : uri.getScheme();
        if (scheme != null) {
            for (String reject : rejectSchemes) {
                if (scheme.equalsIgnoreCase(reject)) {
                    return null;
                }
            }
        }
        return uri;
    }

    /**
     * Convert to enum from int. Returns defaultMode if not a valid index.
     */
    public static PorterDuff.Mode porterDuffModeOf(int index, PorterDuff.Mode defaultMode) {
        switch (index) {
            case 0:
                return PorterDuff.Mode.CLEAR;
            case 1:
                return PorterDuff.Mode.SRC;
            case 2:
                return PorterDuff.Mode.DST;
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 4:
                return PorterDuff.Mode.DST_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 6:
                return PorterDuff.Mode.DST_IN;
            case 7:
                return PorterDuff.Mode.SRC_OUT;
            case 8:
                return PorterDuff.Mode.DST_OUT;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 10:
                return PorterDuff.Mode.DST_ATOP;
            case 11:
                return PorterDuff.Mode.XOR;
            case 12:
                return PorterDuff.Mode.ADD;
            case 13:
                return PorterDuff.Mode.MULTIPLY;
            case 14:
                return PorterDuff.Mode.SCREEN;
            case 15:
                return PorterDuff.Mode.OVERLAY;
            case 16:
                return PorterDuff.Mode.DARKEN;
            case 17:
                return PorterDuff.Mode.LIGHTEN;
            default:
                return defaultMode;
        }
    }

    /**
     * Skips setText when the content is equal, so unchanged text does not re-trigger layout or
     * text listeners.
     */
    public static boolean setTextIfChanged(TextView textView, CharSequence input) {
        if (!AppHelpers.charSequencesEqual(textView.getText(), input)) {
            textView.setText(input);
            return true;
        }
        return false;
    }

    /**
     * Shows the text, or hides the view with {@link View#GONE} when the text is empty.
     *
     * @return whether the visibility changed
     */
    public static boolean setTextOrHide(final TextView textView, final CharSequence nullableText) {
        final int visibility = View.GONE;
        return setTextOrVisibility(textView, nullableText, null, visibility);
    }

    /**
     * Shows the text, or applies the given visibility when the text is empty.
     * The text is only set when the resulting visibility is {@link View#VISIBLE}.
     *
     * @return whether the visibility changed
     */
    public static boolean setTextOrVisibility(final TextView textView, final CharSequence nullableText,
                                              TextView.BufferType type, int visibility) {
        // Null and empty both count as no text.
        final boolean hasText = !TextUtils.isEmpty(nullableText);
        final int lastVisibility = textView.getVisibility();
        final int newVisibility = hasText ? View.VISIBLE : visibility;
        // If visibility is VISIBLE and there is no text, the view stays shown with its text
        // cleared.
        if (newVisibility == View.VISIBLE) {
            textView.setText(hasText ? nullableText : null);
        }
        // Visibility is set only when it differs, and the return value reports that.
        final boolean visibilityChanged = lastVisibility != newVisibility;
        if (visibilityChanged) {
            textView.setVisibility(newVisibility);
        }
        return visibilityChanged;
    }

}
