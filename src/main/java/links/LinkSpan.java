/*
 * Clickable text span that opens its uri when tapped and restyles the link text as it is drawn.
 */
package links;

import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.util.AppHelpers;

/**
 * Opens its uri in a Custom Tab when clicked. A non-null textColor replaces the link colour, and
 * without linkify the text keeps no underline.
 */
public final class LinkSpan extends ClickableSpan {
    public final Uri uri;
    public final boolean highlightFocusOnPressed;
    public final boolean linkify;
    public final Integer textColor;

    public LinkSpan(final Uri uri, final boolean highlightFocusOnPressed, final boolean linkify, final Integer textColor) {
        this.uri = uri;
        this.highlightFocusOnPressed = highlightFocusOnPressed;
        this.linkify = linkify;
        this.textColor = textColor;
    }

    @Override
    public void onClick(final View widget) {
        // The widget's context starts the tab, so the span holds no context of its own.
        AppHelpers.openCustomTab(widget.getContext(), uri);
    }

    @Override
    public void updateDrawState(final TextPaint drawState) {
        // The super call sets the default link colour and underline first. The two overrides below
        // must follow it, or they would be undone.
        super.updateDrawState(drawState);
        if (textColor != null) {
            drawState.setColor(textColor);
        }
        // The underline is always set explicitly, so linkify false removes the underline that
        // super added.
        drawState.setUnderlineText(linkify);
    }
}
