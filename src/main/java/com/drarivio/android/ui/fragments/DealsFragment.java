package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;

import java.util.Collections;
import java.util.List;

/** All deals in their natural order; a tap opens DealDetails. */
public class DealsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Deal> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        DealsService.getDeals(new Callback<List<Deal>>() {
            @Override
            public void onSuccess(List<Deal> result) {
                if (!isAdded()) {
                    return;
                }
                Collections.sort(result);
                DealsAdapter adapter = new DealsAdapter(getActivity(), R.layout.adapter_deal, result);
                adapter.setClickListener(DealsFragment.this);
                ListView list = (ListView) view.findViewById(android.R.id.list);
                list.setEmptyView(view.findViewById(android.R.id.empty));
                list.setAdapter(adapter);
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
    public void onItemClick(View view, Deal item) {
        startActivity(new Intent(getActivity(), DealDetails.class).putExtra(DealDetails.EXTRA_DEAL, item));
    }
}
