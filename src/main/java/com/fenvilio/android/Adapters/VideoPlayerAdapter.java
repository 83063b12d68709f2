/*
 * Binds video covers into the player list and reacts to finished downloads. Each row only gets its
 * cover, loaded by Picasso from the video's cover URL. The holder receives the whole list and the
 * activity. onEventMainThread looks up the downloaded video's local path in SnappyDB under its
 * video id and reads which row of the activity's playerList is first visible, logging both.
 */
package com.fenvilio.android.Adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenvilio.android.R;
import com.fenvilio.android.activities.VideoPlayerActivity;
import com.fenvilio.android.events.DownloadedVideoEvent;
import com.fenvilio.android.jsons.FetchVideoResponseVideo;
import com.path.android.jobqueue.JobManager;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideoPlayerAdapter extends RecyclerView.Adapter<VideoPlayerViewHolder> {

    private Context application;
    private VideoPlayerActivity videoPlayerActivity;
    private List<FetchVideoResponseVideo> videos;
    public JobManager jobManager;

    public VideoPlayerAdapter(VideoPlayerActivity videoPlayerActivity, List<FetchVideoResponseVideo> videos) {
        this.videoPlayerActivity = videoPlayerActivity;
        this.videos = videos;
    }

    @Override
    public VideoPlayerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The holder is handed the full list and the activity rather than a single item.
        VideoPlayerViewHolder videoPlayerViewHolder = new VideoPlayerViewHolder(
                LayoutInflater.from(videoPlayerActivity).inflate(R.layout.video_player_item,viewGroup,false),videos,videoPlayerActivity);
        return videoPlayerViewHolder;
    }
    public void onEventMainThread(DownloadedVideoEvent downloadedVideoEvent){
        //当下载视频成功之后
        Log.d("下载视频成功后传回的事件",downloadedVideoEvent.getVid());
        DB snappydb = null;
        try {
            // The database is opened for each event and closed again whether or not the lookup
            // succeeds.
            snappydb = DBFactory.open(videoPlayerActivity.getApplication().getApplicationContext());
             // The stored path is keyed by the video id from the event; any SnappydbException from
             // opening or reading skips the logging below.
             String path = snappydb.get(downloadedVideoEvent.getVid());

            Log.d("获取到下载视频的路径",path);
            // The cast needs playerList to use a LinearLayoutManager; with no rows shown the first
            // visible position is RecyclerView.NO_POSITION (-1).
            LinearLayoutManager linearLayoutManager =(LinearLayoutManager) videoPlayerActivity.playerList.getLayoutManager();
            Integer position = linearLayoutManager.findFirstVisibleItemPosition();
            Log.d("下载视频，当前显示的item的position",position+"");
        } catch (SnappydbException e) {
        } finally {
            try {
                // Closing is skipped when open itself failed and left snappydb null.
                if (snappydb != null) snappydb.close();
            } catch (SnappydbException e) {
            }
        }
    }

    @Override
    public void onBindViewHolder(VideoPlayerViewHolder videoPlayerViewHolder, int position) {
        FetchVideoResponseVideo video = videos.get(position);
        Context context = videoPlayerViewHolder.cover.getContext();
        Uri uri = Uri.parse(video.getCover());
        // Only the cover is bound here; the holder keeps its own reference to the list for
        // anything else.
        Picasso.with(context).load(uri).into(videoPlayerViewHolder.cover);

    }


    @Override
    public int getItemCount() {
        // Row count follows the video list passed in at construction.
        return videos.size();
    }

}
