package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.spotify.sdk.android.auth.LoginActivity;

import app.json.SpotifyRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class SpotifyConnectClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public SpotifyConnectClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // A null context means the fragment is detached; returning false leaves the click
        // unhandled.
        Context context = fragment.f4();
        if (context != null) {
            SharedPreferences preferences = fragment.getSharedPreferences(context);
            // Acts as a toggle: stored tokens are cleared, otherwise a login starts.
            if (SpotifyRequests.hasTokens(
                context,
                preferences)) {
                SpotifyRequests.clearStoredTokens(
                    context,
                    preferences);
            } else {
                x0.f_2 activity = fragment.p5();
                // The scope names are passed on in this order.
                SpotifyRequests.Scope[] scopes = {
                    SpotifyRequests.Scope.PLAYLIST_READ_COLLABORATIVE,
                    SpotifyRequests.Scope.PLAYLIST_READ_PRIVATE,
                    SpotifyRequests.Scope.PLAYLIST_MODIFY_PRIVATE,
                    SpotifyRequests.Scope.PLAYLIST_MODIFY_PUBLIC,
                    SpotifyRequests.Scope.USER_LIBRARY_MODIFY,
                    SpotifyRequests.Scope.USER_LIBRARY_READ,
                    SpotifyRequests.Scope.APP_REMOTE_CONTROL};
                Uri redirectUri = SpotifyRequests
                    .createRedirectUriBuilder()
                    .build();
                de.e_2.b_2 responseType = de.e_2.b_2.CODE;
                String redirectUriString = redirectUri.toString();
                HashMap customParams = new HashMap<>();
                // Rejects a null or empty redirect URI before any request is built.
                if (redirectUriString == null || redirectUriString.length() == 0) {
                    throw new IllegalArgumentException("Redirect URI can't be null or empty");
                }
                // Collects the scope names into an array
                v1.u_2 scopeStream = v1.u_2.l0(scopes);
                w1.i_2 scopeName
                    = (w1.i_2<SpotifyRequests.Scope, String>) SpotifyRequests.Scope::toString;
                z1.a0_2 scopeNames = new z1.a0_2<>(scopeStream.b, scopeName);
                y1.c_2 scopeIterator = new z1.r_2<>(scopeNames);
                ArrayList list = new ArrayList<>();
                while (scopeIterator.hasNext()) {
                    list.add(scopeIterator.next());
                }
                // 2147483639 is Integer.MAX_VALUE minus 8, so an int size only trips this in the
                // last eight values.
                int size = list.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                // An empty array resized to size gives exactly size slots for toArray. The
                // fallback copies Math.min(size, 0) = 0 elements.
                Object[] array = new Object[0];
                try {
                    array = Arrays.copyOf(array, size);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) u1.a.D(array, size);
                    System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
                    array = resized;
                }
                Object[] collected = list.toArray(array);
                // Copied into a String[] because the request takes the scopes in that type.
                String[] scopeArray = new String[size];
                System.arraycopy(collected, 0, scopeArray, 0, size);
                de.d_2 request = new de.d_2(
                    "YOUR_SPOTIFY_CLIENT_ID",
                    responseType,
                    redirectUriString,
                    null,
                    scopeArray,
                    true,
                    customParams,
                    null,
                    null);
                Bundle bundle = new Bundle();
                bundle.putParcelable("request", request);
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("EXTRA_AUTH_REQUEST", bundle);
                // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing LoginActivity
                // instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The result returns to the activity under request code 1337, which its result
                // handling has to match.
                activity.startActivityForResult(intent, 1337);
            }
            return true;
        }
        return false;
    }
}
