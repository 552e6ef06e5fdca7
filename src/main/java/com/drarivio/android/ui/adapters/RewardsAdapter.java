package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Reward;

import java.util.List;

/** Reward rows on the deal row layout; with showPoints each row also tells the reward's points. */
public class RewardsAdapter extends DrarivioArrayAdapter<Reward> {
    private final boolean mShowPoints;

    public RewardsAdapter(Context context, List<Reward> rewards, boolean showPoints, AdapterClickListener<Reward> listener) {
        super(context, R.layout.adapter_deal, rewards);
        mShowPoints = showPoints;
        setClickListener(listener);
    }

    @Override
    protected void decorateView(View view, Reward item) {
        DealsAdapter.decorateDeal(view, item);
        TextView points = (TextView) view.findViewById(android.R.id.text2);
        points.setVisibility(mShowPoints ? View.VISIBLE : View.GONE);
        points.setText(mContext.getResources().getQuantityString(R.plurals.reward_points,
                (int) item.getPoints(), item.getPoints()));
    }
}
