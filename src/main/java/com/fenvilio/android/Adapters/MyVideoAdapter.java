/*
 * Binds the user's video events to list rows: description, money amount, end date, a Picasso cover
 * loaded from the poster URL, and a cup icon shown only for won events. The holder gets the same
 * list and type string so its click handler can read the tapped event and pass the type on. The
 * event id is copied into the holder on every bind because the click handler sends that field.
 */
package com.fenvilio.android.Adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvilio.android.R;
import com.fenvilio.android.activities.MyVideoActivity;
import com.fenvilio.android.jsons.FetchMyVideoResponseEvent;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MyVideoAdapter extends RecyclerView.Adapter<MyVideoViewHolder>{

    private MyVideoActivity myVideoActivity;
    private List<FetchMyVideoResponseEvent> events;
    private String type;

    public MyVideoAdapter(MyVideoActivity myVideoActivity, List<FetchMyVideoResponseEvent> events,
                          String type) {
        this.myVideoActivity = myVideoActivity;
        this.events = events;
        this.type=type;
    }

    @Override
    public MyVideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        MyVideoViewHolder myVideoViewHolder = new MyVideoViewHolder(
                LayoutInflater.from(myVideoActivity).inflate(R.layout.my_video_item,viewGroup,false),
                myVideoActivity,events,type);
        return myVideoViewHolder;
    }

    @Override
    public void onBindViewHolder(MyVideoViewHolder myVideoViewHolder, int position) {
        FetchMyVideoResponseEvent event = events.get(position);
        myVideoViewHolder.description.setText(event.getDescription());
        // Concatenating turns the amount into a String, so setText never takes it as a resource
        // id.
        myVideoViewHolder.money.setText(""+event.getMoney());
        // The end value is treated as seconds since the epoch, and intValue cuts it to an int
        // before getDateCurrentTimeZone widens it.
        myVideoViewHolder.time.setText(getDateCurrentTimeZone(event.getEnd().intValue()));
        // Rewritten on each bind because a recycled holder still carries the previous row's id.
        myVideoViewHolder.eid=event.getEid();
        Context context = myVideoViewHolder.cover.getContext();
        Uri uri = Uri.parse(event.getPoster());
        Picasso.with(context).load(uri).into(myVideoViewHolder.cover);
        // Both branches set visibility so a reused holder never keeps a cup from an earlier won
        // event.
        if(!event.getWon())
            myVideoViewHolder.cup.setVisibility(View.INVISIBLE);
        else
            myVideoViewHolder.cup.setVisibility(View.VISIBLE);



    }
    /**
     * Turns epoch seconds into a yyyy-MM-dd date in the device's default time zone, returning an
     * empty string if anything throws. Example: 86400 becomes 86400000 ms, which is 1970-01-02 in
     * a UTC zone.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        String date = "";
        try{
            Calendar calendar = Calendar.getInstance();
            // The multiplication is done in long, so large second values do not overflow int.
            calendar.setTimeInMillis(timestamp * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.format(calendar.getTime());
        }catch (Exception e) {
        }
        return date;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

}
