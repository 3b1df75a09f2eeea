/*
 * Holds a playType code, a url and an extra string. It is parsed from a JSON object, or carried
 * through a Parcel in int, string, string order.
 */
package com.pelverex.musicsearch.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlayInfo implements JsonParser, Parcelable {

    public static final int PLAY_TYPE_PLAY_NULL = 0;
    public static final int PLAY_TYPE_PLAY_URL_WEB = 1;
    public static final int PLAY_TYPE_REQUEST_URL = 2;
    public static final int PLAY_TYPE_PLAY_URL_LOCAL = 3;

    public int playType;
    public String url;
    public String extra;

    public PlayInfo() {
    }


    public PlayInfo(JSONObject obj) {
        parseFromJson(obj);
    }

    /**
     * The field order here must match the writes in writeToParcel.
     */
    public PlayInfo(Parcel in) {
        playType = in.readInt();
        url = in.readString();
        extra = in.readString();
    }

    @Override
    public void parseFromJson(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // A missing "playType" gives 0, which is PLAY_TYPE_PLAY_NULL, and a missing "url" or
        // "extra" gives an empty string. A null obj instead leaves playType at 0 and both strings
        // null.
        playType = obj.optInt("playType");
        url = obj.optString("url");
        extra = obj.optString("extra");
    }

    public static final Creator<PlayInfo> CREATOR = new Creator<PlayInfo>() {
        @Override
        public PlayInfo createFromParcel(Parcel in) {
            return new PlayInfo(in);
        }

        @Override
        public PlayInfo[] newArray(int size) {
            return new PlayInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playType);
        dest.writeString(url);
        dest.writeString(extra);
    }
}
