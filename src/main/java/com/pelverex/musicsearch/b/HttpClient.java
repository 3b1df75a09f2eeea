/*
 * Sends Request objects through one shared OkHttp client and delivers results on the main thread.
 * requestAndParse silently drops a null request, or one whose URL fails UrlUtils.isValidUrl,
 * without calling back. Otherwise it converts the request with buildOkRequest and enqueues it.
 * OkHttp's background callback then posts onFailure, onData or onError to a main-looper Handler.
 * With jsonParse the body is read as an ApiResponse, and only code 0 counts as success. The disk
 * cache lives in AppConfig.cacheDir, which must already be set when getInstance first runs.
 */
package com.pelverex.musicsearch.b;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.pelverex.musicsearch.a.AppConfig;

public class HttpClient {
    private static final MediaType PNG_MEDIA_TYPE = MediaType.parse("image/png");
    private static HttpClient instance;
    private OkHttpClient client;
    private Handler handler;

    private HttpClient() {
        handler = new Handler(Looper.getMainLooper());
        initClient();
    }

    /**
     * A non-null params list turns the request into a POST with a form body. RequestBuilder always
     * supplies a list, so requests built with it are always POSTs, with an empty form when no
     * params were added. addHeader keeps repeated names instead of replacing them.
     */
    private okhttp3.Request buildOkRequest(Request request) {
        if (request == null) {
            return null;
        }
        String url = request.getUrl();
        List<Header> headers = request.getHeaders();
        List<Header> params = request.getParams();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        if (params != null) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Header param : params) {
                formBuilder.add(param.name, param.value);
            }
            builder.post(formBuilder.build());
        }
        if (headers != null) {
            for (Header header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        return builder.build();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                instance = new HttpClient();
            }
        }
        return instance;
    }

    /**
     * Each notify method posts to the main looper, so callbacks run on the UI thread after the
     * current message. The null check runs there, so passing a null callback means the result is
     * dropped.
     */
    private void notifyError(final int code, final String message, final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    private void notifyFailure(final okhttp3.Request request, final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(request);
                }
            }
        });
    }

    private void notifyObject(final Object data, final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onData(data);
                }
            }
        });
    }

    /**
     * Timeouts: 15 s to connect, 20 s each to read and write. The response cache can use 10 * 1024
     * * 1024 = 10,485,760 bytes on disk, and OkHttp retries when a connection fails.
     */
    private void initClient() {
        File cacheFile = new File(AppConfig.cacheDir);
        client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .cache(new Cache(cacheFile.getAbsoluteFile(), 10 * 1024 * 1024))
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Without parsing, onData receives the raw body string unchanged.
     */
    public void request(Request request, Callback callback) {
        requestAndParse(request, callback, false);
    }

    public void requestAndParse(Request request, final Callback callback, final boolean jsonParse) {
        if (request == null) {
            return;
        }
        if (!UrlUtils.isValidUrl(request.getUrl())) {
            return;
        }
        okhttp3.Request okRequest = buildOkRequest(request);
        // enqueue returns at once. The callbacks below run on OkHttp's worker threads, which is
        // why every result is handed to the main-thread Handler.
        client.newCall(okRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // on failure the original request is handed back to the callback
                notifyFailure(call.request(), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it, so the body can be read
                // only once here.
                String json = response.body().string();
                if (jsonParse) {
                    try {
                        // parse returns code -1 for text that is not valid JSON, so such bodies
                        // end in onError(-1, null) through the else branch. Example:
                        // {"code":0,"content":{"a":1}} gives onData the string {"a":1};
                        // {"code":5,"message":"x"} gives onError(5, "x").
                        ApiResponse resp = new ApiResponse().parse(json);
                        if (resp.code == 0) {
                            notifyObject(resp.data, callback);
                        } else {
                            notifyError(resp.code, resp.message, callback);
                        }
                    } catch (Exception e) {
                        notifyError(-1, null, callback);
                        e.printStackTrace();
                    }
                } else {
                    notifyObject(json, callback);
                }
            }
        });
    }
}
