/*
 * Callbacks a load makes on failure and on success, each given the model and the target;
 * RequestFuture implements both to wake its waiters.
 */
package image.request;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.target.Target;

public interface RequestListener<R> {
	boolean onLoadFailed(GlideException exception, Object model, Target<R> imageTarget, boolean isFirstResource);

	boolean onResourceReady(R resource, Object model, Target<R> imageTarget, DataSource dataSource, boolean isFirstResource);
}
