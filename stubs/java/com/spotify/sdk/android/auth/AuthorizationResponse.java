// Stand-in for com.spotify.sdk.android.auth.AuthorizationResponse (Spotify auth SDK, not served here).
// Only the members the app calls.
package com.spotify.sdk.android.auth;

public class AuthorizationResponse {
    public enum Type {
        CODE, TOKEN, ERROR, EMPTY, UNKNOWN
    }

    private final Type type;
    private final String code;
    private final String error;

    AuthorizationResponse(Type type, String code, String error) {
        this.type = type;
        this.code = code;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public static class Builder {
        private Type type;
        private String code;
        private String error;

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public AuthorizationResponse build() {
            return new AuthorizationResponse(type, code, error);
        }
    }
}
