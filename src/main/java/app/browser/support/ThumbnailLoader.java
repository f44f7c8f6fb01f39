/*
 * Loads images in the background through Glide. For each `Param`, it may also mirror the source
 * image's bytes into a caller-given content URI, then decodes the model to `targetType`. Each step
 * runs in `doInBackground`: options are resolved, `copyToUri` runs only when the param has a
 * content URI, and `loadBitmap` then fetches the image. The results are collected into one
 * `Response` together with the task's `CancellationSignal` and `extras`. Both Glide paths check
 * cancellation before submitting and after the blocking `get`, and clear their request target in a
 * `finally` block.
 */
package app.browser.support;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import task.ContextTask;
import app.util.AppHelpers;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.request.RequestFutureTarget;
import com.bumptech.glide.request.RequestOptions;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import com.bumptech.glide.util.Executors;

/**
 * `T` is the class passed to `requestManager.as` and to `options.decode`, so the pair's first
 * element has that type when the decoded result is a `Bitmap` and is null otherwise.
 */
public final class ThumbnailLoader<T> extends ContextTask {

  public final Class<T> targetType;

  /**
   * Set by the caller before the task runs; it is passed through unchanged into the delivered
   * `Response`.
   */
  public Parcelable extras;

  public ThumbnailLoader(Context context, CancellationSignal cancellationSignal, Class<T> targetType) {
    super(context, cancellationSignal);
    this.targetType = targetType;
  }

  @Override
  public Object doInBackground(Object[] objects) {
    final Param[] params = (Param[]) objects;
    final Context context = getContext();
    // With no context, nothing is loaded and no `Response` is delivered.
    if (context == null) return null;

    final List<Pair<T, Uri>> list = new ArrayList<>(params.length);
    for (Param param : params) {
      // A null entry keeps the result array index-aligned with the params.
      if (param == null) {
        list.add(null);
        continue;
      }

      T bitmap;
      Uri thumbnailUri;
      RequestOptions options = getOrCreateOptions(param);

      if (param.contentUri != null) {
        try {
          thumbnailUri = copyToUri(context, param.model, param.contentUri, options);
        } catch (OperationCanceledException | CancellationException | ExecutionException | InterruptedException | IOException ignored) {
          thumbnailUri = null;
        }
      } else thumbnailUri = null;

      RequestOptions typedOptions = options.decode(targetType);
      try {
        bitmap = loadBitmap(context, param.model, typedOptions);
      } catch (OperationCanceledException | InterruptedException | ExecutionException | OutOfMemoryError ignored) {
        return null;
      }
      list.add(Pair.create(bitmap, thumbnailUri));
    }
    deliverResult(new Response<>(list.toArray(new Pair[0]), cancellationSignal, extras), 0, 0);

    return null;
  }

  private static RequestOptions getOrCreateOptions(Param param) {
     return ((param.options != null) ? param.options : new RequestOptions());
  }

  /**
   * Resolves the model to a file or a byte array, downloading other models to Glide's cache file.
   * It rewrites `contentUri` only when the stored content differs, and returns `contentUri`, or
   * null when there is nothing to copy or no output stream.
   */
  public final Uri copyToUri(Context context, Object model, Uri contentUri, RequestOptions options)
      throws IOException, ExecutionException, InterruptedException {
    File file = null;
    byte[] bytes = null;

    if (model instanceof Uri) {
      var uri = (Uri) model;
      var scheme = uri.getScheme();
      if (scheme != null) {
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
          file = new File(URI.create(uri.toString()));
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
          // A content model is returned as-is, and `contentUri` is left untouched.
          return uri;
        }
      }
    } else if (model instanceof File) {
      file = (File) model;
    } else if (model instanceof Integer || model instanceof Drawable || model instanceof Bitmap) {
      return null;
    } else if (model instanceof byte[]) {
      bytes = (byte[]) model;
    }

    RequestFutureTarget future = null;

