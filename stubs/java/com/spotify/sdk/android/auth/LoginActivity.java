// Stand-in for com.spotify.sdk.android.auth.LoginActivity (Spotify auth SDK, not served here).
// It never signs in by itself: it finishes at once with RESULT_CANCELED, and no intent carries a
// response.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {
    public static AuthorizationResponse getResponseFromIntent(Intent intent) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
