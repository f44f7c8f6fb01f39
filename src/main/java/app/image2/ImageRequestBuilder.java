/*
 * Wraps Glide's RequestBuilder so chained calls keep the ImageRequestBuilder type. Each method
 * forwards to a single superclass method and casts the result. Several forward to a superclass
 * method with a different name, as noted at each one. Instances come from ImageRequestManager.as,
 * which supplies the Glide instance, the manager, the resource class and the context.
 */
package app.image2;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import com.bumptech.glide.request.RequestListener;

import java.util.ArrayList;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable
{
	/**
	 * Called by ImageRequestManager.as with that manager's glide and context fields and the
	 * requested resource class.
	 */
	public ImageRequestBuilder(Glide imageLoader, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
	{
		super(imageLoader, requestManager, transcodeClass, context);
	}

	/**
	 * Sets the load priority, with the same effect as priority below.
	 */
	public ImageRequestBuilder<TranscodeType> applyRequestOptions(Priority requestOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.priority(requestOptions);
	}

	/**
	 * Sets the signature key, the same call that signature below makes.
	 */
	public ImageRequestBuilder<TranscodeType> applyDecodeOptions(Key cdOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.signature(cdOptions);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> set(Option option, Object obj)
	{
		// Stores the value under the given Option; a later set with the same option replaces the
		// earlier value.
		return (ImageRequestBuilder<TranscodeType>)super.set(option, obj);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> signature(Key key)
	{
		return (ImageRequestBuilder<TranscodeType>)super.signature(key);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> transform(Transformation transformation)
	{
		return (ImageRequestBuilder<TranscodeType>)super.transform(transformation);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean b)
	{
		return (ImageRequestBuilder<TranscodeType>)super.useAnimationPool(b);
	}

	public ImageRequestBuilder<TranscodeType> setTransitionOptions(TransitionOptions<?, ? super TranscodeType> transOptions)
	{
		// Stores the transition options and clears isDefaultTransitionOptionsSet, in that order, on every call.
		return (ImageRequestBuilder<TranscodeType>)super.transition(transOptions);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions baseRequestOptions)
	{
		// Routes through RequestBuilder.apply, so base options take the builder's own merge path.
		return (ImageRequestBuilder<TranscodeType>)super.apply(baseRequestOptions);
	}
	
	/**
	 * Makes the same superclass call as apply, typed with a wildcard for callers that hold generic
	 * options.
	 */
	public ImageRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> baseRequestOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.apply(baseRequestOptions);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> autoClone()
	{
		return (ImageRequestBuilder<TranscodeType>)super.autoClone();
	}

	/**
	 * Applies centerCrop through the superclass.
	 */
	public ImageRequestBuilder<TranscodeType> useDefaults()
	{
		return (ImageRequestBuilder<TranscodeType>)super.centerCrop();
	}

	/**
	 * Applies centerInside through the superclass.
	 */
	public ImageRequestBuilder<TranscodeType> useCrossFade()
	{
		return (ImageRequestBuilder<TranscodeType>)super.centerInside();
	}

	@SuppressWarnings("unchecked")
	public ImageRequestBuilder<TranscodeType> centerCrop(){
		// Passes a fresh CircleCrop on every call together with the strategy DownsampleStrategy.CENTER_INSIDE.
		return (ImageRequestBuilder<TranscodeType>)super.circleCrop();
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> optionalCircleCrop()
	{
		return (ImageRequestBuilder<TranscodeType>)super.optionalCircleCrop();
	}

	@Override
	public ImageRequestBuilder<TranscodeType> optionalCenterCrop()
	{
		return (ImageRequestBuilder<TranscodeType>)super.optionalCenterCrop();
	}

	/**
	 * Sets the disk cache strategy, the same call that diskCacheStrategy below makes.
	 */
	public ImageRequestBuilder<TranscodeType> applyTransformation(DiskCacheStrategy transformation)
	{
		return (ImageRequestBuilder<TranscodeType>)super.diskCacheStrategy(transformation);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> clone()
	{
		// The cast holds because the superclass clone copies this object and keeps its runtime
		// class.
		return (ImageRequestBuilder<TranscodeType>)super.clone();
	}

	@Override
	public ImageRequestBuilder<TranscodeType> placeholder(int priority)
	{
		return (ImageRequestBuilder<TranscodeType>)super.placeholder(priority);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> error(int resourceId)
	{
		return (ImageRequestBuilder<TranscodeType>)super.error(resourceId);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> error(Drawable errorDrawable)
	{
		return (ImageRequestBuilder<TranscodeType>)super.error(errorDrawable);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> placeholder(Drawable placeholderDrawable)
	{
		return (ImageRequestBuilder<TranscodeType>)super.placeholder(placeholderDrawable);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> optionalCenterInside()
	{
		return (ImageRequestBuilder<TranscodeType>)super.optionalCenterInside();
	}

	/**
	 * Turns animation off through dontAnimate.
	 */
	public ImageRequestBuilder<TranscodeType> useCache()
	{
		return (ImageRequestBuilder<TranscodeType>)super.dontAnimate();
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> override(int width, int height)
	{
		// Width and height are target pixel sizes for the loaded resource.
		return (ImageRequestBuilder<TranscodeType>)super.override(width, height);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy)
	{
		return (ImageRequestBuilder<TranscodeType>)super.downsample(downsampleStrategy);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> decode(Class resourceClass)
	{
		// Sets the resource class to decode into.
		return (ImageRequestBuilder<TranscodeType>)super.decode(resourceClass);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy transformation)
	{
		return (ImageRequestBuilder<TranscodeType>)super.diskCacheStrategy(transformation);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean b)
	{
		// Passing true makes this request skip the memory cache.
		return (ImageRequestBuilder<TranscodeType>)super.skipMemoryCache(b);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> priority(Priority priority)
	{
		return (ImageRequestBuilder<TranscodeType>)super.priority(priority);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> load(Uri file)
	{
		// load(Uri), load(Object) and loadUri all set the model identically.
		return (ImageRequestBuilder<TranscodeType>)super.load(file);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> load(Object file)
	{
		return (ImageRequestBuilder<TranscodeType>)super.load(file);
	}
		
	public ImageRequestBuilder<TranscodeType> loadUri(Uri file)
	{
		return (ImageRequestBuilder<TranscodeType>)super.load(file);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener)
	{
		// Adds to the request's listener list rather than replacing it.
		return (ImageRequestBuilder<TranscodeType>)super.addListener(requestListener);
	}
}
