package drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.nowplaying.player.DelayCalculator;
import util.ArrayUtils;

/**
 * Rotates and scales the wrapped drawable by level, moving pivots from the From fractions at level
 * 0 to the To fractions at level 10000.
 */
public final class ScaleRotateDrawable extends DrawableWrapper {

	public ScaleRotateDrawable(Drawable wrapped) {
		super(wrapped);
	}

	public float minScaleX = 1, minScaleY = 1;
	public float maxScaleX = 1, maxScaleY = 1;
	public float translateXFrom = 0, translateYFrom = 0;
	public float translateXTo = 0, translateYTo = 0;
	public float rotateFrom = 0, rotateTo = 0;
	public float pivotXFrom = 0.5f, pivotYFrom = 0.5f;
	public float pivotXTo = 0.5f, pivotYTo = 0.5f;

	@Override
	public void draw(@NonNull Canvas canvas) {
		int level;
		float s, v, levelPerc, scalePerc;
		int iw, ih;
		float px, py;
		float tx, ty;

		// Restored in finally so these transforms never carry over to later drawing.
		canvas.save();
		try {
			level = getLevel();
			// Levels run 0..10000, so this maps them to 0..1.
			levelPerc = (float) level / 10000f;

			iw = getIntrinsicWidth();
			ih = getIntrinsicHeight();

			//translation is fixed at zero in both states
			px = iw == -1 ? 0 : iw * 0f;
			py = iw == -1 ? 0 : ih * 0f;
			tx = iw == -1 ? 0 : iw * 0f;
			ty = iw == -1 ? 0 : ih * 0f;

			//lerp changed translation difference based on level percentage
			tx = ArrayUtils.interpolate(tx, px, levelPerc, px);
			ty = (ty - py) * levelPerc + py;

			canvas.translate(tx, ty);

			//old pivot x/y pixel values
			px = iw == -1 ? 0 : pivotXFrom * iw;
			py = ih == -1 ? 0 : pivotYFrom * ih;
			//new pivot x/y pixel values
			tx = iw == -1 ? 0 : pivotXTo * iw;
			ty = ih == -1 ? 0 : pivotYTo * ih;

			//lerp changed rotation from and to based on level percentage
			v = ArrayUtils.interpolate(rotateTo, rotateFrom, levelPerc, rotateFrom);
			//lerp changed pivot difference based on level percentage
			canvas.rotate(v, (tx - px) * levelPerc + px, (ty - py) * levelPerc + py);

			//old scale pivot x/y pixel values
			px = iw == -1 ? 0 : translateXFrom * iw;
			py = ih == -1 ? 0 : translateYFrom * ih;

			//new scale pivot x/y pixel values
			tx = iw == -1 ? 0 : iw * translateXTo;
			ty = ih == -1 ? 0 : translateYTo * ih;

			//a level curve, when set, remaps the level used for the scale factors only
			scalePerc = levelPerc;
			LevelCurve levelCurve = this.levelCurve;
			if (levelCurve != null)
				scalePerc = ((DelayCalculator) levelCurve).computeDelay(level) / 10000f;

			s = ArrayUtils.interpolate(maxScaleX, minScaleX, scalePerc, minScaleX);
			canvas.scale(s, ArrayUtils.interpolate(maxScaleY, minScaleY, scalePerc, minScaleY), //
				(tx - px) * levelPerc + px, (ty - py) * levelPerc + py);

			if (drawable != null)
				drawable.draw(canvas);
		} finally {
			canvas.restore();
		}
	}

	public interface LevelCurve {
		int computeDelay(int level);
	}

	public LevelCurve levelCurve;

	@Override
	public boolean onLevelChange(int level) {
		boolean b = super.onLevelChange(level);

		// When scale and scale-pivot values match at both ends, the wrapped drawable's result is
		// returned as is; otherwise every level change redraws.
		if (minScaleX == maxScaleX && minScaleY == maxScaleY //
			&& translateXFrom == translateXTo && translateYFrom == translateYTo) {
			return b;
		}

		invalidateSelf();
		return true;
	}
}
