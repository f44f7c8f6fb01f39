/*
 * Draws the base drawer-arrow icon and, when showDot is set, a filled dot in the chosen color over
 * it.
 */
package drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.ColorInt;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public final class DotDrawable extends DrawerArrowDrawable {

	public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public boolean showDot;

	public DotDrawable(Context context, @ColorInt int dotColor) {
		super(context);

		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(dotColor);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (showDot) {
			float radius = getIntrinsicWidth() / 2f;
			// The circle has a diameter of half the intrinsic width and sits in the top-right
			// quarter; with a width of 24 it is drawn in (12, 0, 24, 12).
			canvas.drawOval(radius, 0, getIntrinsicWidth(), radius, dotPaint);
		}
	}
}
