/*
 * Builds the AppConfig singleton from the application context when the process starts, so its
 * paths exist before other code runs, then starts the Bugly crash reporter.
 */
package com.pelverex.musicsearch;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;
import com.pelverex.musicsearch.a.AppConfig;

public class CsearchApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.getInstance(getApplicationContext());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }
}
