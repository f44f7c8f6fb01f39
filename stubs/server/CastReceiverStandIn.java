/*
 * Stand-in for the device side of Cast: a Chromecast running the Default Media Receiver (app id
 * CC1AD845), which cannot be had here.
 *
 * It takes the place of the Cast API connection that a CastSession gives its RemoteMediaClient
 * (play-services-cast's client interface com.google.android.gms.cast.zzr, the only seam the
 * 21.2.0 jar offers), and answers the media channel (urn:x-cast:com.google.cast.media) as a
 * receiver does: LOAD, GET_STATUS, PLAY, PAUSE, SEEK and STOP each get a MEDIA_STATUS answer on the
 * main looper, with the loaded media as a one-item queue (QUEUE_GET_ITEM_IDS and QUEUE_GET_ITEMS
 * answer that queue). Nothing is played; the loaded media and
 * every message received are kept for a test to read.
 *
 * Use, on the main thread:
 *   CastReceiverStandIn device = new CastReceiverStandIn();
 *   RemoteMediaClient client = device.connect();   // hand it to the app's cast code
 *   ... shadowOf(Looper.getMainLooper()).idle();   // deliver the answers
 *   device.loadedMedia(), device.received, client.getMediaStatus()
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzas;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class CastReceiverStandIn implements com.google.android.gms.cast.zzr {

    public static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    /** Every media channel message received, in order. */
    public final List<JSONObject> received = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RemoteMediaClient client;

    private JSONObject media;
    private boolean autoplay;
    private String playerState = "IDLE";
    private double currentTime;
    private int mediaSessionId;

    /** A RemoteMediaClient connected to this device, as a cast session would give it. */
    public RemoteMediaClient connect() {
        client = new RemoteMediaClient(new zzas(null));
        client.zzr(this);
        return client;
    }

    /** The media of the last LOAD, or null. */
    public JSONObject loadedMedia() {
        return media;
    }

    public String playerState() {
        return playerState;
    }

    // The media channel: answers as the Default Media Receiver does.

    @Override
    public Task<Void> zzh(String namespace, String message) {
        final JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        received.add(request);
        final long requestId = request.optLong("requestId");
        switch (request.optString("type")) {
            case "LOAD":
                media = request.optJSONObject("media");
                autoplay = request.optBoolean("autoplay", true);
                currentTime = Math.max(0, request.optDouble("currentTime", 0));
                playerState = autoplay ? "PLAYING" : "PAUSED";
                mediaSessionId++;
                break;
            case "PLAY":
                playerState = "PLAYING";
                break;
            case "PAUSE":
                playerState = "PAUSED";
                break;
            case "SEEK":
                currentTime = request.optDouble("currentTime", currentTime);
                break;
            case "STOP":
                playerState = "IDLE";
                media = null;
                break;
            case "QUEUE_GET_ITEM_IDS":
            case "QUEUE_GET_ITEMS":
                reply(queueAnswer(request.optString("type"), requestId));
                return Tasks.forResult(null);
            default:
                // GET_STATUS and anything else: the status as it is.
                break;
        }
        reply(status(requestId));
        return Tasks.forResult(null);
    }

    private void reply(JSONObject message) {
        final String answer = message.toString();
        mainHandler.post(() -> client.onMessageReceived(null, MEDIA_NAMESPACE, answer));
    }

    /** The one-item queue, as QUEUE_ITEM_IDS or QUEUE_ITEMS. */
    private JSONObject queueAnswer(String type, long requestId) {
        try {
            final boolean ids = "QUEUE_GET_ITEM_IDS".equals(type);
            final JSONArray list = new JSONArray();
            if (media != null) {
                list.put(ids ? (Object) 1 : item());
            }
            return new JSONObject()
                    .put("type", ids ? "QUEUE_ITEM_IDS" : "QUEUE_ITEMS")
                    .put("requestId", requestId)
                    .put(ids ? "itemIds" : "items", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject item() throws JSONException {
        return new JSONObject()
                .put("itemId", 1)
                .put("media", media)
                .put("autoplay", autoplay);
    }

    private JSONObject status(long requestId) {
        try {
            final JSONArray statuses = new JSONArray();
            if (media != null) {
                final JSONObject item = item();
                statuses.put(new JSONObject()
                        .put("mediaSessionId", mediaSessionId)
                        .put("playbackRate", 1)
                        .put("playerState", playerState)
                        .put("currentTime", currentTime)
                        .put("supportedMediaCommands", 15)
                        .put("volume", new JSONObject().put("level", 1).put("muted", false))
                        .put("media", media)
                        .put("currentItemId", 1)
                        .put("items", new JSONArray().put(item)));
            }
            return new JSONObject()
                    .put("type", "MEDIA_STATUS")
                    .put("requestId", requestId)
                    .put("status", statuses);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The rest of the connection: a device that is there, at full volume, not muted.

    @Override
    public Task<Void> zzi(String namespace, Cast.MessageReceivedCallback callback) {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> zzg(String namespace) {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> zze() {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> zzf() {
        return Tasks.forResult(null);
    }

    @Override
    public double zza() {
        return 1.0;
    }

    @Override
    public int zzb() {
        return -1;
    }

    @Override
    public int zzc() {
        return -1;
    }

    @Override
    public ApplicationMetadata zzd() {
        return null;
    }

    @Override
    public String zzj() {
        return null;
    }

    @Override
    public void zzk(com.google.android.gms.cast.zzq listener) {
    }

    @Override
    public boolean zzl() {
        return false;
    }

    @Override
    public boolean zzm() {
        return false;
    }

    @Override
    public ApiKey getApiKey() {
        return null;
    }
}
