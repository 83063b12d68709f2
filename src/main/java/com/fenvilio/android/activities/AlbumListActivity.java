/*
 * Queues a FetchAlbumJob and waits for its FetchedAlbumEvent on the main thread. The handler keeps
 * the grouped videos in albums and turns each group into a two-line row of name and count. A row
 * click serializes the group at that position to JSON for AlbumActivity, so the row positions and
 * albums must stay in step. EventBus and the upload receiver are both released in onDestroy.
 */
package com.fenvilio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.events.FetchedAlbumEvent;
import com.fenvilio.android.jobs.FetchAlbumJob;
import com.fenvilio.android.tools.DSSVideoInfo;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the local video albums: queues a FetchAlbumJob, then shows one row per album with its
 * name and number of videos. A row opens AlbumActivity with that album's videos.
 */
public class AlbumListActivity extends AppCompatActivity {
    private JobManager jobManager;
    private ListView albumListView;
    /**
     * Starts empty and is replaced wholesale by each FetchedAlbumEvent. The click listener indexes
     * into it by row position, which holds because the adapter is rebuilt from the same list at
     * the same time.
     */
    private List<List<DSSVideoInfo>> albums = new ArrayList<>();

    private UploadSuccessReceiver uploadSuccessReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        jobManager = FenvilioApplication.getInstance().getJobManager();
        uploadSuccessReceiver = UploadSuccessReceiver.register(this);

        albumListView = (ListView) findViewById(R.id.albumListView);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // DSSVideoInfo is a plain bean, so the album's videos travel as JSON.
                Intent intent = new Intent(AlbumListActivity.this, AlbumActivity.class);
                // The album at the clicked position is turned into a JSON string by Gson;
                // AlbumActivity parses it back with a TypeToken.
                intent.putExtra("videos", FenvilioApplication.getInstance().getGson().toJson(albums.get(position)));
                startActivity(intent);
            }
        });

        // Registered before the job is queued, so the result event cannot arrive before this
        // screen is listening.
        EventBus.getDefault().register(this);
        jobManager.addJob(new FetchAlbumJob());
    }

    public void onEventMainThread(FetchedAlbumEvent fetchedAlbumEvent) {
        albums = fetchedAlbumEvent.getVideoInfos();
        List<Map<String, String>> rows = new ArrayList<>();
        for (List<DSSVideoInfo> album : albums) {
            Map<String, String> row = new HashMap<>();
            // The album name is taken from the first video, so each inner list must hold at least
            // one video; an empty group would throw IndexOutOfBoundsException here.
            row.put("name", album.get(0).getAlbum());
            // For example, an album of 3 videos fills the count line with the album_video_count
            // string formatted with 3.
            row.put("count", getString(R.string.album_video_count, album.size()));
            rows.add(row);
        }
        // simple_list_item_2 has two text views: the "name" value goes into text1 and the "count"
        // value into text2.
        albumListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "count"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(uploadSuccessReceiver);
        super.onDestroy();
    }
}
