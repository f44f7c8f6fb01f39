/*
 * Runs a GIF frame loop on the main thread: loadNextFrame advances the GifDecoder, starts a Glide
 * bitmap load of that frame into a FrameTarget, and the target posts itself back to the handler at
 * the frame's due time. onFrameReady then makes it currentFrame, notifies listeners, posts the old
 * frame for clearing and calls loadNextFrame again, so each displayed frame triggers the next
 * load. isRunning, isLoadPending and isCleared gate this cycle, and pendingFrame parks a frame
 * that arrived while stopped. Handler messages use what 1 for a ready frame and what 2 for
 * clearing a target.
 */
package app.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;

public class GifFrameLoader {
    /**
     * Once true, arriving frames are cleared instead of shown and no further load is started.
     */
    public boolean isCleared;
    /**
     * True from the start of a frame load until onFrameReady runs, so only one load is in flight
     * at a time.
     */
    public boolean isLoadPending;
    /**
     * While false, loadNextFrame does nothing and onFrameReady parks frames in pendingFrame.
     */
    public boolean isRunning;
    /**
     * Byte size of the first frame bitmap, as computed by Util.getBitmapByteSize.
     */
    public int frameSize;
    /**
     * The frame listeners were last told about; on each new frame the old one is posted for
     * clearing.
     */
    public FrameTarget currentFrame;
    public FrameTarget nextFrame;
    public int frameWidth;
    public int frameHeight;
    /**
     * A loaded frame held back because the loop was stopped; loadNextFrame delivers it before
     * decoding anything new.
     */
    public FrameTarget pendingFrame;
    public Transformation<Bitmap> frameTransformation;
    /**
     * Placeholder first frame, released to bitmapPool when the first loaded frame is displayed.
     */
    public Bitmap firstFrameBitmap;

    public final RequestManager requestManager;
    public final Handler handler;
    public final GifDecoder frameReader;
    public RequestBuilder<Bitmap> requestBuilder;
    public final BitmapPool bitmapPool;
    public final List<FrameListener> listeners = new ArrayList<>();

    /**
     * A callback interface that notifies when a frame is ready.
     */
    public interface FrameListener {
        void onFrameAvailable();
    }

    /**
     * Glide target for one frame: holds the decoded bitmap plus the frame index and the uptime at
     * which it should be shown.
     */
    public static class FrameTarget extends CustomTarget {
        public final Handler handler;
        public final int frameIndex;
        public final long targetTime;
        public Bitmap resource;

