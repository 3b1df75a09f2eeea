package com.pelverex.musicsearch.b;

import a.y;

/**
 * HttpClient invokes these on the main thread. onResponse is called from its failure path.
 */
public interface Callback {
    void onError(int code, String message);

    void onResponse(y response);

    void onData(Object data);
}
