/*
 * Grid of kiosk media tiles that loads its items when attached to a window and sends taps to the
 * application's KioskActionHandler. refreshItems optionally looks up a location first, loadMedia
 * picks the media query from the parent id and location, and mCallback filters the result and
 * installs a fresh adapter. mMedia doubles as load state: null means load again on the next
 * attach, a list means reuse it. The static parseUrl pair expands ${name} placeholders from user
 * params and the session token, then turns the result into an intent.
 */
package com.drarivio.android.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.adapters.MediaAdapter;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MediaService;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KioskGrid extends ExpandingGridView implements DrarivioArrayAdapter.AdapterClickListener<Media> {

    /**
     * Hook that may edit the fetched list in place, for example removing items, before it is
     * shown.
     */
    public interface KioskMediaFilter {
        public void filterMedia(List<Media> mediaList);
    }

    private KioskMediaFilter mMediaFilter = null;
    private List<Media> mMedia = null;
    /**
     * 0 means top-level kiosk media; any other value loads that parent's children. It must be set
     * before the grid is attached to affect the first load.
     */
    private long mParentId = 0;

    public KioskGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KioskGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public KioskGrid(Context context) {
        this(context, null);
    }

    public void setKioskMediaFilter(KioskMediaFilter filter) {
        mMediaFilter = filter;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public KioskGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first attach, or the first after a failed load, loads from the network. A later
        // attach rebuilds the adapter from the cached list.
        if (mMedia == null) {
            refreshItems();
        } else if (this.getAdapter() == null) {
            setAdapter(new MediaAdapter(getContext(), R.layout.adapter_kiosk, mMedia, this));
        }
    }

    public void refreshItems() {
        // Set to a non-null list immediately, so an attach during the request does not start a
        // second load.
        mMedia = new ArrayList<Media>();
        // Location targeting applies only at the top level, and only the first location returned
        // is used; an empty result or a failed lookup falls back to the untargeted query.
        if (mParentId == 0 && Drarivio.getSettings().getBoolean("mediaLocationTargetingEnabled", false)) {
            LocationsService.findLocations(getContext(), true, new HashMap<String, String>(),
                new Callback<List<Location>>() {
                    @Override
                    public void onSuccess(List<Location> result) {
                        if (result.size() > 0) {
                            loadMedia(result.get(0));
                        } else {
                            loadMedia(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        loadMedia(null);
                    }
                });
        } else {
            loadMedia(null);
        }

    }

    private void loadMedia(final Location location) {

        if (mParentId == 0) {

            if (location != null) {
                MediaService.findAllForLocation(null, "kiosk", "media", location,
                    mCallback);
            } else {
                MediaService.findAll(null, "kiosk", "media", mCallback);
            }
        } else {
            MediaService.getFromParent(mParentId, mCallback);
        }
    }

    Callback<List<Media>> mCallback = new Callback<List<Media>>() {
        @Override
        public void onSuccess(List<Media> result) {
            // Copied so the filter can change the list without touching the one the service
            // returned.
            ArrayList<Media> media = new ArrayList<Media>(result);
            if (mMediaFilter != null) {
                mMediaFilter.filterMedia(media);
            }
            mMedia = media;
            setAdapter(new MediaAdapter(getContext(), R.layout.adapter_kiosk, mMedia, KioskGrid.this));
            // Refreshes the grid again after a short delay
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAdapter) KioskGrid.this.getAdapter()).notifyDataSetChanged();
                    }
                },
                500);
        }

        @Override
        public void onFailure(Throwable caught) {
            // Reset to null so the next attach retries the load.
            mMedia = null;
        }
    };

    @Override
    public void onItemClick(View view, Media item) {
        // The tile's name and its openAction attribute form the action, and the tile itself is
        // passed as media, which the parentTile action uses for its id and name.
        OpenAction openAction = new OpenAction(item.getName(), item.getAttribute("openAction"));
        KioskActionHandler kioskActionHandler =
            ((DrarivioApplication) getContext().getApplicationContext()).getKioskActionHandler();
        kioskActionHandler.parseAction(openAction, item, getContext());
    }

    public static Intent parseUrl(String url, Context context) {

        // Placeholders are expanded before the URI is parsed.
        Uri uri = Uri.parse(parseUrl(url));

        Intent intent;
        if ("tel".equals(uri.getScheme())) {
            intent = new Intent(Intent.ACTION_DIAL);
        } else if (url.startsWith("sms:")) {
            intent = new Intent(Intent.ACTION_SENDTO);
        } else {
            intent = new Intent(context, WebViewActivity.class);
        }
        intent.setData(uri);
        return intent;

    }

    public static String parseUrl(String url) {
        // Scans right to left, so each replacement only changes text at or after index and earlier
        // positions stay valid. Example: "a${x}b${y}" finds ${y} at 6, replaces it, then searches
        // from 5 and finds ${x} at 1.
        int index = url.lastIndexOf("${");
        while (index != -1) {
            // key is the full ${...} token and propertyName its inside, e.g. ${user} gives user.
            String key = url.substring(index, url.indexOf('}', index) + 1);
            String propertyName = key.substring(2, key.length() - 1);
            // User params win, and a param present with a null value becomes empty; otherwise
            // token becomes the session token and any other name becomes empty.
            if (Drarivio.getUser().getParams().containsKey(propertyName)) {
                String value = Drarivio.getUser().getParams().get(propertyName);
                if (value == null) {
                    value = "";
                }
                // replace swaps every occurrence of the token, not just the one at index.
                url = url.replace(key, value);
            } else {
                if (propertyName.equals("token")) {
                    url = url.replace(key, Drarivio.getToken().getToken());
                } else {
                    url = url.replace(key, "");
                }
            }
            // For index 0 this searches from -1, which returns -1 and ends the loop.
            index = url.lastIndexOf("${", index - 1);

        }
        return url;
    }

}
