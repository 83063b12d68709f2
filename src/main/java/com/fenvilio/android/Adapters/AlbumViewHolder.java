/*
 * Holds one album cell, sizes it from the screen width and opens the crop screen for the tapped
 * video. The constructor makes a square thumbnail and a caption strip a quarter of the screen
 * width less 40 pixels wide. It then sets a click listener that reads the path from the shared
 * list at the holder's current adapter position and sends it to CropActivity as the "filePath"
 * extra. Two private helpers wrap FFmpeg. One creates the instance and loads its binary. The other
 * runs a command and, when it ends, opens the same crop screen with finalPath.
 */
package com.fenvilio.android.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilio.android.R;
import com.fenvilio.android.activities.AlbumActivity;
import com.fenvilio.android.activities.CropActivity;
import com.fenvilio.android.tools.DSSVideoInfo;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.util.List;

public class AlbumViewHolder extends RecyclerView.ViewHolder {

     /**
      * Created only in loadFFMpegBinary, so that method must run before execFFmpegCommand uses
      * this field.
      */
     private FFmpeg ffmpeg;
     public ImageView imageView;
     public TextView textView;
     /**
      * Path sent to CropActivity when an FFmpeg command finishes.
      */
     private String finalPath;
     public AlbumActivity albumActivity;

    public AlbumViewHolder(View itemView, final AlbumActivity albumActivity, final List<DSSVideoInfo> videoInfos) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.albumItemImageView);
        textView = (TextView) itemView.findViewById(R.id.albumTextView);
        this.albumActivity=albumActivity;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)albumActivity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // Worked example: a 1080-pixel-wide screen gives (1080-40)/4 = 260, so the thumbnail is
        // 260 by 260 pixels.
        imageView.getLayoutParams().width=(width-40)/4;
        imageView.getLayoutParams().height=(width-40)/4;
        // The layout params were changed in place, so a new layout pass is requested for the sizes
        // to apply.
        imageView.requestLayout();
        // The cast needs the caption's parent layout to give it margin params.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        margin.width=(width-40)/4;
        // With width 1080 the caption is 1040/16 = 65 pixels high, and its top margin of 1040*3/16
        // = 195 places its bottom at 260, the thumbnail's bottom edge.
        margin.height=(width-40)/16;
        margin.leftMargin=10;
        margin.topMargin=(width-40)*3/16;
        margin.rightMargin=10;
        textView.requestLayout();

        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at click time, not at construction, so it matches whichever
                    // row the holder is bound to now.
                    Integer position = AlbumViewHolder.this.getAdapterPosition();
                    Intent intent = new Intent(albumActivity, CropActivity.class);
                    // Same extra key that the finish callback in execFFmpegCommand uses.
                    intent.putExtra("filePath",videoInfos.get(position).getPath());
                    albumActivity.startActivity(intent);
                }
            });


    }
    private void loadFFMpegBinary(){
        try {
            if(ffmpeg==null){
                Log.d("视频裁剪", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(albumActivity);
            }
            // The binary loads asynchronously; a failed load only reaches the empty onFailure.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure(){
                }

                @Override
                public void onSuccess() {
                    Log.d("视频裁剪", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
        } catch (Exception e){
            // Any other exception is only logged, so the caller carries on with whatever ffmpeg
            // holds.
            Log.d("视频裁剪","EXception no controlada : " + e);
        }

    }

    private void execFFmpegCommand(final String command){
        try {
            // If another command is still running, execute throws, the exception is logged below
            // and no screen is opened.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("ShootActivity", "FAILED with output : "+s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("ShootActivity", "SUCCESS with output : "+s);
                }

                @Override
                public void onProgress(String s) {
                    Log.e("ShootActivity", "Started command : ffmpeg "+command);
                    Log.e("crop", "progress : " + s);
                }

                @Override
                public void onStart() {
                    Log.e("ShootActivity", "Started command : ffmpeg "+command);
                }

                @Override
                public void onFinish() {
                    // The crop screen is opened from onFinish rather than onSuccess, so it opens
                    // whatever the command's outcome.
                    Log.e("ShootActivity", "Finished command : ffmpeg "+command);
                    Log.d("crop,path2:",finalPath);
                    Intent intent = new Intent(albumActivity,CropActivity.class);
                    intent.putExtra("filePath",finalPath);
                    albumActivity.startActivity(intent);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            Log.d("FFMPEG exception", String.valueOf(e));
        }
    }

}
