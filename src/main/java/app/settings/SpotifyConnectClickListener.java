/*
 * Toggles the Spotify connection on click. Stored tokens are cleared; otherwise an
 * authorization-code request for seven fixed scopes is built and Spotify's LoginActivity is
 * started for a result. The scope names are mapped, de-duplicated and collected into a String
 * array before the request is built. It returns false only when the fragment has no context.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.spotify.sdk.android.auth.LoginActivity;

import app.json.SpotifyAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import util.ArrayUtils;

public final class SpotifyConnectClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public SpotifyConnectClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Context context = fragment.getContext();
        if (context != null) {
            SharedPreferences preferences = fragment.getSharedPreferences(context);
            // Tokens are looked up in the fragment's shared preferences, and having them means
            // connected, so the click disconnects.
            if (SpotifyAuth.hasTokens(
                context,
                preferences)) {
                SpotifyAuth.clearStoredTokens(
                    context,
                    preferences);
            } else {
                FragmentActivity activity = fragment.requireActivity();
                SpotifyAuth.Scope[] scopes = {
                    SpotifyAuth.Scope.PLAYLIST_READ_COLLABORATIVE,
                    SpotifyAuth.Scope.PLAYLIST_READ_PRIVATE,
                    SpotifyAuth.Scope.PLAYLIST_MODIFY_PRIVATE,
                    SpotifyAuth.Scope.PLAYLIST_MODIFY_PUBLIC,
                    SpotifyAuth.Scope.USER_LIBRARY_MODIFY,
                    SpotifyAuth.Scope.USER_LIBRARY_READ,
                    SpotifyAuth.Scope.APP_REMOTE_CONTROL};
                Uri redirectUri = SpotifyAuth
                    .createRedirectUriBuilder()
                    .build();
                // CODE asks the redirect to carry an authorization code rather than an access
                // token.
                AuthorizationResponse.Type responseType = AuthorizationResponse.Type.CODE;
                String redirectUriString = redirectUri.toString();
                HashMap customParams = new HashMap<>();
                // A redirect URI string that is null or empty is rejected before any request is
                // built.
                if (redirectUriString == null || redirectUriString.length() == 0) {
                    throw new IllegalArgumentException("Redirect URI can't be null or empty");
                }
                // Collects the scope names into an array
                Stream scopeStream = Stream.of(scopes);
                Function scopeName
                    = (Function<SpotifyAuth.Scope, String>) SpotifyAuth.Scope::toString;
                ObjMap scopeNames = new ObjMap<>(scopeStream.iterator(), scopeName);
                // Each scope is mapped through toString, and ObjDistinct keeps the first
                // occurrence of each name in order. With the seven distinct scopes above, size is
                // 7.
                LsaExtIterator scopeIterator = new ObjDistinct<>(scopeNames);
                ArrayList list = new ArrayList<>();
                while (scopeIterator.hasNext()) {
                    list.add(scopeIterator.next());
                }
                int size = list.size();
                // Lists of 2147483639 or more elements are rejected before the array is allocated.
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                // The empty prototype array is grown to size. When Arrays.copyOf is unavailable,
                // ArrayUtils.newArray allocates it instead, and nothing needs copying because the
                // source is empty.
                Object[] array = new Object[0];
                try {
                    array = Arrays.copyOf(array, size);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) ArrayUtils.newArray(array, size);
                    System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
                    array = resized;
                }
                // toArray fills the prototype, whose length equals the list size, and the elements
                // are then copied into a typed String array for setScopes.
                Object[] collected = list.toArray(array);
                String[] scopeArray = new String[size];
                System.arraycopy(collected, 0, scopeArray, 0, size);
                // setShowDialog(true) asks the login flow to show the approval dialog even for a
                // user who already approved.
                AuthorizationRequest request = new AuthorizationRequest.Builder(
                    "YOUR_SPOTIFY_CLIENT_ID",
                    responseType,
                    redirectUriString)
                    .setScopes(scopeArray)
                    .setShowDialog(true)
                    .build();
                Bundle bundle = new Bundle();
                // The request travels parcelled in a Bundle under "request", and the Bundle is
                // attached as the EXTRA_AUTH_REQUEST extra.
                bundle.putParcelable("request", request);
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("EXTRA_AUTH_REQUEST", bundle);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity instance forward and
                // finishes the activities above it instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Started from the activity, so the response arrives in the activity's
                // onActivityResult under request code 1337, not in the fragment.
                activity.startActivityForResult(intent, 1337);
            }
            return true;
        }
        return false;
    }
}
