package com.pelverex.musicsearch.b;

/**
 * HttpClient invokes these on the main thread. onFailure gets the request that got no answer.
 */
public interface Callback {
    void onError(int code, String message);

    void onFailure(okhttp3.Request request);

    void onData(Object data);
}
