/*
 * Carries a URL, headers and form parameters from RequestBuilder to HttpClient. Request keeps the
 * builder's own list objects, so adding to a builder after build also changes any request already
 * built from it.
 */
package com.pelverex.musicsearch.b;

import java.util.ArrayList;
import java.util.List;

public final class Request {

    private final String url;
    private final List<Header> headers;
    private final List<Header> params;

    private Request(RequestBuilder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.params = builder.params;
    }
    public String getUrl() {
        return url;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public List<Header> getParams() {
        return params;
    }

    public static class RequestBuilder {
        private String url;
        private List<Header> headers = new ArrayList<>();
        private List<Header> params = new ArrayList<>();

        public RequestBuilder() {
        }

        /**
         * If setUrl is never called, build still succeeds with a null URL, and HttpClient then
         * drops the request without calling back.
         */
        public RequestBuilder setUrl(String url) {
            if (url == null) {
                throw new NullPointerException("url is null");
            }
            this.url = url;
            return this;
        }

        /**
         * Each call appends to the headers already held. Repeated names are all sent, because
         * HttpClient adds each entry separately.
         */
        public  RequestBuilder addHeaders(List<Header> headers) {
            if (headers == null) {
                throw new NullPointerException("header param is null");
            }
            this.headers.addAll(headers);
            return this;
        }

        /**
         * Parameters go into a list that is never null, so HttpClient sends every built request as
         * a form POST.
         */
        public  RequestBuilder addParam(Header header) {
            if (header == null) {
                throw new NullPointerException("header param is null");
            }
            this.params.add(header);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
