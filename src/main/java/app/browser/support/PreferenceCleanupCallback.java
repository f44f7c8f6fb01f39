/*
 * Handles the outcome of a scrobble submission whose batch travels in the request's Bundle. A
 * JSONObject result counts as success: an instant is extracted from each submitted scrobble, and
 * the pending entry keyed by its epoch second is removed from the scrobble preferences. A
 * ScrobbleError or an Exception counts as failure, and for some of these the batch is saved for a
 * later retry through LastFmUtil.saveDeferredScrobbles. Any other result type throws
 * IllegalStateException.
 */
package app.browser.support;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.json.FieldExtractFunction;
import app.json.LastFmUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import org.json.JSONException;
import org.json.JSONObject;

import util.ArrayUtils;

import com.annimon.stream.function.Consumer;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Compat;

public final class PreferenceCleanupCallback implements Consumer
{
    public final PlayerMediaBrowserService service;
    /**
     * request carries the Bundle that was sent, with the scrobbles stored under KEY_SCROBBLES.
     */
    public final LastFmUtil.ResultHolder request;

    public PreferenceCleanupCallback
    (
        PlayerMediaBrowserService serviceArg,
        LastFmUtil.ResultHolder requestArg
    )
    {
        service = serviceArg;
        request = requestArg;
    }

    @Override
    public void accept(final Object resultObj) {
        final PlayerMediaBrowserService service = this.service;
        final LastFmUtil.ResultHolder request = this.request;
        Objects.requireNonNull(service);
        final Bundle bundle = (Bundle) request.parcelable;
        final LastFmUtil.Scrobble[] submitted = (LastFmUtil.Scrobble[]) bundle.getParcelableArray(PlayerMediaBrowserService.KEY_SCROBBLES);
        // A one-element array holds the retry decision as a mutable flag.
        final boolean[] flag = new boolean[] { false };
        if (resultObj instanceof JSONObject) {
            final Duration maxAge = LastFmUtil.TIMEOUT;
            final Stream stream = Stream.of(submitted);
            final FieldExtractFunction extractor = FieldExtractFunction.INSTANCE;
            // FieldExtractFunction maps each scrobble to a value that is later stored in an
            // Instant array, so it must yield Instant objects or the copy throws
            // ArrayStoreException.
            final ObjMap iterator = new ObjMap<>(stream.iterator(), extractor);
            final ArrayList list = new ArrayList<>();
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
            final int size = list.size();
            // A size at or above 2147483639 is refused before any array is allocated.
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] template = new Object[0];
            try {
                // This grows the empty template to the list size; when Arrays.copyOf is missing at
                // run time, the fallback builds an array of the same size through Compat and
                // copies zero elements, because the template starts empty.
                template = Arrays.copyOf(template, size);
            } catch (final NoSuchMethodError e) {
                final Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
                System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
                template = copy;
            }
            // The template already has exactly size slots, so toArray fills it in place.
            final Object[] items = list.toArray(template);
            final Instant[] succeeded = new Instant[size];
            System.arraycopy(items, 0, succeeded, 0, size);
            if (size != 0) {
                // When nothing was submitted the preferences are left untouched; otherwise all
                // removals share one editor, and apply writes them asynchronously.
                final SharedPreferences.Editor edit = LastFmUtil.getScrobblePrefs(service).edit();
                for (int i = 0; i < size; i ++) {
                    final Instant timestamp = succeeded[i];
                    // Keys are whole epoch seconds: an instant 1000.7 seconds after the epoch
                    // removes key 1000.
                    final String key = Long.toString(timestamp.getEpochSecond());
                    edit.remove(key);
                }
                edit.apply();
            }
        }
        else {
            if (resultObj instanceof LastFmUtil.ScrobbleError) {
                final LastFmUtil.ScrobbleError error = (LastFmUtil.ScrobbleError) resultObj;
                // Branches on the declaration position of the error's source: the first source may
                // retry, the second never does, and any other throws.
                switch (error.source.ordinal()) {
                    case 0: {
                        final int code = error.code;
                        switch (code) {
                            // Codes 9, 11 and 16 from the first source set the retry flag; every
                            // other code drops the batch.
                            case 9: {
                                flag[0] = true;
                                break;
                            }
                            case 11:
                            case 16: {
                                flag[0] = true;
                                break;
                            }
                            default: break;
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    default: {
                        throw new IllegalStateException();
                    }
                }
            }
            else {
                if (!(resultObj instanceof Exception)) {
                    throw new IllegalStateException();
                }
                // Only I/O exceptions cause a retry; other exceptions drop the batch.
                if (resultObj instanceof IOException) {
                    flag[0] = true;
                }
            }
            if (flag[0]) {
                // A JSONException during saving is swallowed, and the batch then stays unsaved.
                try {
                    LastFmUtil.saveDeferredScrobbles(service, submitted);
                } catch (final JSONException ignored) {}
            }
        }
    }
}
