package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.RewardsAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.RewardsService;

import java.util.Collections;
import java.util.List;

/** All rewards with their points; a tap opens the reward in DealDetails. */
public class RewardsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Reward> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        RewardsService.getRewards(new Callback<List<Reward>>() {
            @Override
            public void onSuccess(List<Reward> result) {
                if (!isAdded()) {
                    return;
                }
                Collections.sort(result);
                ListView list = (ListView) view.findViewById(android.R.id.list);
                list.setEmptyView(view.findViewById(android.R.id.empty));
                list.setAdapter(new RewardsAdapter(getActivity(), result, true, RewardsFragment.this));
            }

            @Override
            public void onFailure(Throwable t) {
                if (isAdded()) {
                    CallbackFailureChecker.checkCommonFailures(getActivity(), t);
                }
            }
        });
        return view;
    }

    @Override
    public void onItemClick(View view, Reward item) {
        startActivity(new Intent(getActivity(), DealDetails.class).putExtra(DealDetails.EXTRA_DEAL, item));
    }
}
