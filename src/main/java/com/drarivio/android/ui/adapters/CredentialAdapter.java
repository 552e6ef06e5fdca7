package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivio.sdk.entities.Credential;

import java.util.List;

public class CredentialAdapter extends DrarivioArrayAdapter<Credential> {
    public CredentialAdapter(Context context, List<Credential> credentials) {
        super(context, android.R.layout.simple_list_item_1, credentials);
    }

    @Override
    protected void decorateView(View view, Credential item) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
    }
}