        public FrameTarget(Handler handler, int frameIndex, long targetTime) {
            this.handler = handler;
            this.frameIndex = frameIndex;
            this.targetTime = targetTime;
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            // A null bitmap makes onFrameReady skip display for a cleared target while still
            // continuing the loop.
            this.resource = null;
        }

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            this.resource = (Bitmap) resource;
            // Delivery waits until targetTime; a load that finishes late, with targetTime already
            // past, is handled as soon as the main thread is free.
            Message message = handler.obtainMessage(1, this);
            handler.sendMessageAtTime(message, this.targetTime);
        }
    }

    public GifFrameLoader(
            Glide imageLoader,
            GifDecoder frameReaderParam,
            int width,
            int height,
            Transformation<Bitmap> transformation,
            Bitmap firstFrame) {

        BitmapPool pool = imageLoader.getBitmapPool();
        RequestManager manager = Glide.with(imageLoader.getContext());
        // Frames are decoded fresh at width by height: no disk cache, no memory cache, bitmaps
        // taken from the animation pool.
        RequestBuilder builder = Glide.with(imageLoader.getContext()).asBitmap().apply(
                ((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).useAnimationPool(true).skipMemoryCache(true)).override(width, height));

        this.requestManager = manager;
        // Main-looper handler, so frame swaps, listener calls and clears all run on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper(), new FrameCallback());
        this.bitmapPool = pool;
        this.requestBuilder = builder;
        this.frameReader = frameReaderParam;

        setFrameTransformation(transformation, firstFrame);
    }

    /**
     * Sets the transformation for the following frames and stores the first frame bitmap.
     */
    public void setFrameTransformation(Transformation<Bitmap> transformation, Bitmap bitmap) {
        Objects.requireNonNull(transformation, "Argument must not be null");
        this.frameTransformation = transformation;
        Objects.requireNonNull(bitmap, "Argument must not be null");
        this.firstFrameBitmap = bitmap;
        // The transform is added to the stored builder so every later frame load uses it.
        this.requestBuilder = requestBuilder.apply(new RequestOptions().transform(transformation));
        // For example a 100 by 50 ARGB_8888 bitmap gives 100 * 50 * 4 = 20000 bytes.
        this.frameSize = Util.getBitmapByteSize(bitmap);
        this.frameWidth = bitmap.getWidth();
        this.frameHeight = bitmap.getHeight();
    }

    public final void loadNextFrame() {
        if (!this.isRunning || this.isLoadPending) {
            return;
        }

        // A parked frame is shown first, without advancing the decoder again.
        FrameTarget pendingTarget = this.pendingFrame;
        if (pendingTarget != null) {
            this.pendingFrame = null;
            onFrameReady(pendingTarget);
            return;
        }

        // Set before the request so a second call cannot start an overlapping load.
        this.isLoadPending = true;
        // The delay is read before advance(); a delay of 100 read at uptime 5000 makes the frame
        // due at 5100.
        int delayBefore = frameReader.getNextDelay();
        // uptimeMillis() is the time base used by Handler message scheduling.
        long targetTime = SystemClock.uptimeMillis() + delayBefore;
        frameReader.advance();
        nextFrame = new FrameTarget(handler, frameReader.getCurrentFrameIndex(), targetTime);
        RequestBuilder<Bitmap> builder = this.requestBuilder;
        // A random signature gives each request its own key, since the model is the same
        // frameReader object every time.
        ObjectKey key = new ObjectKey(Math.random());
        builder.apply((RequestOptions) new RequestOptions().signature(key))
                .load(frameReader)
                .into(this.nextFrame);
    }

    public void onFrameReady(FrameTarget frameLoadTarget) {
        this.isLoadPending = false;
        if (this.isCleared) {
            // The frame goes straight to clearing and the loop is not continued.
            handler.obtainMessage(2, frameLoadTarget).sendToTarget();
            return;
        }

        if (!this.isRunning) {
            // Kept until loadNextFrame is called again while running.
            this.pendingFrame = frameLoadTarget;
            return;
        }

        if (frameLoadTarget.resource != null) {
            Bitmap firstFrame = this.firstFrameBitmap;
            if (firstFrame != null) {
                // Nulling the field means the placeholder goes back to the pool only once.
                this.bitmapPool.put(firstFrame);
                this.firstFrameBitmap = null;
            }
            FrameTarget previousFrame = this.currentFrame;
            currentFrame = frameLoadTarget;
            // Iterating from the end lets a listener remove itself during its callback without
            // skipping the others.
            for (int i = this.listeners.size() - 1; i >= 0; --i) {
                this.listeners.get(i).onFrameAvailable();
            }
            if (previousFrame != null) {
                // The old frame is cleared only after listeners have switched to the new one, and
                // through a message, so clearing runs after this call returns.
                handler.obtainMessage(2, previousFrame).sendToTarget();
            }
        }

        // Continues the loop; returns at once if stopped or a load is already pending.
        loadNextFrame();
    }

    /**
     * Routes handler messages: what 1 delivers a ready frame, what 2 clears a target through the
     * RequestManager, which releases its bitmap and calls onLoadCleared.
     */
    public class FrameCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    FrameTarget frameLoadTarget = (FrameTarget) msg.obj;
                    GifFrameLoader.this.onFrameReady(frameLoadTarget);
                    return true;
                case 2:
                    frameLoadTarget = (FrameTarget) msg.obj;
                    GifFrameLoader.this.requestManager.clear(frameLoadTarget);
                    return false;
                default:
                    return false;
            }
        }
    }
}
