package app.image2;

import builder.i_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import u2.h_2;
import u2.m_2;

import image.request.g_2;

public class ImageRequestManager extends i_2
{

	public ImageRequestManager(a2.c_2 imageLoader, h_2 lifecycleFragment, m_2 root, Context context)
	{
		super(imageLoader, lifecycleFragment, root, context);
	}

	@Override
	public a2.h_2 b(Class resourceClass)
	{
		// Every builder reuses this manager's b and c together with the requested resource class.
		return new ImageRequestBuilder<>(b, this, resourceClass, c);
	}

	@Override
	public void r(g_2 options)
	{
		// Options that are not already ImageOptions are copied into a new ImageOptions, so the
		// stored options always have that type.
		if(options instanceof ImageOptions)	
			super.r(options);
		else
			super.r(new ImageOptions().applyOptions(options));
	}
	
	public ImageRequestBuilder<Drawable> asDrawable()
	{
		return (ImageRequestBuilder<Drawable>)b(Drawable.class);
	}

	@Override
	public a2.h_2 j()
	{
		// Bitmap builder with i_2.m applied as its base options.
		return (ImageRequestBuilder<Bitmap>)b(Bitmap.class).J_2(i_2.m);
	}

	public a2.h_2 loadDefault()
	{
		return asDrawable();
	}

	public ImageRequestBuilder<Drawable> loadUri(Uri uri){
		// Goes through loadDefault, so the request is always a Drawable builder.
		a2.h_2 request = loadDefault();
		request.P(uri);
		return (ImageRequestBuilder<Drawable>)request;
	}
}
