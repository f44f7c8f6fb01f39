package app.image2;

import android.graphics.drawable.Drawable;

import e2.l_2;
import e2.n_2;
import e2.s_2;

import h2.k_2;

import image.request.g_2;

/**
 * Every override here only narrows the return type to ImageOptions, so chained calls keep this
 * subclass type.
 */
public final class ImageOptions extends g_2 implements Cloneable {
	public ImageOptions applyOptions(x2.a<?> baseRequestOptions){
		return (ImageOptions)super.a(baseRequestOptions);
	}

	@Override
	public x2.a a(x2.a baseRequestOptions) {
		return (ImageOptions)super.a(baseRequestOptions);
	}
	
	@Override
	public x2.a B(l_2 key) {
		return (ImageOptions)super.B(key);
	}
	
	@Override
	public x2.a A(n_2 option, Object intProvider) {
		return (ImageOptions)super.A(option, intProvider);
	}
	
	@Override
	public x2.a b() {
		return (ImageOptions)super.b();
	}
	
	@Override
	public x2.a c() {
		return (ImageOptions)super.c();
	}

	@Override
	public x2.a C(boolean b) {
		return (ImageOptions)super.C(b);
	}
	
	@Override
	public x2.a D(s_2 transformation) {
		// Calls E(transformation, true) directly instead of super.D, so the true flag is always
		// passed.
		return (ImageOptions) E(transformation, true);
	}

	@Override
	public x2.a H(boolean b) {
		return (ImageOptions)super.H(b);
	}

	@Override
	public x2.a d() {
		return (ImageOptions)super.d();
	}

	@Override
	public Object clone(){
		// Delegates to e_4, so clone() and e_4() yield the same copy.
		return (ImageOptions)super.e_4();
	}	
	
	@Override
	public x2.a e_4() {
		return (ImageOptions)super.e_4();
	}

	@Override
	public x2.a f(Class aClass) {
		return (ImageOptions)super.f(aClass);
	}

	@Override
	public x2.a g() {
		return (ImageOptions)super.g();
	}

	@Override
	public x2.a h(k_2 transformation) {
		return (ImageOptions)super.h(transformation);
	}

	@Override
	public x2.a i() {
		return (ImageOptions)super.i();
	}

	@Override
	public x2.a j(o2.l_2 downsampleStrategy) {
		return (ImageOptions)super.j(downsampleStrategy);
	}

	@Override
	public x2.a k(int resourceId) {
		return (ImageOptions)super.k(resourceId);
	}

	@Override
	public x2.a l(Drawable drawable) {
		return (ImageOptions)super.l(drawable);
	}

	@Override
	public x2.a m(e2.b_2 option) {
		return (ImageOptions)super.m(option);
	}

	@Override
	public x2.a p() {
		// Sets u and returns this without going through the superclass, so no other state changes
		// here.
		u = true;
		return this;
	}

	@Override
	public x2.a q() {
		return (ImageOptions)super.q();
	}
	
	@Override
	public x2.a r() {
		return (ImageOptions)super.r();
	}
	
	@Override
	public x2.a s() {
		return (ImageOptions)super.s();
	}

	@Override
	public x2.a u(int size) {
		// Square size: u(200) becomes v(200, 200).
		return (ImageOptions) v(size, size);
	}
	
	@Override
	public x2.a v(int width, int height) {
		return (ImageOptions)super.v(width, height);
	}

	@Override
	public x2.a w(int priority) {
		return (ImageOptions)super.w(priority);
	}

	@Override
	public x2.a x(Drawable drawable) {
		return (ImageOptions)super.x(drawable);
	}

	@Override
	public x2.a y(a2.g_2 priority) {
		return (ImageOptions)super.y(priority);
	}
}
