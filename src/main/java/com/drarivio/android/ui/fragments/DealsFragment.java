/*
 * Loads every deal through DealsService into the shared list layout. It uses the base class's
 * ListCallback, so the list is filled only while the fragment is attached. Taps come back to
 * onItemClick through the adapter's click listener and open DealDetails with the tapped Deal as an
 * extra.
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
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.services.DealsService;

import java.util.Collections;
import java.util.List;

/** All deals in their natural order; a tap opens DealDetails. */
public class DealsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Deal> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        DealsService.getDeals(new ListCallback<Deal>(view) {
            @Override
            protected ListAdapter adapter(List<Deal> result) {
                // Sorts the returned list in place by Deal's own ordering before the adapter
                // receives it.
                Collections.sort(result);
                DealsAdapter adapter = new DealsAdapter(getActivity(), R.layout.adapter_deal, result);
                adapter.setClickListener(DealsFragment.this);
                return adapter;
            }
        });
        return view;
    }

    @Override
    public void onItemClick(View view, Deal item) {
        // The whole Deal object travels in the intent under DealDetails.EXTRA_DEAL.
        startActivity(new Intent(getActivity(), DealDetails.class).putExtra(DealDetails.EXTRA_DEAL, item));
    }
}
