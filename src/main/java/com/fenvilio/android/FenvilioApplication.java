/*
 * Builds one OkHttp client, one Gson and one job queue when the process starts, and hands them out
 * through a static instance so that jobs and screens share them. The instance and all three fields
 * are set only in onCreate, so getInstance() and the getters return null if they are called before
 * the application has been created.
 */
package com.fenvilio.android;

import android.app.Application;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.squareup.okhttp.OkHttpClient;

/**
 * Holds the app-wide OkHttp client, job queue and Gson, reached through getInstance().
 */
public class FenvilioApplication extends Application {
    /**
     * Set in onCreate. Jobs reach the application both through getInstance() and by casting their
     * application context.
     */
    private static FenvilioApplication instance;
    private OkHttpClient okHttpClient;
    private JobManager jobManager;
    private Gson gson;

    public static FenvilioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        okHttpClient = new OkHttpClient();
        gson = new Gson();
        // The queue keeps at least one consumer thread and grows to three when jobs pile up. Extra
        // consumers that go idle are kept for 120 seconds before they end.
        jobManager = new JobManager(this, new Configuration.Builder(this)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .consumerKeepAlive(120)
                .build());
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public Gson getGson() {
        return gson;
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * The server's base URL, ending in "/", from the server_url setting.
     */
    public String getUrl() {
        return getString(R.string.server_url);
    }
}
