/*
 * Forwards every drawing, sizing, state, tint and hotspot call to a single child drawable, with a
 * neutral fallback for each when the child is null. It registers itself as the child's callback
 * and relays the child's invalidation and scheduling requests to its own callback, with itself as
 * the source. Subclasses can draw the child with extra transforms while keeping all other behavior
 * delegated.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import app.util2.EmptyArrays;
import app.util2.ViewUtils;

public class DrawableWrapper extends Drawable implements Drawable.Callback {

	public Drawable drawable;
	/**
	 * When false, the wrapper reports no intrinsic or minimum size, so it takes whatever bounds
	 * its host gives it.
	 */
	public boolean useIntrinsicSize = true;

	public DrawableWrapper(Drawable drawable) {
		if (this.drawable != null)
			this.drawable.setCallback(null);

		this.drawable = drawable;

		// Registering as the callback routes the child's invalidate and schedule requests through
		// this wrapper.
		if (drawable != null)
			drawable.setCallback(this);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		if (drawable != null)
			drawable.draw(canvas);
	}

	@Override
	public int getChangingConfigurations() {
		int config = super.getChangingConfigurations();
		// Ors the wrapper's own flags with the child's, so a configuration change that affects
		// either one is reported.
		return config | (drawable == null ? 0 : drawable.getChangingConfigurations());
	}

	@Override
	public ColorFilter getColorFilter() {
		return drawable != null ? drawable.getColorFilter() : super.getColorFilter();
	}

	@Override
	public ConstantState getConstantState() {
		return drawable == null ? null : drawable.getConstantState();
	}

	@Override
	public Drawable getCurrent() {
		// Returns the wrapper itself when there is no child, so callers always receive a non-null
		// drawable.
		return drawable == null ? this : drawable.getCurrent();
	}

	@Override
	public void getHotspotBounds(@NonNull Rect outRect) {
		if (drawable != null)
			drawable.getHotspotBounds(outRect);
		else
			outRect.set(getBounds());
	}

	@Override
	public int getIntrinsicHeight() {
		// -1 is the Drawable convention for having no intrinsic size.
		return (drawable == null || !useIntrinsicSize) ? -1 : drawable.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return (drawable == null || !useIntrinsicSize) ? -1 : drawable.getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight() {
		return (drawable == null || !useIntrinsicSize) ? 0 : drawable.getMinimumHeight();
	}

	@Override
	public int getMinimumWidth() {
		return (drawable == null || !useIntrinsicSize) ? 0 : drawable.getMinimumWidth();
	}

	@Override
	public int getOpacity() {
		// An empty wrapper draws nothing, so it reports itself as fully transparent.
		return drawable == null ? PixelFormat.TRANSPARENT : drawable.getOpacity();
	}

	@Override
	public void getOutline(@NonNull Outline outline) {
		if (drawable != null)
			drawable.getOutline(outline);
		else
			super.getOutline(outline);
	}

	@Override
	public boolean getPadding(@NonNull Rect padding) {
		return drawable != null && drawable.getPadding(padding);
	}

	@NonNull
	@Override
	public int[] getState() {
		if (drawable == null) {
			int[] emptyState = EmptyArrays.EMPTY_INTS;
			return ViewUtils.STATE_CHECKED;
		}
		return drawable.getState();
	}

	@Override
	public Region getTransparentRegion() {
		return drawable == null ? null : drawable.getTransparentRegion();
	}

	@Override
	public void invalidateDrawable(@NonNull Drawable who) {
		// Re-dispatches with this wrapper rather than the child as the source, because the host
		// only knows about the wrapper.
		Callback cb = getCallback();
		if (cb != null)
			cb.invalidateDrawable(this);
	}

	@Override
	public boolean isAutoMirrored() {
		return drawable != null && drawable.isAutoMirrored();
	}

	@Override
	public boolean isStateful() {
		return drawable != null && drawable.isStateful();
	}

	@Override
	public void jumpToCurrentState() {
		if (drawable != null)
			drawable.jumpToCurrentState();
	}

	@Override
	public void onBoundsChange(@NonNull Rect bounds) {
		// The child is given exactly the wrapper's bounds, with no inset or padding applied.
		if (drawable != null)
			drawable.setBounds(bounds);
	}

	@Override
	public boolean onLevelChange(int level) {
		// Returns whether the child changed at this level, which tells the framework whether a
		// redraw is needed.
		return drawable != null && drawable.setLevel(level);
	}

	@Override
	public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
		Callback cb = getCallback();
		if (cb != null)
			cb.scheduleDrawable(this, what, when);
	}

	@Override
	public void setAlpha(int alpha) {
		if (drawable != null)
			drawable.setAlpha(alpha);
	}

	@Override
	public void setAutoMirrored(boolean mirrored) {
		if (drawable != null)
			drawable.setAutoMirrored(mirrored);
	}

	@Override
	public void setChangingConfigurations(int configs) {
		if (drawable != null)
			drawable.setChangingConfigurations(configs);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (drawable != null)
			drawable.setColorFilter(cf);
	}

	@Override
	public void setDither(boolean dither) {
		if (drawable != null)
			drawable.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		if (drawable != null)
			drawable.setFilterBitmap(filter);
	}

	@Override
	public void setHotspot(float x, float y) {
		if (drawable != null)
			drawable.setHotspot(x, y);
	}

	@Override
	public void setHotspotBounds(int left, int top, int right, int bottom) {
		if (drawable != null)
			drawable.setHotspotBounds(left, top, right, bottom);
	}

	@Override
	public boolean setState(@NonNull int[] stateSet) {
		return drawable != null && drawable.setState(stateSet);
	}

	@Override
	public void setTint(@ColorInt int tintColor) {
		if (drawable != null)
			drawable.setTint(tintColor);
	}

	@Override
	public void setTintList(ColorStateList tint) {
		if (drawable != null)
			drawable.setTintList(tint);
	}

	@Override
	public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
		if (drawable != null)
			drawable.setTintMode(tintMode);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean x = super.setVisible(visible, restart);
		// The non-short-circuit | makes sure the child's setVisible always runs, even when the
		// wrapper's own visibility has already changed.
		return x | (drawable == null ? false : drawable.setVisible(visible, restart));
	}

	@Override
	public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
		Callback cb = getCallback();
		if (cb != null)
			cb.unscheduleDrawable(this, what);
	}
}
