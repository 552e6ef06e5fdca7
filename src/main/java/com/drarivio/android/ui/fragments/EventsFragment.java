package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.EventsAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.EventsService;

import java.util.List;

/** All events; a tap opens EventDetails. */
public class EventsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Event> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        EventsService.getEvents(null, new Callback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> result) {
                if (!isAdded()) {
                    return;
                }
                EventsAdapter adapter = new EventsAdapter(getActivity(), R.layout.adapter_event, result);
                adapter.setClickListener(EventsFragment.this);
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
    public void onItemClick(View view, Event item) {
        startActivity(new Intent(getActivity(), EventDetails.class).putExtra(EventDetails.EXTRA_EVENT, item));
    }
}
