/*
 * Glide RequestManager whose builders and stored options use this package's subclasses. as creates
 * an ImageRequestBuilder, and setRequestOptions converts any plain RequestOptions into
 * ImageOptions before storing it. asDrawable, loadDefault and loadUri all build through as, which
 * is why their casts to ImageRequestBuilder hold.
 */
package app.image2;

import com.bumptech.glide.RequestManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class ImageRequestManager extends RequestManager
{

	public ImageRequestManager(Glide imageLoader, Lifecycle lifecycleFragment, RequestManagerTreeNode root, Context context)
	{
		super(imageLoader, lifecycleFragment, root, context);
	}

	@Override
	public RequestBuilder as(Class resourceClass)
	{
		// Every builder reuses this manager's glide and context together with the requested resource class.
		return new ImageRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	public void setRequestOptions(RequestOptions options)
	{
		// A plain RequestOptions is copied into a new ImageOptions through applyOptions, so either
		// branch stores an ImageOptions.
		if(options instanceof ImageOptions)	
			super.setRequestOptions(options);
		else
			super.setRequestOptions(new ImageOptions().applyOptions(options));
	}
	
	public ImageRequestBuilder<Drawable> asDrawable()
	{
		return (ImageRequestBuilder<Drawable>)as(Drawable.class);
	}

	@Override
	public RequestBuilder asBitmap()
	{
		// Bitmap builder with DECODE_TYPE_BITMAP applied as its base options.
		return (ImageRequestBuilder<Bitmap>)super.asBitmap();
	}

	public RequestBuilder loadDefault()
	{
		return asDrawable();
	}

	public ImageRequestBuilder<Drawable> loadUri(Uri uri){
		// Starts from a Drawable builder and sets uri as its model; the method returns that same
		// builder object.
		RequestBuilder request = loadDefault();
		request.load(uri);
		return (ImageRequestBuilder<Drawable>)request;
	}
}
