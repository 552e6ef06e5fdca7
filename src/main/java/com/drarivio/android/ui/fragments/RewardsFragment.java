/*
 * Loads rewards from RewardsService, sorts them by Reward's own ordering and shows them through
 * ListCallback, so the list is filled only while the fragment is attached. Taps reach onItemClick
 * because this fragment is passed to the RewardsAdapter constructor. The Reward is then sent to
 * DealDetails under the deal extra key.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.RewardsAdapter;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.RewardsService;

import java.util.Collections;
import java.util.List;

/** All rewards with their points; a tap opens the reward in DealDetails. */
public class RewardsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Reward> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        RewardsService.getRewards(new ListCallback<Reward>(view) {
            @Override
            protected ListAdapter adapter(List<Reward> result) {
                // Sorts the service's list in place before the adapter sees it.
                Collections.sort(result);
                return new RewardsAdapter(getActivity(), result, true, RewardsFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onItemClick(View view, Reward item) {
        // Reuses the deals screen, with the Reward under DealDetails.EXTRA_DEAL.
        startActivity(new Intent(getActivity(), DealDetails.class).putExtra(DealDetails.EXTRA_DEAL, item));
    }
}
