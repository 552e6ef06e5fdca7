/*
 * Builds the home screen: tiles that open the live player and web pages, a trimmed navigation
 * list, and a list of podcasts read from settings. When the multi_merchant resource is true, a
 * user with no merchant id is sent to pick a station. The picked location is saved to the user
 * through UsersService, the merchant is fetched, and its attributes become setting overrides
 * before the podcasts are listed. Control runs requestMerchantId, then onActivityResult,
 * updateUser, updateMerchant and updatePodcasts, with mStationName set in updateMerchant and read
 * by the live tile.
 */
package com.drarivio.whb.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Merchant;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MerchantService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.drarivio.whb.R;
import com.drarivio.whb.fragments.SelectLocationFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends com.drarivio.android.ui.activities.MainActivity {
    /**
     * Request code that tags the station picker, so onActivityResult can tell its result apart
     * from others passed on to the superclass.
     */
    private static int REQUEST_MERCHANT_ID = 1;

    /**
     * Stays null until updateMerchant succeeds, so before that the live tile starts the player
     * without a title extra.
     */
    private String mStationName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title and page name are set before super.onCreate runs, so they are already in place
        // during the base class setup.
        setPageTitle(getString(R.string.app_name));
        setPageName("Home");

        super.onCreate(savedInstanceState);

        // Each tile below reads its URL from Drarivio settings when tapped, so a station's
        // overrides from updateMerchant apply without rebuilding the listeners.
        View live = findViewById(R.id.listen_live);
        live.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MediaPlayerActivity.class);
                // The player only gets a title once a station has been loaded; otherwise the extra
                // is left out entirely.
                if (mStationName != null) {
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", mStationName);
                }
                startActivity(intent);
            }
        });

        View lineup = findViewById(R.id.line_up);
        lineup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                // The second argument is the fallback used when neither the stored settings nor a
                // merchant override supply lineupUrl.
                intent.setData(Uri.parse(Drarivio.getSettings().getString("lineupUrl", "http://station.example/")));
                intent.putExtra("EXTRA_ACTIVITY_TITLE", "Line Up");
                intent.putExtra(WebViewFragment.EXTRA_BACKGROUND_COLOR_HEX, "#000000");
                startActivity(intent);
            }
        });

        View facebook = findViewById(R.id.facebook);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.setData(Uri.parse(Drarivio.getSettings().getString("facebookUrl", "http://facebook.com/")));
                intent.putExtra("EXTRA_ACTIVITY_TITLE", "Facebook");
                startActivity(intent);
            }
        });

        View twitter = findViewById(R.id.twitter);
        twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.setData(Uri.parse(Drarivio.getSettings().getString("twitterUrl", "http://twitter.com/")));
                intent.putExtra("EXTRA_ACTIVITY_TITLE", "Twitter");
                startActivity(intent);
            }
        });

        // A merchant id of 0 means no station has been chosen yet, so the picker opens at once;
        // single-merchant builds skip stations and list podcasts straight away.
        if (getResources().getBoolean(R.bool.multi_merchant)) {
            if (Drarivio.getUser().getMerchantId() == 0) {
                requestMerchantId();
            } else {
                updateMerchant();
            }
        } else {
            updatePodcasts();
        }
    }

    @Override
    protected List<NavItem> getNavItems() {
        List<NavItem> navItems = super.getNavItems();

        // Removal goes through the iterator because removing from the list inside the loop would
        // fail with a concurrent modification error. Each item matches at most one of the three
        // names, so remove is never called twice for the same element.
        Iterator<NavItem> iterator = navItems.iterator();
        while (iterator.hasNext()) {
            NavItem item = iterator.next();
            if (item.name.equals("Deals")) {
                iterator.remove();
            }
            if (item.name.equals("Locations")) {
                iterator.remove();
            }
            if (item.name.equals("Account")) {
                iterator.remove();
            }
        }

        if (getResources().getBoolean(R.bool.multi_merchant)) {
            // Inserted at index 0 so it appears first; its label must match the case in
            // onNavItemSelected.
            navItems.add(0, new NavItem("Change Station", R.mipmap.ic_launcher));
        }

        return navItems;
    }

    @Override
    protected void onNavItemSelected(String itemName) {
        // Labels not handled here fall through to the base class.
        switch (itemName) {
            case "Change Station":
                requestMerchantId();
                break;
            case "Help": {
                Bundle arguments = new Bundle();
                // This goes through setFragment, so Help opens in its own DrarivioFragmentActivity
                // rather than inside this screen.
                arguments.putString(WebViewFragment.EXTRA_WEB_URL, Drarivio.getSettings().getString("helpUrl", "http://www.vendor.example"));
                arguments.putString(WebViewFragment.EXTRA_BACKGROUND_COLOR_HEX, "#000000");
                arguments.putString("EXTRA_ACTIVITY_TITLE", "Help");
                setFragment(WebViewFragment.class.getName(), arguments);
                break;
            }
            default:
                super.onNavItemSelected(itemName);
                break;
        }
    }

    /**
     * Every fragment opens in its own DrarivioFragmentActivity, with any arguments merged into the
     * intent extras.
     */
    @Override
    protected void setFragment(String fragmentClassName, Bundle arguments) {
        Intent intent = new Intent(MainActivity.this, DrarivioFragmentActivity.class);
        intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", fragmentClassName);

        if (arguments != null) {
            intent.putExtras(arguments);
        }

        startActivity(intent);
    }

    private void requestMerchantId() {
        Intent intent = new Intent(this, DrarivioFragmentActivity.class);
        intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", SelectLocationFragment.class.getName());
        intent.putExtra("EXTRA_ACTIVITY_TITLE", "Select Station");

        // The picker's answer comes back in onActivityResult under REQUEST_MERCHANT_ID.
        startActivityForResult(intent, REQUEST_MERCHANT_ID);
    }

    private void updateMerchant() {
        // The lookup runs asynchronously, so the screen keeps its earlier title and podcasts until
        // onSuccess runs.
        MerchantService.getMerchant(Drarivio.getUser().getMerchantId(), new Callback<Merchant>() {
            @Override
            public void onSuccess(Merchant merchant) {
                // Overrides must be applied first: the colour updates, the tile click handlers and
                // updatePodcasts all read settings that the merchant's attributes may replace.
                Drarivio.getSettings().setOverrides(merchant.getAttributes());
                updateActionBarColor();
                updateCloseButtonColor();
                mStationName = merchant.getName();
                getSupportActionBar().setTitle(mStationName);
                setPageTitle(mStationName);
                updatePodcasts();
            }

            @Override
            public void onFailure(Throwable throwable) {
                showFailure("Error loading station", throwable);
            }
        });
    }

    /** The shared checker handles common failures; anything else gets an alert with its message. */
    private void showFailure(String title, Throwable throwable) {
        // An alert with the throwable's message is shown only when the shared checker returns
        // false.
        if (!CallbackFailureChecker.checkCommonFailures(this, throwable)) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(throwable.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void updatePodcasts() {
        // Setting format: "name,url;name,url;..."; malformed entries are skipped
        String[] podcastsAddresses = Drarivio.getSettings().getString("podcasts", "").split(";");
        List<PodcastTitle> podcastTitles = new ArrayList<>();
        for (String podcastAddress : podcastsAddresses) {
            try {
                String[] titleAddressPair = podcastAddress.split(",");
                PodcastTitle podcastTitle = new PodcastTitle(titleAddressPair[0], titleAddressPair[1]);
                podcastTitles.add(podcastTitle);
            } catch (Exception e) {
            }
        }

        // The list uses the platform id android.R.id.list, so the layout must declare a ListView
        // with that id.
        ListView podcastsList = (ListView) findViewById(android.R.id.list);
        PodcastAdapter podcastAdapter = new PodcastAdapter(
                this,
                R.layout.adapter_podcast_sections,
                podcastTitles
        );

        podcastsList.setAdapter(podcastAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MERCHANT_ID) {
            if (resultCode == RESULT_OK) {
                // The picker returns a Location; its numeric id is stored on a copy of the user as
                // a string location id.
                Location location = data.getParcelableExtra("EXTRA_SELECTED_LOCATION");
                User user = new UserBuilder(Drarivio.getUser())
                        .setLocationId(Long.toString(location.getId()))
                        .build();
                UsersService.updateUser(Drarivio.getUsername(), user, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // Stopping and then starting the GeoFence service restarts it after the
                        // user's location has changed; the merchant is reloaded only after the
                        // save succeeds.
                        Intent intent = new Intent(MainActivity.this, GeoFence.class);
                        stopService(intent);
                        startService(intent);
                        updateMerchant();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showFailure("Error saving station", throwable);
                    }
                });
            } else if (Drarivio.getUser().getMerchantId() == 0) {
                requestMerchantId();
            }
        }

        // The superclass is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A podcast name and URL pair, made Parcelable so it can travel as an intent extra to
     * PodcastList.
     */
    public static class PodcastTitle implements android.os.Parcelable {
        public final String name;
        public final String url;

        public PodcastTitle(String name, String url) {
            this.name = name;
            this.url = url;
        }

        /**
         * Fields are read in the same order writeToParcel writes them; changing one order without
         * the other would swap name and url.
         */
        protected PodcastTitle(android.os.Parcel in) {
            name = in.readString();
            url = in.readString();
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcelable contract needs this static CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<PodcastTitle> CREATOR = new Parcelable.Creator<PodcastTitle>() {
            @Override
            public PodcastTitle createFromParcel(Parcel in) {
                return new PodcastTitle(in);
            }

            @Override
            public PodcastTitle[] newArray(int size) {
                return new PodcastTitle[size];
            }
        };
    }

    /**
     * The adapter registers itself as its own click listener, so a tapped row opens that podcast's
     * list.
     */
    private class PodcastAdapter extends DrarivioArrayAdapter<PodcastTitle> implements DrarivioArrayAdapter.AdapterClickListener<PodcastTitle> {
        public PodcastAdapter(Context context, int resource, List<PodcastTitle> objects) {
            super(context, resource, objects);
            setClickListener(this);
        }

        @Override
        protected void decorateView(View view, PodcastTitle object) {
            // The cast assumes the root view of adapter_podcast_sections is a TextView.
            TextView textView = (TextView) view;
            textView.setText(object.name);
        }

        @Override
        public void onItemClick(View view, PodcastTitle item) {
            Intent intent = new Intent(MainActivity.this, PodcastList.class);
            // The whole PodcastTitle is passed through its Parcelable implementation, so the
            // receiver gets both the name and the URL.
            intent.putExtra(PodcastList.EXTRA_PODCAST_LIST, item);
            startActivity(intent);
        }
    }
}
