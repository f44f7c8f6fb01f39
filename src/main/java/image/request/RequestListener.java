package image.request;

import com.bumptech.glide.load.engine.GlideException;

import load.ImageLoadState;

import target.ImageTarget;

/**
 * Callbacks for the final outcome of a load of resources of type R.
 */
public interface RequestListener<R> {
	boolean onLoadFailed(GlideException exception, Object model, ImageTarget<R> imageTarget, boolean isFirstResource);

	boolean onResourceReady(R resource, Object model, ImageTarget<R> imageTarget, ImageLoadState dataSource, boolean isFirstResource);
}
