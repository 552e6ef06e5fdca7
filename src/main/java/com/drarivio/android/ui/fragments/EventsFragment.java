/*
 * Loads events from EventsService into the shared list layout through ListCallback, which fills
 * the list only while the fragment is still attached. Events keep the order the service returns,
 * unlike the deals and rewards lists. A tap opens EventDetails carrying the tapped Event.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.EventsAdapter;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.services.EventsService;

import java.util.List;

/** All events; a tap opens EventDetails. */
public class EventsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Event> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The first argument is passed as null. The adapter is created only when the answer
        // arrives.
        EventsService.getEvents(null, new ListCallback<Event>(view) {
            @Override
            protected ListAdapter adapter(List<Event> result) {
                EventsAdapter adapter = new EventsAdapter(getActivity(), R.layout.adapter_event, result);
                adapter.setClickListener(EventsFragment.this);
                return adapter;
            }
        });
        return view;
    }

    @Override
    public void onItemClick(View view, Event item) {
        // The Event itself is the extra, under EventDetails.EXTRA_EVENT.
        startActivity(new Intent(getActivity(), EventDetails.class).putExtra(EventDetails.EXTRA_EVENT, item));
    }
}
