package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Reward;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;

/** Shows the Deal of EXTRA_DEAL; a Reward also shows its points. Without the extra the screen closes. */
public class DealDetails extends DrarivioBaseActivity {
    public static final String EXTRA_DEAL = "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Deal deal = getIntent().getParcelableExtra(EXTRA_DEAL);
        if (deal == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_deal_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.name)).setText(deal.getName());
        ((TextView) findViewById(R.id.description)).setText(deal.getDescription());
        ((TextView) findViewById(R.id.fine_print)).setText(deal.getFinePrint());
        if (deal.getEndDate() != null) {
            ((TextView) findViewById(R.id.end_date)).setText(getString(R.string.deal_ends,
                    DateFormat.getDateInstance().format(deal.getEndDate())));
        }
        TextView points = (TextView) findViewById(R.id.points);
        if (deal instanceof Reward) {
            long value = ((Reward) deal).getPoints();
            points.setText(getResources().getQuantityString(R.plurals.reward_points, (int) value, value));
        } else {
            points.setVisibility(View.GONE);
        }
        if (deal.getImage() != null) {
            ImageLoader.getInstance().displayImage(deal.getImage().getUrl(), (ImageView) findViewById(R.id.image));
        }
    }
}
