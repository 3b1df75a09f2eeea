/*
 * Describes one search result: several string fields, the numeric tag, source and only codes, and
 * nested PlayInfo and AblumInfo objects. parseFromJson fills it from JSON and sets displayType
 * from whether the album has a url. The Parcel constructor and writeToParcel move the same fields
 * in one matching order, with the nested objects written as parcelables. MusicInfoAdapter reads
 * source, sName, singer and ablumInfo.name to build each list row.
 */
package com.pelverex.musicsearch.data.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class MusicInfo implements JsonParser, Parcelable {

    public static final int DISPLAY_TYPE_ONE_PIC = 1;
    public static final int DISPLAY_TYPE_NO_PIC = 2;
    public static final int DISPLAY_TYPE_BRAND = 3;
    public static final int DISPLAY_TYPE_SEPRATE = 4;

    public static final int SOURCE_TYPE_QQ = 1;
    public static final int SOURCE_TYPE_NETEASE = 2;
    public static final int SOURCE_TYPE_KUGOU = 3;
    public static final int SOURCE_TYPE_KUWO = 4;
    public static final int SOURCE_TYPE_BAIDU = 5;
    public static final int SOURCE_TYPE_XIAMI = 6;

    public static final int ONLY_NO = 0;
    public static final int ONLY_ONLY = 1;

    public String sId;
    public String sName;
    public String singer;
    public String liric;
    public String hash;
    public String fileName;
    public int tag;
    public int source;
    public int only;
    public PlayInfo playInfo;
    public AblumInfo ablumInfo;
    /**
     * Starts as DISPLAY_TYPE_NO_PIC and changes only in parseFromJson. It is not written to the
     * parcel, so an instance rebuilt by CREATOR keeps this default.
     */
    public int displayType = DISPLAY_TYPE_NO_PIC;

    public MusicInfo() {
    }

    public MusicInfo(JSONObject obj) {
        parseFromJson(obj);
    }

    public MusicInfo(Parcel in) {
        sId = in.readString();
        sName = in.readString();
        singer = in.readString();
        liric = in.readString();
        hash = in.readString();
        fileName = in.readString();
        tag = in.readInt();
        source = in.readInt();
        only = in.readInt();
        // Reads must stay in the same order as the writes in writeToParcel. A nested object
        // written as null comes back as null here.
        playInfo = in.readParcelable(PlayInfo.class.getClassLoader());
        ablumInfo = in.readParcelable(AblumInfo.class.getClassLoader());
    }

    @Override
    public void parseFromJson(JSONObject obj) {
        if (obj == null) {
            return;
        }
        sId = obj.optString("sId");
        sName = obj.optString("sName");
        singer = obj.optString("singer");
        liric = obj.optString("liric");
        hash = obj.optString("hash");
        fileName = obj.optString("fileName");
        tag = obj.optInt("tag");
        source = obj.optInt("source");
        only = obj.optInt("only");
        // has() is true even when the value is JSON null or not an object. optJSONObject then
        // yields null, and the nested object keeps its defaults.
        if (obj.has("playInfo")) {
            playInfo = new PlayInfo(obj.optJSONObject("playInfo"));
        }
        if (obj.has("ablumInfo")) {
            ablumInfo = new AblumInfo(obj.optJSONObject("ablumInfo"));
            // Example: {"ablumInfo":{"url":"x"}} gives DISPLAY_TYPE_ONE_PIC, while an empty url or
            // a null one (from a JSON null album) gives DISPLAY_TYPE_NO_PIC. With no "ablumInfo"
            // key, both ablumInfo and displayType stay unchanged.
            if (!TextUtils.isEmpty(ablumInfo.url)) {
                displayType = DISPLAY_TYPE_ONE_PIC;
            } else {
                displayType = DISPLAY_TYPE_NO_PIC;
            }
        }
    }

    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sId);
        dest.writeString(sName);
        dest.writeString(singer);
        dest.writeString(liric);
        dest.writeString(hash);
        dest.writeString(fileName);
        dest.writeInt(tag);
        dest.writeInt(source);
        dest.writeInt(only);
        dest.writeParcelable(playInfo, flags);
        dest.writeParcelable(ablumInfo, flags);
    }
}
