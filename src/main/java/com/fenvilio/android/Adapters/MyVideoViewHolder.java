/*
 * Holds one row of the user's video list and opens the player when it is tapped. The adapter fills
 * the views and sets eid on each bind. The click handler reads the description from the shared
 * list at the current adapter position. It sends that description with eid and the type given at
 * creation as the "name", "eid" and "type" extras to VideoPlayerActivity.
 */
package com.fenvilio.android.Adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilio.android.R;
import com.fenvilio.android.activities.MyVideoActivity;
import com.fenvilio.android.activities.VideoPlayerActivity;
import com.fenvilio.android.jsons.FetchMyVideoResponseEvent;

import java.util.List;

public class MyVideoViewHolder extends RecyclerView.ViewHolder {

    TextView description;
    TextView money;
    TextView time;
    ImageView cover;
    ImageView moneyLogo;
    ImageView timeLogo;
    ImageView cup;
    /**
     * Same list instance as the adapter's, so adapter positions index it directly.
     */
    List<FetchMyVideoResponseEvent> events;
    /**
     * Public so MyVideoAdapter can set it on every bind; it always belongs to the row currently
     * shown.
     */
    public String eid;
    String type;
    private MyVideoActivity myVideoActivity;

     public MyVideoViewHolder(View view,final MyVideoActivity myVideoActivity,
                              List<FetchMyVideoResponseEvent> events,String type) {
        super(view);
         description = (TextView) view.findViewById(R.id.myVideoDescription);
         money = (TextView) view.findViewById(R.id.myVideoMoney);
         time = (TextView) view.findViewById(R.id.myVideoTime);
         cover = (ImageView) view.findViewById(R.id.myVideoCover);
         moneyLogo = (ImageView) view.findViewById(R.id.myVideoMoneyLogo);
         timeLogo = (ImageView) view.findViewById(R.id.myVideoTimeLogo);
         cup = (ImageView) view.findViewById(R.id.myVideoCup);
         this.events=events;
         this.type=type;
         this.myVideoActivity=myVideoActivity;

         view.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Log.d("ShootActivity","点击了视频");
                 Intent intent = new Intent(myVideoActivity,VideoPlayerActivity.class);
                 // Position is read when tapped, so it reflects the row this recycled holder now
                 // shows.
                 intent.putExtra("name",events.get(MyVideoViewHolder.this.getAdapterPosition()).getDescription());
                 intent.putExtra("eid",eid);
                 intent.putExtra("type",type);

                 myVideoActivity.startActivity(intent);
             }
         });

    }


}
