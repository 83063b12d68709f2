/*
 * Shows a ranked list of sponsors, each row with a name and an avatar that Picasso loads from a
 * URL and rounds with RoundedTransformation. Rows are styled by position before their data is
 * bound. The first row of the list is therefore styled as the top entry whichever sponsor it
 * holds, so the list must arrive already in rank order.
 */
package com.fenvilio.android.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenvilio.android.R;
import com.fenvilio.android.RoundedTransformation;
import com.fenvilio.android.activities.RankRecyclerActivity;
import com.fenvilio.android.jsons.RankResponseSponsor;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RankListAdapter extends RecyclerView.Adapter<RankListViewHolder> {

    private RankRecyclerActivity rankRecyclerActivity;
    private List<RankResponseSponsor> sponsors;

    public RankListAdapter(RankRecyclerActivity rankRecyclerActivity, List<RankResponseSponsor> sponsors) {
        this.rankRecyclerActivity = rankRecyclerActivity;
        this.sponsors = sponsors;
    }

    @Override
    public RankListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The holder gets only the inflated view, so rows here carry no click handling.
        RankListViewHolder holder = new RankListViewHolder(
                LayoutInflater.from(rankRecyclerActivity).inflate(R.layout.rank_recycler_item,viewGroup,false));

        return holder;
    }

    @Override
    public void onBindViewHolder(RankListViewHolder rankListViewHolder, int position) {

        // Position 0 is styled as the top entry: a black name over a fully opaque yellow backdrop.
        // Other rows get the layout's name colour and faint backdrop back, as a reused holder may
        // have shown the top entry.
        switch (position){
            case 0:
                rankListViewHolder.name.setTextColor(Color.rgb(0,0,0));
                rankListViewHolder.yellowBackImg.setAlpha(1f);
                break;
            default:
                // ContextCompat resolves the colour resource the same way on old and new API
                // levels.
                rankListViewHolder.name.setTextColor(ContextCompat.getColor(rankRecyclerActivity, R.color.text));
                rankListViewHolder.yellowBackImg.setAlpha(0.3f);
                break;
        }

        // Position is below getItemCount, which is the size of this same list.
        RankResponseSponsor sponsor = sponsors.get(position);

        rankListViewHolder.name.setText(sponsor.getName());
        Context context = rankListViewHolder.avatarImg.getContext();
        Uri uri = Uri.parse(sponsor.getAvatar());
        // The avatar is loaded into the holder's image on each bind, so a recycled row is given
        // the new sponsor's picture.
        Picasso.with(context)
                .load(uri)
                .transform(new RoundedTransformation(1000, 0))
                .into(rankListViewHolder.avatarImg);

    }

    @Override
    public int getItemCount() {
        // Row count follows the sponsor list passed in at construction.
        return sponsors.size();
    }
}
