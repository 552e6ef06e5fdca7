/*
 * Requests products using two string arguments as filters, lists them with a private two-line
 * adapter, and opens a tapped product's URL in WebViewActivity.
 */
package com.drarivio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.sdk.entities.Product;
import com.drarivio.sdk.services.ProductsService;

import java.util.List;

/** The products of the EXTRA_FILTERS and EXTRA_PRODUCT_TYPES arguments; a tap opens the product's URL. */
public class ProductsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Product> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Missing arguments fall back to an empty Bundle, so both filters are passed as null
        // instead of dereferencing a null Bundle.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ProductsService.getProducts(args.getString("EXTRA_FILTERS"), args.getString("EXTRA_PRODUCT_TYPES"),
                new ListCallback<Product>(view) {
                    @Override
                    protected ListAdapter adapter(List<Product> result) {
                        ProductAdapter adapter = new ProductAdapter(getActivity(), result);
                        adapter.setClickListener(ProductsFragment.this);
                        return adapter;
                    }
                });
        return view;
    }

    @Override
    public void onItemClick(View view, Product item) {
        // Taps on products without a URL are ignored.
        if (item.getUrl() != null) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.setData(Uri.parse(item.getUrl()));
            // Uses the same EXTRA_ACTIVITY_TITLE key that DrarivioBaseFragment.getPageName reads
            // from fragment arguments.
            intent.putExtra("EXTRA_ACTIVITY_TITLE", item.getName());
            startActivity(intent);
        }
    }

    /**
     * Binds each Product to Android's built-in simple_list_item_2 layout, with the name in text1
     * and the description in text2. Click handling comes from
     * DrarivioArrayAdapter.setClickListener.
     */
    private static class ProductAdapter extends DrarivioArrayAdapter<Product> {
        ProductAdapter(Context context, List<Product> products) {
            super(context, android.R.layout.simple_list_item_2, products);
        }

        @Override
        protected void decorateView(View view, Product item) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.getDescription());
        }
    }
}
