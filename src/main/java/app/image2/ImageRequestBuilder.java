package app.image2;

import builder.g_2;
import builder.h_2;
import builder.i_2;
import builder.j_2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import e2.l_2;
import e2.n_2;
import e2.s_2;

import o2.k_2;

import image.request.f_2;

import java.util.ArrayList;

/**
 * Overrides mostly narrow the return type to ImageRequestBuilder so fluent chains keep this
 * subclass type.
 */
public class ImageRequestBuilder<TranscodeType> extends h_2<TranscodeType> implements Cloneable
{
	public ImageRequestBuilder(a2.c_2 imageLoader, i_2 requestManager, Class<TranscodeType> transcodeClass, Context context)
	{
		super(imageLoader, requestManager, transcodeClass, context);
	}

	public ImageRequestBuilder<TranscodeType> applyRequestOptions(g_2 requestOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.y(requestOptions);
	}

	public ImageRequestBuilder<TranscodeType> applyDecodeOptions(l_2 cdOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.B(cdOptions);
	}
	
	@Override
	public x2.a A(n_2 option, Object obj)
	{
		return (ImageRequestBuilder<TranscodeType>)super.A(option, obj);
	}

	@Override
	public x2.a B(l_2 key)
	{
		return (ImageRequestBuilder<TranscodeType>)super.B(key);
	}

	@Override
	public x2.a D(s_2 transformation)
	{
		return (ImageRequestBuilder<TranscodeType>)E(transformation, true);
	}

	@Override
	public x2.a H(boolean b)
	{
		return (ImageRequestBuilder<TranscodeType>)super.H(b);
	}

	public ImageRequestBuilder<TranscodeType> setTransitionOptions(j_2<?, ? super TranscodeType> transOptions)
	{
		// Stores the transition options and clears J, in that order, on every call.
		F = transOptions;
		J = false;
		return this;
	}
	
	@Override
	public x2.a a(x2.a baseRequestOptions)
	{
		// Routes through J_2, not super.a, so base options take the builder's own merge path.
		return (ImageRequestBuilder<TranscodeType>)super.J_2(baseRequestOptions);
	}

	@Override
	public h_2 J_2(x2.a baseRequestOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.J_2(baseRequestOptions);
	}
	
	public ImageRequestBuilder<TranscodeType> applyOptions(x2.a<?> baseRequestOptions)
	{
		return (ImageRequestBuilder<TranscodeType>)super.J_2(baseRequestOptions);
	}

	@Override
	public h_2 I(f_2 requestListener)
	{
		// Goes through addListener, so listeners accumulate instead of replacing earlier ones.
		return this.addListener(requestListener);
	}
	
	public ImageRequestBuilder<TranscodeType> useDefaults()
	{
		return (ImageRequestBuilder<TranscodeType>)c();
	}

	public ImageRequestBuilder<TranscodeType> useCrossFade()
	{
		return (ImageRequestBuilder<TranscodeType>)d();
	}

	@SuppressWarnings("unchecked")
	public ImageRequestBuilder<TranscodeType> centerCrop(){
		// Passes a fresh k_2 on every call together with the strategy o2.l_2.b.
		return (ImageRequestBuilder<TranscodeType>)F(o2.l_2.b, new k_2());
	}
	
	@Override
	public x2.a s()
	{
		return (ImageRequestBuilder<TranscodeType>)super.s();
	}

	@Override
	public x2.a q()
	{
		return (ImageRequestBuilder<TranscodeType>)super.q();
	}

	public ImageRequestBuilder<TranscodeType> applyTransformation(h2.k_2 transformation)
	{
		return (ImageRequestBuilder<TranscodeType>)super.h(transformation);
	}

	@Override
	public x2.a e_4()
	{
		// Same result as clone().
		return clone();
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> clone()
	{
		return (ImageRequestBuilder<TranscodeType>)super.clone();
	}

	@Override
	public ImageRequestBuilder<TranscodeType> w(int priority)
	{
		return (ImageRequestBuilder<TranscodeType>)super.w(priority);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> k(int resourceId)
	{
		return (ImageRequestBuilder<TranscodeType>)super.k(resourceId);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> l(Drawable errorDrawable)
	{
		return (ImageRequestBuilder<TranscodeType>)super.l(errorDrawable);
	}
	
	@Override
	public ImageRequestBuilder<TranscodeType> x(Drawable placeholderDrawable)
	{
		return (ImageRequestBuilder<TranscodeType>)super.x(placeholderDrawable);
	}

	@Override
	public x2.a r()
	{
		return (ImageRequestBuilder<TranscodeType>)super.r();
	}

	public ImageRequestBuilder<TranscodeType> useCache()
	{
		return (ImageRequestBuilder<TranscodeType>)i();
	}
	
	@Override
	public x2.a v(int width, int height)
	{
		return (ImageRequestBuilder<TranscodeType>)super.v(width, height);
	}

	@Override
	public x2.a j(o2.l_2 downsampleStrategy)
	{
		return (ImageRequestBuilder<TranscodeType>)super.j(downsampleStrategy);
	}

	@Override
	public x2.a f(Class resourceClass)
	{
		return (ImageRequestBuilder<TranscodeType>)super.f(resourceClass);
	}

	@Override
	public x2.a h(h2.k_2 transformation)
	{
		return (ImageRequestBuilder<TranscodeType>)super.h(transformation);
	}
	
	@Override
	public x2.a C(boolean b)
	{
		return (ImageRequestBuilder<TranscodeType>)super.C(b);
	}

	@Override
	public x2.a y(g_2 priority)
	{
		return (ImageRequestBuilder<TranscodeType>)super.y(priority);
	}

	@Override
	public h_2 P(Uri file)
	{
		// P, Q and loadUri all set G and K identically; only loadUri returns the subclass type.
		G = file;
		K = true;
		return this;
	}

	@Override
	public h_2 Q(Object file)
	{
		G = file;
		K = true;
		return this;
	}
		
	public ImageRequestBuilder<TranscodeType> loadUri(Uri file)
	{
		G = file;
		K = true;
		return this;
	}
	
	/**
	 * A null listener is ignored. The list is created on the first non-null listener. Adding the
	 * same listener twice stores it twice.
	 */
	public ImageRequestBuilder<TranscodeType> addListener(f_2<TranscodeType> requestListener)
	{
		if (requestListener != null){
			if(H == null)
				H = new ArrayList<>();
			H.add(requestListener);
		}
		return this;
	}
}
