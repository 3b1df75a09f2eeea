package com.pelverex.musicsearch.b;

/**
 * HttpClient invokes these on the main thread. onResponse is called from its failure path.
 */
public interface Callback {
    void onError(int code, String message);

    void onResponse(okhttp3.Request response);

    void onData(Object data);
}
