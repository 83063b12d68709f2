/*
 * Holds the name text and the avatar and yellow backdrop images of one ranking row, looked up once
 * so RankListAdapter can restyle and rebind them without repeated view searches.
 */
package com.fenvilio.android.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilio.android.R;

class RankListViewHolder extends RecyclerView.ViewHolder {

    TextView name;

    ImageView avatarImg;
    ImageView yellowBackImg;

    public RankListViewHolder(View view) {
        super(view);
        name = (TextView) view.findViewById(R.id.rankItemName);
        yellowBackImg = (ImageView) view.findViewById(R.id.rankItemBackYellowImage);
        avatarImg = (ImageView) view.findViewById(R.id.rankItemAvatar);

    }


}
