/*
 * Draws a ring of short arcs around the bounds: evenly spaced tick marks every interval out of max
 * milliseconds, plus marker arcs at the given times. Both layers are stroked arcs, inset by half
 * their stroke width and rotated so that time 0 is at the top. An overall alpha is multiplied with
 * a separate per-layer alpha.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ProgressRingDrawable extends Drawable {

	/** Total number of milliseconds spread across 360&deg;. */
	public long max;
	/** Milliseconds between arc tick marks; 0 draws no tick marks. */
	public long interval;
	/** Marker times in milliseconds; only those at least 0 and less than {@code max} are drawn. */
	public long[] markers;
	public final RectF arcBounds = new RectF();
	public final RectF markerBounds = new RectF();
	/**
	 * The effective paint alpha of each layer is its layer alpha times alpha/255, as computed in
	 * applyAlpha.
	 */
	public int alpha, arcAlpha, markerAlpha;
	/**
	 * Angular width in degrees of each tick mark and each marker arc.
	 */
	public float arcSweep, markerSweep;
	public final Paint arcPaint, markerPaint;

	/**
	 * Defaults are max 100, no tick marks, sweeps of 2° and 1°, and stroke widths of 8 and 2
	 * pixels. The paints must exist before applyAlpha and the stroke setters run.
	 */
	public ProgressRingDrawable() {
		alpha = arcAlpha = markerAlpha = 255;
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setStyle(Paint.Style.STROKE);

		if (max != 100) {
			max = 100;
			invalidateSelf();
		}
		if (interval != 0) {
			interval = 0;
			invalidateSelf();
		}
		if (arcAlpha != 255) {
			arcAlpha = 255;
			applyAlpha();
		}
		if (arcSweep != 2f) {
			arcSweep = 2f;
			invalidateSelf();
		}
		setArcStrokeWidth(8);
		if (markerAlpha != 255) {
			markerAlpha = 255;
			applyAlpha();
		}
		if (markerSweep != 1f) {
			markerSweep = 1f;
			invalidateSelf();
		}
		setMarkerStrokeWidth(2);
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Insetting by half the stroke keeps the whole stroke inside the bounds; an 8-pixel stroke
		// is inset by 4 on each side.
		float arcStrokeInset = arcPaint.getStrokeWidth() / 2f;
		arcBounds.set(bounds);
		arcBounds.inset(arcStrokeInset, arcStrokeInset);

		float markerStrokeInset = markerPaint.getStrokeWidth() / 2f;
		markerBounds.set(bounds);
		markerBounds.inset(markerStrokeInset, markerStrokeInset);

		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (max > 0) {
			if (interval > 0) { //otherwise draw no tick marks
				// Ticks are drawn at 0, interval, 2·interval and so on while below max; with max
				// 100 and interval 25 that gives 0, 25, 50 and 75.
				for (int i = 0; i < max; i = (int) (i + interval))
					drawSegment(canvas, arcBounds, i, arcSweep, arcPaint);
			}
			if (markers != null && markers.length > 0)
				for (long ms : markers)
					if (ms >= 0 && ms < max)
						drawSegment(canvas, markerBounds, ms, markerSweep, markerPaint);
		}
	}

	public final void drawSegment(Canvas canvas, RectF bounds, long progress, float sweep, Paint paint) {
		// Maps time to degrees: progress 25 with max 100 gives 90°.
		float angle = (float) progress / max * 360;

		float cx = bounds.centerX();
		float cy = bounds.centerY();

		int save = canvas.save();
		try {
			// The -90 moves time 0 to the top, and -sweep/2 centers each arc on its angle instead
			// of starting the arc there.
			canvas.rotate(-90 - sweep / 2, cx, cy);
			canvas.rotate(angle, cx, cy);
			canvas.drawArc(bounds, 0, sweep, false, paint);
		} finally {
			canvas.restoreToCount(save);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		if (alpha != this.alpha) {
			this.alpha = alpha;
			applyAlpha();
		}
	}

	public final void applyAlpha() {
		// Alpha is clamped to 0..255 before scaling; alpha 128 with arcAlpha 255 gives a paint
		// alpha of 128.
		float x = Math.max(0, Math.min(255, alpha)) / 255f;

		int s = (int) (arcAlpha * x);
		if (arcPaint.getAlpha() != s) {
			arcPaint.setAlpha(s);
			invalidateSelf();
		}

		s = (int) (markerAlpha * x);
		if (markerPaint.getAlpha() != s) {
			markerPaint.setAlpha(s);
			invalidateSelf();
		}
	}

	@Override
	public int getAlpha() {
		return alpha;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	/**
	 * Sets the pixel width of the arc stroke.
	 */
	public void setArcStrokeWidth(float pixels) {
		if (arcPaint.getStrokeWidth() != pixels) {
			arcPaint.setStrokeWidth(pixels);
			// Reruns onBoundsChange so that the arc's inset follows the new stroke width.
			onBoundsChange(getBounds());
			invalidateSelf();
		}
	}

	/**
	 * Sets the pixel width of the marker stroke.
	 */
	public void setMarkerStrokeWidth(float pixels) {
		if (markerPaint.getStrokeWidth() != pixels) {
			markerPaint.setStrokeWidth(pixels);
			onBoundsChange(getBounds());
			invalidateSelf();
		}
	}
}
