/*
 * Rebuilds the album's video list from the JSON string that AlbumListActivity put in the intent,
 * and binds it to a four-column grid through AlbumAdapter. It also registers an
 * UploadSuccessReceiver so the screen closes once an upload finishes, and unregisters it in
 * onDestroy.
 */
package com.fenvilio.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fenvilio.android.Adapters.AlbumAdapter;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.tools.DSSVideoInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Shows one album's videos (extra "videos", as JSON) in a grid of four columns; a cell opens
 * CropActivity.
 */
public class AlbumActivity extends AppCompatActivity {
    private RecyclerView albumRecyclerView;

    private UploadSuccessReceiver uploadSuccessReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        uploadSuccessReceiver = UploadSuccessReceiver.register(this);

        // The anonymous TypeToken subclass keeps the generic type List<DSSVideoInfo> at runtime.
        // Gson needs it to build DSSVideoInfo elements rather than plain maps.
        List<DSSVideoInfo> videos = FenvilioApplication.getInstance().getGson().fromJson(
                getIntent().getStringExtra("videos"), new TypeToken<List<DSSVideoInfo>>() {
                }.getType());
        albumRecyclerView = (RecyclerView) findViewById(R.id.albumRecyclerView);
        albumRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        albumRecyclerView.setAdapter(new AlbumAdapter(this, videos));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(uploadSuccessReceiver);
        super.onDestroy();
    }
}
