/*
 * Narrows the return type of Glide's RequestOptions setters to ImageOptions so chained calls keep
 * this type: each override calls the superclass method and casts its result. The casts hold as
 * long as the superclass returns this object or a clone of it, both of which are still
 * ImageOptions. ImageRequestManager wraps any other RequestOptions in this class before storing
 * it, which keeps those casts valid for the options it holds.
 */
package app.image2;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;

public final class ImageOptions extends RequestOptions implements Cloneable {
	/**
	 * Makes the same superclass call as apply, but the wildcard parameter lets ImageRequestManager
	 * pass a plain RequestOptions without a raw type.
	 */
	public ImageOptions applyOptions(BaseRequestOptions<?> baseRequestOptions){
		return (ImageOptions)super.apply(baseRequestOptions);
	}

	@Override
	public ImageOptions apply(BaseRequestOptions baseRequestOptions) {
		return (ImageOptions)super.apply(baseRequestOptions);
	}
	
	@Override
	public ImageOptions signature(Key key) {
		return (ImageOptions)super.signature(key);
	}
	
	@Override
	public ImageOptions set(Option option, Object intProvider) {
		return (ImageOptions)super.set(option, intProvider);
	}
	
	@Override
	public ImageOptions autoClone() {
		// Once the options are locked, autoClone makes later setter calls work on a clone; because
		// clone keeps the runtime class, the casts in this class still hold.
		return (ImageOptions)super.autoClone();
	}
	
	@Override
	public ImageOptions centerCrop() {
		return (ImageOptions)super.centerCrop();
	}

	@Override
	public ImageOptions skipMemoryCache(boolean b) {
		return (ImageOptions)super.skipMemoryCache(b);
	}
	
	@Override
	public ImageOptions transform(Transformation transformation) {
		// super.transform(transformation) is transform(transformation, true), so the true flag is always
		// passed.
		return (ImageOptions) super.transform(transformation);
	}

	@Override
	public ImageOptions useAnimationPool(boolean b) {
		return (ImageOptions)super.useAnimationPool(b);
	}

	@Override
	public ImageOptions centerInside() {
		return (ImageOptions)super.centerInside();
	}

	@Override
	public ImageOptions clone(){
		// Object-level cloning in the superclass keeps the runtime class, so the copy is also an
		// ImageOptions.
		return (ImageOptions)super.clone();
	}

	@Override
	public ImageOptions decode(Class aClass) {
		return (ImageOptions)super.decode(aClass);
	}

	@Override
	public ImageOptions disallowHardwareConfig() {
		return (ImageOptions)super.disallowHardwareConfig();
	}

	@Override
	public ImageOptions diskCacheStrategy(DiskCacheStrategy transformation) {
		return (ImageOptions)super.diskCacheStrategy(transformation);
	}

	@Override
	public ImageOptions dontAnimate() {
		return (ImageOptions)super.dontAnimate();
	}

	@Override
	public ImageOptions downsample(DownsampleStrategy downsampleStrategy) {
		return (ImageOptions)super.downsample(downsampleStrategy);
	}

	@Override
	public ImageOptions error(int resourceId) {
		return (ImageOptions)super.error(resourceId);
	}

	@Override
	public ImageOptions error(Drawable drawable) {
		return (ImageOptions)super.error(drawable);
	}

	@Override
	public ImageOptions format(DecodeFormat option) {
		return (ImageOptions)super.format(option);
	}

	@Override
	public ImageOptions lock() {
		// Sets isLocked through the superclass; no other state changes
		// here.
		return (ImageOptions)super.lock();
	}

	@Override
	public ImageOptions optionalCenterCrop() {
		return (ImageOptions)super.optionalCenterCrop();
	}
	
	@Override
	public ImageOptions optionalCenterInside() {
		return (ImageOptions)super.optionalCenterInside();
	}
	
	@Override
	public ImageOptions optionalCircleCrop() {
		return (ImageOptions)super.optionalCircleCrop();
	}

	@Override
	public ImageOptions override(int size) {
		// Square size: override(200) becomes override(200, 200).
		return (ImageOptions) override(size, size);
	}
	
	@Override
	public ImageOptions override(int width, int height) {
		// Width and height are target pixel sizes; override(int) above sends equal values here.
		return (ImageOptions)super.override(width, height);
	}

	@Override
	public ImageOptions placeholder(int priority) {
		return (ImageOptions)super.placeholder(priority);
	}

	@Override
	public ImageOptions placeholder(Drawable drawable) {
		return (ImageOptions)super.placeholder(drawable);
	}

	@Override
	public ImageOptions priority(Priority priority) {
		return (ImageOptions)super.priority(priority);
	}
}
