// Stand-in for com.spotify.sdk.android.auth.AuthorizationRequest (Spotify auth SDK, not served here).
// Only the members the app calls. It is Parcelable because the app puts it in a Bundle.
package com.spotify.sdk.android.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthorizationRequest implements Parcelable {
    private final String clientId;
    private final AuthorizationResponse.Type responseType;
    private final String redirectUri;
    private final String[] scopes;
    private final boolean showDialog;

    AuthorizationRequest(String clientId, AuthorizationResponse.Type responseType, String redirectUri,
            String[] scopes, boolean showDialog) {
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
        this.showDialog = showDialog;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientId);
        dest.writeString(responseType == null ? null : responseType.name());
        dest.writeString(redirectUri);
        dest.writeStringArray(scopes);
        dest.writeInt(showDialog ? 1 : 0);
    }

    public static final Creator<AuthorizationRequest> CREATOR = new Creator<AuthorizationRequest>() {
        @Override
        public AuthorizationRequest createFromParcel(Parcel source) {
            final String clientId = source.readString();
            final String type = source.readString();
            final String redirectUri = source.readString();
            final String[] scopes = source.createStringArray();
            final boolean showDialog = source.readInt() != 0;
            return new AuthorizationRequest(clientId,
                    type == null ? null : AuthorizationResponse.Type.valueOf(type), redirectUri, scopes, showDialog);
        }

        @Override
        public AuthorizationRequest[] newArray(int size) {
            return new AuthorizationRequest[size];
        }
    };

    public static class Builder {
        private final String clientId;
        private final AuthorizationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes;
        private boolean showDialog;

        public Builder(String clientId, AuthorizationResponse.Type responseType, String redirectUri) {
            if (redirectUri == null || redirectUri.length() == 0) {
                throw new IllegalArgumentException("Redirect URI can't be null or empty");
            }
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(clientId, responseType, redirectUri, scopes, showDialog);
        }
    }
}
