/*
 * Holds an album's type code, url and name. It is filled from a JSON object through parseFromJson,
 * or from a Parcel through CREATOR. writeToParcel writes the fields in the same int, string,
 * string order that the Parcel constructor reads them.
 */
package com.pelverex.musicsearch.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AblumInfo implements JsonParser, Parcelable {

    public static final int ABLUM_TYPE_NO_PIC = 0;
    public static final int ABLUM_TYPE_HAS_PIC = 1;
    public static final int ABLUM_TYPE_REDIRECT = 2;

    public int type = ABLUM_TYPE_NO_PIC;
    public String url;
    public String name;

    public AblumInfo() {
    }


    public AblumInfo(JSONObject obj) {
        parseFromJson(obj);
    }

    public AblumInfo(Parcel in) {
        type = in.readInt();
        url = in.readString();
        name = in.readString();
    }

    @Override
    public void parseFromJson(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // A missing or non-numeric "type" gives 0, which is ABLUM_TYPE_NO_PIC. A missing "url" or
        // "name" gives an empty string, not null.
        type = obj.optInt("type");
        url = obj.optString("url");
        name = obj.optString("name");
    }

    public static final Creator<AblumInfo> CREATOR = new Creator<AblumInfo>() {
        @Override
        public AblumInfo createFromParcel(Parcel in) {
            return new AblumInfo(in);
        }

        @Override
        public AblumInfo[] newArray(int size) {
            return new AblumInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(name);
    }
}
