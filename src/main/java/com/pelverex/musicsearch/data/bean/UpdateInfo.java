/*
 * Holds version data: a message, publish time, file size, version name and code, an update url and
 * a haveNew flag. It is parsed from a JSON object or passed along as a Parcelable. There is no
 * no-argument constructor, so instances come from JSON or from CREATOR.
 */
package com.pelverex.musicsearch.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * @Title: UpdateInfo.java
 * @Package com.pelverex.musicsearch.data.bean
 * @Description: Update Info.
 */
public class UpdateInfo implements JsonParser, Parcelable {

    public String message;
    public String publishTime;
    public String fileSize;
    public String versionName;
    public String updateUrl;
    public boolean haveNew;
    public int versionCode;

    public UpdateInfo(JSONObject object) {
        parseFromJson(object);
    }

    /**
     * Protected, so callers outside this package and its subclasses get instances from a Parcel
     * only through CREATOR.
     */
    protected UpdateInfo(Parcel in) {
        message = in.readString();
        publishTime = in.readString();
        fileSize = in.readString();
        versionName = in.readString();
        updateUrl = in.readString();
        // haveNew travels as a byte. writeToParcel stores 1 or 0, and any non-zero byte reads back
        // as true.
        haveNew = in.readByte() != 0;
        versionCode = in.readInt();
    }

    public final static Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(publishTime);
        dest.writeString(fileSize);
        dest.writeString(versionName);
        dest.writeString(updateUrl);
        dest.writeByte((byte) (haveNew ? 1 : 0));
        dest.writeInt(versionCode);
    }

    @Override
    public void parseFromJson(JSONObject object) {
        if (object == null) {
            return;
        }
        message = object.optString("message");
        publishTime = object.optString("publishTime");
        fileSize = object.optString("fileSize");
        versionName = object.optString("versionName");
        updateUrl = object.optString("updateUrl");
        // A missing "haveNew" gives false and a missing "versionCode" gives 0. Missing string
        // fields become empty strings.
        haveNew = object.optBoolean("haveNew");
        versionCode = object.optInt("versionCode");
    }
}
