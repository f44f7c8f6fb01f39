/*
 * A Future that blocks its caller until an image load finishes. The object serves as the load's
 * target, reporting its fixed width and height, and as its listener. The success and failure
 * callbacks record the outcome and call notifyAll under the object's monitor, and cancel sets a
 * flag the same way. get and timed get both go through waitForResult, which must run on a
 * background thread unless the outcome is already known. It returns the resource or throws
 * CancellationException, ExecutionException, TimeoutException or InterruptedException. The
 * target's lifecycle, placeholder and drawable callbacks are empty.
 */
package image.request;

import android.graphics.drawable.Drawable;

import app.transition.Transition;
import app.util.ThreadUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import target.ImageTarget;
import target.SizeReadyCallback;

public class RequestFuture implements Future, ImageTarget, RequestListener {
	public static final Lock lock = new Lock();
	public final int width;
	public final int height;
	/**
	 * Guarded by this object's monitor; set through setRequest and taken away by an interrupting
	 * cancel.
	 */
	public Instant request;
	public boolean resultReady;
	public Object resource;
	public boolean loadFailed;
	public GlideException exception;
	public boolean cancelled;

	public RequestFuture(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public synchronized boolean onResourceReady(Object resource, Object model, Target imageTarget, DataSource dataSource, boolean isFirstResource) {
		resultReady = true;
		this.resource = resource;
		this.notifyAll();
		return false;
	}

	@Override
	public synchronized void onResourceReady(Object resource, Transition transition) {
	}

	@Override
	public boolean cancel(boolean interrupt) {
		Instant request = null;
		synchronized(this) {
			// A finished future cannot be cancelled and reports false, as the Future contract
			// requires.
			if(this.isDone()) return false;
			this.cancelled = true;
			this.notifyAll();
			if(interrupt) {
				request = this.request;
				this.request = null;
			}
		}
		// The request is cleared after leaving the monitor, so this object's lock is not held
		// while clearing runs.
		if(request != null) request.clear();
		return true;
	}

	@Override
	public synchronized void onLoadCleared(Drawable placeholder) {
	}

	@Override
	public synchronized Instant getRequest() {
		return this.request;
	}

	@Override
	public Object get() {
		try {
			// A null timeout selects the unbounded wait.
			return this.waitForResult(null);
		} catch(TimeoutException timeoutException) {
			throw new AssertionError(timeoutException);
		}
	}

	@Override
	public void getSize(SizeReadyCallback cb) {
		int width = this.width;
		int height = this.height;
		((SingleImageRequest) cb).onSizeReady(width, height);
	}

	@Override
	public synchronized void setRequest(Instant request) {
		this.request = request;
	}

	@Override
	public synchronized boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public synchronized boolean isDone() {
		return this.cancelled || this.resultReady || this.loadFailed;
	}

	@Override
	public synchronized boolean onLoadFailed(GlideException glideException, Object model, Target imageTarget, boolean isFirstResource) {
		this.loadFailed = true;
		this.exception = glideException;
		this.notifyAll();
		return false;
	}

	public final synchronized Object waitForResult(Long timeout) throws TimeoutException {
		try {
			// The thread check applies only while the load is unfinished, so a completed result
			// can be read from any thread without blocking.
			if(!isDone() && !ThreadUtils.isOnBackgroundThread()) {
				throw new IllegalArgumentException("You must call this method on a background thread");
			} else if(this.cancelled) {
				throw new CancellationException();
			} else if(this.loadFailed) {
				throw new ExecutionException(this.exception);
			} else if(this.resultReady) {
				return this.resource;
			} else {
				if(timeout == null) {
					// wait(0) waits until a callback or cancel calls notifyAll.
					this.wait(0L);
				} else if(timeout > 0L) {
					long time = java.lang.System.currentTimeMillis();
					long timelimit = time + timeout;
					while(!this.isDone() && time < timelimit) {
						this.wait(timelimit - time);
						time = java.lang.System.currentTimeMillis();
					}
				}
				// Thread.interrupted also clears the interrupt flag; after waiting, failure is
				// checked before cancellation.
				if(Thread.interrupted()) {
					throw new InterruptedException();
				} else if(this.loadFailed) {
					throw new ExecutionException(this.exception);
				} else if(this.cancelled) {
					throw new CancellationException();
				} else if(!this.resultReady) {
					throw new TimeoutException();
				} else {
					return this.resource;
				}
			}
		} catch(Throwable thrown) {
			// Every exception leaves through rethrowUnchecked, so checked ones such as
			// InterruptedException and ExecutionException escape even though only TimeoutException
			// is declared.
			throw rethrowUnchecked(thrown);
		}
	}

	@Override
	public Object get(long timeout, TimeUnit timeunit) throws TimeoutException {
		// toMillis truncates, so 500 microseconds becomes 0 and the result is checked without
		// waiting.
		return this.waitForResult(timeunit.toMillis(timeout));
	}

	@Override
	public void removeCallback(SizeReadyCallback cb) {
	}

	@Override
	public void onLoadStarted(Drawable placeholder) {
	}

	@Override
	public void onLoadFailed(Drawable errorDrawable) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class Lock {
	}
}
