/*
 * Feeds a RecyclerView grid with local video files, each cell showing a Glide thumbnail loaded
 * from the file path and the video's duration text. The holder is built with the same activity and
 * list, so its click handler reads a path from that list by adapter position, which only works
 * while list and adapter stay in step.
 */
package com.fenvilio.android.Adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.R;
import com.fenvilio.android.activities.AlbumActivity;
import com.fenvilio.android.tools.DSSVideoInfo;

import java.io.File;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder>{

    private AlbumActivity albumActivity;
    private List<DSSVideoInfo> videoInfos;

    public AlbumAdapter(AlbumActivity albumActivity, List<DSSVideoInfo> videoInfos) {
        this.albumActivity = albumActivity;
        this.videoInfos = videoInfos;

    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated against the parent but not attached (false), because RecyclerView
        // attaches holder views itself.
        AlbumViewHolder albumViewHolder = new AlbumViewHolder(
                LayoutInflater.from(albumActivity).inflate(R.layout.item_album,viewGroup,false),
                albumActivity,videoInfos
        );
        return albumViewHolder;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder albumViewHolder, int position) {
        DSSVideoInfo videoInfo = videoInfos.get(position);
        // The thumbnail comes from the video file itself through a file Uri, with the load tied to
        // the application context rather than the activity.
        Glide.with(FenvilioApplication.getInstance().getApplicationContext())
                .load(Uri.fromFile(new File(videoInfo.getPath())))
                .into(albumViewHolder.imageView);
        albumViewHolder.textView.setText(videoInfo.getDurationString());
    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list, so adding to it needs a matching adapter
        // notification.
        return videoInfos.size();
    }

}