    try {
      // Models with no local form, such as a `Uri` with a null or non-file scheme, are fetched
      // through `downloadOnly`.
      if (file == null && bytes == null) {
        ImageRequestManager requestManager = (ImageRequestManager) Glide.with(context);
        Objects.requireNonNull(requestManager);
        RequestBuilder request = AppHelpers.applyModelToRequest(
            ((ImageRequestBuilder) requestManager.downloadOnly()).applyOptions(options), model);
        throwIfCanceled();
        Objects.requireNonNull(request);
        RequestFutureTarget target = (RequestFutureTarget) request.submit();
        // Cleared in the finally block only once the request has been started
        future = target;

        try {
          file = (File) future.get();
        } finally {
          // Cancelling after `get` stops the request if `get` threw or was interrupted.
          future.cancel(true);
        }

        throwIfCanceled();

        if (file == null) {
          return null;
        }
      }

      ContentResolver resolver = context.getContentResolver();
      boolean needsUpdate = true;
      // `file` is non-null here whenever `bytes` is null, because of the returns above.
      long length = ((bytes != null) ? bytes.length : file.length());

      // Compare the current content with the new data; a read failure means it gets rewritten
      try (InputStream istream = resolver.openInputStream(contentUri)) {
        // When there is no existing stream and nothing to write, the update is skipped. When there
        // is no stream but there is data, the content is written.
        if ((istream != null) || (length != 0L)) {
          needsUpdate = (istream == null);
          if (!needsUpdate) {
            if (bytes != null) {
              // The stored content is compared with `bytes` in 4096-byte chunks. For example, with
              // 5000 matching bytes, the first read of 4096 matches and `pos` becomes 4096. The
              // second read of 904 matches the remaining slice, the short read sets `read` to -1,
              // and no update is needed. A mismatch, or stored data longer than the rest of
              // `bytes`, exits with `read` not equal to -1, which forces a rewrite.
              var buffer = new byte[0x1000];
              var byteBuffer = ByteBuffer.wrap(buffer);
              var otherBuffer = ByteBuffer.wrap(bytes);
              int read, pos = 0;
              do {
                if ((read = istream.read(buffer)) > 0) {
                  if (pos > otherBuffer.limit()) {
                    break;
                  }
                  otherBuffer.position(pos);
                  var otherSlice = otherBuffer.slice();
                  if (otherSlice.limit() < read) {
                    break;
                  }
                  otherSlice.limit(read);
                  var slice = byteBuffer.slice();
                  slice.limit(read);

                  if (!slice.equals(otherSlice)) {
                    break;
                  }
                }
                // A short read ends the comparison with all chunks matching
                if (read != buffer.length) {
                  read = -1;
                  break;
                }
                pos += read;
              } while (true);

              needsUpdate = (read != -1);
            } else {
              // Without a byte array, the comparison against the downloaded or local file is done
              // by `AppHelpers.streamEqualsFile`.
              needsUpdate = !AppHelpers.streamEqualsFile(istream, file);
            }
          }
        } else {
          needsUpdate = false;
        }
      } catch (IOException ignored) {
        // Any read failure is treated as a difference, so the target is rewritten.
        needsUpdate = true;
      }

      if (needsUpdate) {
        // Mode `"wt"` truncates, so an empty byte array leaves the target empty without any write.
        try (OutputStream ostream = resolver.openOutputStream(contentUri, "wt")) {
          if (ostream != null) {
            if (bytes != null) {
              if (bytes.length > 0) {
                ostream.write(bytes);
              }
            } else {
              int read;
              try (var fos = new FileInputStream(file)) {
                var buffer = new byte[0x1000];
                do {
                  if ((read = fos.read(buffer)) > 0) {
                    ostream.write(buffer, 0, read);
                  }
                } while (read == buffer.length);
              }
            }
          } else {
            return null;
          }
        }
      }
      return contentUri;
    } finally {
      // `future` is set only on the download path, and clearing it releases that request's
      // resource back to Glide.
      if (future != null) {
        ((ImageRequestManager) Glide.with(context)).clear(future);
      }
    }
  }

  /**
   * Fetches the model as `targetType` with the given options. A `Bitmap` result is copied into a
   * new immutable bitmap before the request is cleared, so the caller holds its own copy rather
   * than Glide's resource. Any other result type yields null.
   */
  public final T loadBitmap(Context context, Object model, RequestOptions options)
      throws ExecutionException, InterruptedException {
    RequestManager requestManager = (ImageRequestManager) Glide.with(context);
    Objects.requireNonNull(requestManager);
    RequestBuilder request = AppHelpers.applyModelToRequest(
        ((ImageRequestBuilder) requestManager.as(targetType)).applyOptions(options), model);
    throwIfCanceled();
    Objects.requireNonNull(request);
    RequestFutureTarget future = (RequestFutureTarget) request.submit();

    Object response;
    try {
      response = future.get();
    } finally {
      future.cancel(true);
    }

    Bitmap bitmap;

    try {
      throwIfCanceled();

      if (response instanceof Bitmap) {
        Bitmap original = (Bitmap) response;
        Bitmap.Config config = original.getConfig();
        // A bitmap with no known config takes one from the requested decode format, defaulting to
        // `PREFER_ARGB_8888`. Ordinal 0 maps to `ARGB_8888` and ordinal 1 maps to `RGB_565`.
        if (config == null) {
          DecodeFormat opt = options.getOptions().get(Downsampler.DECODE_FORMAT);
          if (opt == null) opt = DecodeFormat.PREFER_ARGB_8888;
          switch (opt.ordinal()) {
            case 0: config = Bitmap.Config.ARGB_8888; break;
            case 1: config = Bitmap.Config.RGB_565; break;
          }
        }
        bitmap = original.copy(config, false);
      } else {
        bitmap = null;
      }
    } finally {
      ((ImageRequestManager) Glide.with(context)).clear(future);
    }

    return (T) bitmap;
  }

  /**
   * The delivered result: `items[i]` holds the image and content URI for the i-th param, or null
   * for a null param. The signal and extras come from the producing task.
   */
  public static final class Response<T> {

    public final Pair<T, Uri>[] items;
    public final CancellationSignal cancellationSignal;

    public final Parcelable extras;

    public Response(Pair[] items, CancellationSignal cancellationSignal, Parcelable extras) {
      this.items = items;
      this.cancellationSignal = cancellationSignal;
      this.extras = extras;
    }

    @Override
    public String toString() {
      return "Response{" +
          "items=" + Arrays.toString(items) +
          ", cancellationSignal=" + cancellationSignal +
          ", extras=" + extras +
          '}';
    }
  }

  /**
   * One load request: `model` is any Glide model, for example a `Uri`, `File` or `byte[]`. Null
   * `options` fall back to default `RequestOptions`.
   */
  public static final class Param {

    public final Object model;
    // Always null: the constructor's contentUri is not stored
    public final Uri contentUri = null;
    public final RequestOptions options;

    public Param(Object model, Uri contentUri, RequestOptions options) {
      this.model = model;
      this.options = options;
    }

    @Override
    public String toString() {
      return "Param{" +
          "model=" + model +
          ", contentUri=" + contentUri +
          ", options=" + options +
          '}';
    }
  }

}
