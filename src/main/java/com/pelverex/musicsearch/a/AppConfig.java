/*
 * Holds process-wide storage paths and builds the HTTP headers that identify and sign requests.
 * The private constructor runs once through getInstance, fills the static filesDir, cacheDir and
 * shareDir fields and then loads the pingback cache. HttpClient reads cacheDir when it is first
 * created, so AppConfig.getInstance has to run before that, as the Application does.
 * getCommonHeaders builds the channel, encrypted Android ID and version headers once and keeps
 * them. buildSignedHeaders copies those into a new list and adds a timestamp, a signature and an
 * encrypted device id, with the ids taken from PrefsStore.
 */
package com.pelverex.musicsearch.a;

import android.content.Context;
import android.os.Environment;

import com.pelverex.musicsearch.b.Header;
import com.pelverex.musicsearch.util.CryptoUtil;
import com.pelverex.musicsearch.util.HashUtil;
import com.pelverex.musicsearch.data.PingbackManager;

import java.io.File;
import java.util.ArrayList;

public class AppConfig {

    private static AppConfig instance;
    public static String filesDir;
    public static String cacheDir;
    public static String shareDir;
    private static String externalPath;
    private static File externalDir;
    private static ArrayList<Header> commonHeaders;


    private AppConfig(Context context) {
        try {
            filesDir = context.getFilesDir().getAbsolutePath();
        } catch (Exception e) {
            filesDir = "/data/data/com.pelverex.tingshuo/files";

        }


        externalDir = Environment.getExternalStorageDirectory();
        try {
            // If the storage directory is unavailable and getPath throws, the path falls back to
            // "/sdcard", so cacheDir and shareDir are never built from a null prefix.
            externalPath = externalDir.getPath();
        } catch (Exception e) {
            externalPath = "/sdcard";
        }
        cacheDir = externalPath + "/sogezhushou/cache/";
        shareDir = externalPath + "/sogezhushou/share/";

        // The cache is loaded here, so the pingback data is ready as soon as the first getInstance
        // call returns.
        PingbackManager.getInstance(context).loadCache();
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppConfig.class) {
                instance = new AppConfig(context);
            }
        }
        return instance;
    }

    /**
     * Returns a new list on each call: the four common headers, then x-ts, x-sign and x-did, in
     * that order. The signature hashes "x-ts=<ts>&x-ch=android&x-did=<did>&secret=<secret>". For
     * ts "123" that is "x-ts=123&x-ch=android&x-did=<did>&secret=...", so the signed ts and did
     * must be the same values sent in x-ts and x-did, and "android" must match the x-ch header.
     */
    public static ArrayList<Header> buildSignedHeaders(Context context, String ts) {
        ArrayList<Header> list = new ArrayList<>();
        // The cached common headers are copied in, so adding the signed headers does not grow the
        // shared list.
        list.addAll(getCommonHeaders(context));

        String key = "YOUR_DEVICE_ID_KEY";
        String did = CryptoUtil.encrypt(PrefsStore.getInstance(context).getImei(), key);

        Header h1 = new Header("x-ts", ts);

        String secret = "YOUR_SIGN_SECRET";
        Header h2 = new Header("x-sign", HashUtil.hash(String.format("x-ts=%s&x-ch=android&x-did=%s&secret=%s", ts, did, secret)));

        Header h3 = new Header("x-did", did);

        list.add(h1);
        list.add(h2);
        list.add(h3);

        return list;
    }

    /**
     * Built on the first call and kept in a static field. Later calls ignore their context and
     * return that same list object, so any caller that changes it changes what every later request
     * sends.
     */
    public static ArrayList<Header> getCommonHeaders(Context context) {
        if (commonHeaders == null) {
            Header h1 = new Header("x-ch", "android");
            Header h2 = new Header("x-aid", CryptoUtil.encrypt(PrefsStore.getInstance(context).getAndroidId(), "YOUR_DEVICE_ID_KEY"));
            Header h3 = new Header("x-vcode", getVersionCode(context));
            Header h4 = new Header("x-vname", getVersionName(context));

            commonHeaders = new ArrayList<>();
            commonHeaders.add(h1);
            commonHeaders.add(h2);
            commonHeaders.add(h3);
            commonHeaders.add(h4);
        }
        return commonHeaders;
    }

    public static String getVersionName(Context context) {
        String name = "0.0";
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Gives versionCode as a decimal string, for example "42". If the package lookup throws, the
     * result stays "0.0".
     */
    public static String getVersionCode(Context context) {
        String name = "0.0";
        try {
            name = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }


}
