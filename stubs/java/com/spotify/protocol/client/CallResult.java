// Stand-in for com.spotify.protocol.client.CallResult (Spotify App Remote SDK, not served here).
// Only the members the app calls: the result and error callbacks.
package com.spotify.protocol.client;

public class CallResult<T> {
    protected ResultCallback<T> resultCallback;
    protected ErrorCallback errorCallback;

    public CallResult<T> setResultCallback(ResultCallback<T> resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    public CallResult<T> setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    public interface ResultCallback<T> {
        void onResult(T data);
    }
}
