package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Array adapter whose rows are inflated from one layout and filled by decorateView. A tap on a row
 * goes to the click listener with the row's item.
 */
public abstract class DrarivioArrayAdapter<T> extends ArrayAdapter<T> {
    public interface AdapterClickListener<T> {
        void onItemClick(View view, T item);
    }

    protected final Context mContext;
    private final int mResource;
    private AdapterClickListener<T> mClickListener;

    public DrarivioArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mContext = context;
        mResource = resource;
    }

    public void setClickListener(AdapterClickListener<T> clickListener) {
        mClickListener = clickListener;
    }

    protected abstract void decorateView(View view, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        final T item = getItem(position);
        decorateView(view, item);
        if (mClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(v, item);
                }
            });
        }
        return view;
    }
}
