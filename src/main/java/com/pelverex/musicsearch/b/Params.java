/*
 * Collects string key/value pairs and serialises them into a flat JSON object string held in json.
 * Keys and values both pass through JSONObject.quote, so every value becomes a JSON string,
 * including ints from putInt: putInt("page", 2) yields {"page":"2"}.
 */
package com.pelverex.musicsearch.b;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class Params {

    public String json;

    private Params(ParamsBuilder builder) {
        this.json = builder.json;
    }

    public static class ParamsBuilder {
        public HashMap<String, String> map = new HashMap<>();
        public String json;

        public ParamsBuilder putString(String key, String value) {
            map.put(key, value);
            return this;
        }

        public ParamsBuilder putInt(String key, int value) {
            map.put(key, String.valueOf(value));
            return this;
        }

        public Params build() {
            // With no entries, build returns null rather than a Params holding "{}".
            if (map.isEmpty()) {
                return null;
            }

            // Entries come out in HashMap iteration order, not in the order they were put.
            Iterator<String> it = map.keySet().iterator();
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            while (it.hasNext()) {
                String key = it.next();
                String value = map.get(key);
                sb.append(JSONObject.quote(String.valueOf(key))).append(":");
                // String.valueOf turns a null value into the text "null", which is quoted like any
                // other value.
                sb.append(JSONObject.quote(String.valueOf(value)));
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("}");
            json = sb.toString();

            return new Params(this);

        }
    }
}
