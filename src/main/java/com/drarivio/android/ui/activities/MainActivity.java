/*
 * Hosts the app's main screen: a navigation drawer whose entries come from getNavItems, and a
 * container (android.R.id.custom) where the chosen entry's fragment is swapped in by setFragment.
 * onCreate builds the toolbar, drawer and entry list, shows the first entry on a fresh start, and
 * then acts on extras carried by the launching intent: push messages, a deal id, a location
 * check-in and a kiosk action. Those intent checks run again from onNewIntent while the activity
 * is alive, and a saved-state flag stops them repeating after the activity is recreated. When a
 * Facebook session exists but no user is set yet, the intent checks wait until the Graph request
 * has set the user. The drawer-learned flag is stored in default shared preferences, and the share
 * menu text is built from app settings.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.views.KioskActionHandler;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends DrarivioBaseActivity {
    protected DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mDrawerView;
    /**
     * True when onCreate received saved state; it stops the drawer from opening automatically on
     * recreation.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Filled by refreshNavList. Its order matches the views in the drawer, and onCreate opens its
     * first entry.
     */
    private List<NavItem> mListItems;
    /**
     * Mirrors the PREF_USER_LEARNED_DRAWER preference. Once it is true, the drawer is no longer
     * opened on start.
     */
    private boolean mUserLearnedDrawer;
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Saved-state key. onSaveInstanceState always writes true, so a recreated instance skips the
     * intent-driven alerts already handled.
     */
    private static final String EXTRA_SHOWN_ALERTS = "EXTRA_SHOWN_ALERTS";

    /**
     * Item id for the share action added in onCreateOptionsMenu.
     */
    private final static int MENU_SHARE = Menu.FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is set only here; setFragment does not change it when screens switch.
        getSupportActionBar().setTitle("Home");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // Set up the drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerView = findViewById(R.id.drawer_view);

        // Acts as the logout button: a tap hands logout to the application object.
        TextView closeButton = findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrarivioApplication)getApplication()).logout();
            }
        });

        // Anonymous users get no logout button. For everyone else it is tinted here, and onResume
        // tints it again.
        if(UsersService.isUserAnonymous(this)) {
            closeButton.setVisibility(View.GONE);
        }
        else {
            updateCloseButtonColor();
        }



        // Must run before mListItems is read below, because this call is what fills it.
        refreshNavList();
        if (!mListItems.isEmpty()) {
            // Runs only on a fresh start and only if the layout has the fragment container. After
            // recreation the fragment manager restores the earlier fragment. With the default
            // getNavItems the first entry is "Deals".
            if (findViewById(android.R.id.custom) != null && savedInstanceState == null) {
                NavItem nv = mListItems.get(0);
                onNavItemSelected(nv.name);
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so on first launch the drawer opens by itself.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }

        // Both callbacks invalidate the options menu, so onCreateOptionsMenu runs again and
        // rebuilds the share item.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();


            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The first open records in preferences that the drawer has been seen; apply()
                // writes asynchronously.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                supportInvalidateOptionsMenu();
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mDrawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle so its icon follows the drawer and its open/close callbacks above
        // fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // With no username and login available, the alert checks happen only inside the Graph
        // callback. If there is no Facebook app id or access token, this branch shows none of
        // them. The Facebook path does not consult EXTRA_SHOWN_ALERTS.
        if(Drarivio.getUsername() == null && !getResources().getBoolean(R.bool.drarivio_no_login_available)) {
            if(Drarivio.getSettings().hasKey("facebookAppId") && AccessToken.getCurrentAccessToken() != null) {
                // GET on the current user's id node with no parameters; only the "name" field of
                // the reply is used.
                final GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        AccessToken.getCurrentAccessToken().getUserId(),
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                // A failed request carries an error and no JSON object, and sets no user.
                                if (response.getJSONObject() == null) {
                                    return;
                                }
                                String fullName = response.getJSONObject().optString("name");
                                // The username has the form "FACEBOOK.<userId>.<name>". optString
                                // yields an empty name when the field is missing.
                                Drarivio.setUser("FACEBOOK." + AccessToken.getCurrentAccessToken().getUserId() + "." + fullName, "", Drarivio.SocialType.FACEBOOK, false);
                                checkForPushNotification(getIntent());
                                checkForPushDeal(getIntent());
                                checkForCheckinNotification(getIntent());
                            }
                        });
                request.executeAsync();
            }
        }
        else {
            // Skipped when a previous instance already handled these extras before being
            // recreated.
            if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOWN_ALERTS, false)) {
                checkForPushNotification(getIntent());
                checkForPushDeal(getIntent());
                checkForCheckinNotification(getIntent());
            }
        }

        // The kiosk action is checked whichever login branch ran. checkForKioskAction also strips
        // the extra once it has been handled.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOWN_ALERTS, false)) {
            checkForKioskAction(getIntent());
        }
        // Runs on every creation, including after a configuration change; unlike the alerts above,
        // it has no saved-state guard.
        checkLocationServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always true: any state saved by this instance means the launch intent's extras have
        // already been acted on.
        outState.putBoolean(EXTRA_SHOWN_ALERTS, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-tints on every resume so that a primaryColor setting changed since creation is
        // applied. This also runs when the button is hidden.
        updateCloseButtonColor();
    }

    /**
     * Starts from the logout_button color resource and replaces it with the primaryColor setting
     * when Color.parseColor accepts it, e.g. "#FF0000" gives red. An unparseable string throws
     * IllegalArgumentException, which is swallowed so the resource color stays.
     */
    protected void updateCloseButtonColor() {
        TextView closeButton = findViewById(android.R.id.closeButton);
        int closeButtonColor = getResources().getColor(R.color.logout_button);
        String primaryColor = Drarivio.getSettings().getString("primaryColor", null);
        if (primaryColor != null) {
            try {
                closeButtonColor = Color.parseColor(primaryColor);
            } catch (IllegalArgumentException e) {
            }
        }
        closeButton.setBackgroundColor(closeButtonColor);
    }


    /**
     * Clears the drawer first, so repeated calls never duplicate entries. A splitter goes between
     * entries but not after the last one, so three entries give five child views. Each click
     * listener captures its own NavItem, selects it by name and then closes the drawer.
     */
    public void refreshNavList() {

        LinearLayout nav = findViewById(R.id.navigation_drawer);
        nav.removeAllViews();
        mListItems = getNavItems();
        Iterator<NavItem> it = mListItems.iterator();
        LayoutInflater inflater = getLayoutInflater();

        while (it.hasNext()) {

            final NavItem nv = it.next();

            // Inflated without a parent; addView then supplies default layout params.
            TextView tv = (TextView) inflater.inflate(R.layout.navigation_drawer_item, null);
            tv.setText(nv.name);
            tv.setCompoundDrawablesWithIntrinsicBounds(nv.imageResource, 0, 0, 0);
            // This padding is in raw pixels, not dp.
            tv.setCompoundDrawablePadding(10);

            nav.addView(tv);

            if (it.hasNext()) {
                nav.addView(inflater.inflate(R.layout.navigation_drawer_splitter, null));
            }

            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onNavItemSelected(nv.name);
                    mDrawerLayout.closeDrawer(mDrawerView);
                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkForPushNotification(intent);
        checkForPushDeal(intent);
        checkForCheckinNotification(intent);
    }

    /**
     * Runs when either a title or a body extra is present. Any message id is reported as OPENED
     * before anything else. An http or https body opens WebViewActivity; otherwise, if
     * OpenAction.fromUrl yields an action, the kiosk handler runs it. In both cases the method
     * returns without showing a dialog. Any exception while parsing or dispatching is swallowed
     * and leads to the plain dialog below.
     */
    private void checkForPushNotification(Intent intent) {
        if (intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE")
                || intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY")) {

            final String title = intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE");
            final String body = intent.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_BODY");

            if (intent.hasExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID")) {
                DeviceService.receivedMessage(intent.getLongExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 0), DeviceService.MessageStatus.OPENED, null);
            }

            try {
                Uri uri = Uri.parse(body);
                if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                    Intent newIntent = new Intent(this, WebViewActivity.class);
                    newIntent.setData(uri);
                    startActivity(newIntent);

                    return;
                }
                else {
                    OpenAction openAction = OpenAction.fromUrl(uri);
                    if (openAction != null) {
                        ((DrarivioApplication)getApplicationContext()).getKioskActionHandler().parseAction(openAction, null, this);

                        return;
                    }
                }
            }
            catch(Exception e) {
            }

            // An empty or missing body moves the title into the message. For example, title "Sale
            // today" with body "" shows an untitled dialog reading "Sale today".
            String messageTitle = title;
            String messageBody = body;
            if (body == null || body.trim().isEmpty()) {
                messageTitle = null;
                messageBody = title;
            }

            new AlertDialog.Builder(this).setTitle(messageTitle)
                .setMessage(messageBody)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
    }

    /**
     * A missing or non-long id extra yields 0, which is still requested. The indeterminate
     * progress dialog is dismissed on both success and failure; failure shows nothing further.
     */
    private void checkForPushDeal(Intent intent) {
        if (intent.hasExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID")) {
            long dealId = intent.getLongExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 0);
            final ProgressDialog dialog = ProgressDialog.show(this, "Please wait...", "Loading Deal...", true);
            DealsService.getDeal(dealId, new Callback<Deal>() {
                @Override
                public void onSuccess(Deal deal) {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, DealDetails.class);
                    intent.putExtra(DealDetails.EXTRA_DEAL, deal);
                    startActivity(intent);
                }

                @Override
                public void onFailure(Throwable e) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Forwards the location to whichever details activity the application supplies, copying the
     * check-in flag (default false).
     */
    private void checkForCheckinNotification(Intent intent) {
        if (intent.hasExtra(LocationDetails.EXTRA_LOCATION)) {
            Location location = intent.getParcelableExtra(LocationDetails.EXTRA_LOCATION);
            Intent newIntent = new Intent(this, ((DrarivioApplication)getApplicationContext()).getLocationDetailsClass());
            newIntent.putExtra(LocationDetails.EXTRA_LOCATION, location);
            newIntent.putExtra(GeoFence.EXTRA_IS_CHECKIN, intent.getBooleanExtra(GeoFence.EXTRA_IS_CHECKIN, false));
            startActivity(newIntent);
        }
    }

    /**
     * Removing the extra means later reads of this same Intent object no longer find it.
     */
    private void checkForKioskAction(Intent intent) {
        if (intent != null && intent.hasExtra(KioskActionHandler.EXTRA_KIOSK_ACTION)) {
            OpenAction openAction = intent.getParcelableExtra(KioskActionHandler.EXTRA_KIOSK_ACTION);
            ((DrarivioApplication)getApplicationContext()).getKioskActionHandler().parseAction(openAction, null, this);
            intent.removeExtra(KioskActionHandler.EXTRA_KIOSK_ACTION);
        }
    }

    /**
     * A provider the device lacks counts as enabled. Both off shows the "disabled" dialog. Network
     * off with GPS on shows the "mode" dialog. GPS off with network on shows nothing.
     */
    protected void checkLocationServices() {
        LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = true;
        boolean networkEnabled = true;

        if(lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if(lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if(!gpsEnabled && !networkEnabled) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Location Services Disabled");
            builder.setMessage("This app uses Android's location services to provide you the most optimal user experience with this app.  In addition to having Locations Services enabled this app requires that the mode be set to to High Accuracy or Battery Saving mode. Do you wish to enable location services?");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            // The negative button has no listener, so it only dismisses the dialog.
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        }
        else if(!networkEnabled) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("Location Mode Not Supported");
            builder.setMessage("This app uses Android's location services to provide you the most optimal user experience with this app.  In addition to having Locations Services enabled this app requires that the location mode be set to High Accuracy or Battery Saving.  Do you wish to change the location mode for this app?");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        }

    }



    /**
     * Pass any configuration change to the drawer toggle
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ShareActionProvider sap = new ShareActionProvider(this);
        String emailSubject = Drarivio.getSettings().getString("appStoreEmailSubject",
                "I would like to recommend  APP_NAME")
                .replaceAll("APP_NAME", getResources().getString(R.string.app_name));
        String textMsg = Drarivio.getSettings().getString("appStoreTextBody",
                "I would like to recommend  APP_NAME. Download it here  URL .")
                .replaceAll("APP_NAME", getResources().getString(R.string.app_name))
                .replaceAll("URL", Drarivio.getSettings().getString("appStoreUrl",
                                getResources().getString(R.string.market_search_url)));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textMsg);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sap.setShareIntent(shareIntent);

        // Order 101 sets where the item sits among other menu items.
        MenuItem menuItem = menu.add(Menu.NONE, MENU_SHARE, 101, R.string.share)
                .setIcon(android.R.drawable.ic_menu_share);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        sap.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

            @Override
            public boolean onShareTargetSelected(ShareActionProvider source,
                                                 Intent intent) {
                // Records a SHARE_APP metric each time the user picks a share target.
                MetricsService.send(MetricsService.Type.SHARE_APP, null, MainActivity.this, null);
                //return false so that we can still process the click event after being called
                return false;
            }
        });

        MenuItemCompat.setActionProvider(menuItem, sap);

        // Returning the superclass result leaves the decision on whether to show the menu to the
        // base activity.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The order is fixed: Deals, Locations, then up to five configured links (otherUrl1 to
     * otherUrl5), then About, Profile, Help. A link's label is its otherUrlNName setting, or the
     * URL string itself when no name is set.
     */
    protected List<NavItem> getNavItems() {

        ArrayList<NavItem> navItems = new ArrayList<NavItem>();
        navItems.add(new NavItem("Deals", R.drawable.ic_deals));
        navItems.add(new NavItem("Locations", R.drawable.ic_points));

        String url1 = Drarivio.getSettings().getString("otherUrl1", null);
        if (url1 != null) {
            navItems.add(new NavItem(Drarivio.getSettings().getString("otherUrl1Name", url1), R.drawable.ic_web));
        }

        String url2 = Drarivio.getSettings().getString("otherUrl2", null);
        if (url2 != null) {
            navItems.add(new NavItem(Drarivio.getSettings().getString("otherUrl2Name", url2), R.drawable.ic_web));
        }

        String url3 = Drarivio.getSettings().getString("otherUrl3", null);
        if (url3 != null) {
            navItems.add(new NavItem(Drarivio.getSettings().getString("otherUrl3Name", url3), R.drawable.ic_web));
        }

        String url4 = Drarivio.getSettings().getString("otherUrl4", null);
        if (url4 != null) {
            navItems.add(new NavItem(Drarivio.getSettings().getString("otherUrl4Name", url4), R.drawable.ic_web));
        }

        String url5 = Drarivio.getSettings().getString("otherUrl5", null);
        if (url5 != null) {
            navItems.add(new NavItem(Drarivio.getSettings().getString("otherUrl5Name", url5), R.drawable.ic_web));
        }

        navItems.add(new NavItem("About", R.drawable.ic_about));
        navItems.add(new NavItem("Profile", R.drawable.ic_profile));
        navItems.add(new NavItem("Help", R.drawable.ic_help));

        return navItems;
    }

    /**
     * Dispatches on the visible label. Fixed labels are matched first, so a configured link
     * labelled "Deals" opens the built-in deals screen. Other labels try link slots 1 to 5 in
     * order, and the first match wins, so of two links with the same label the lower-numbered slot
     * opens. An unmatched label does nothing.
     */
    protected void onNavItemSelected(String name) {
        // Check which ListItem was tapped
        switch (name) {
            case "Deals":
                setFragment(DealsFragment.class.getName(), null);
                break;
            case "Locations":
                setFragment(LocationsFragment.class.getName(), null);
                break;
            case "About":
                setFragment(AboutFragment.class.getName(), null);
                break;
            case "Profile":
                setFragment(ProfileFragment.class.getName(), null);
                break;
            case "Help":
                Bundle args = new Bundle();
                // Without a helpUrl setting the fragment gets no URL extra, only the title and the
                // hide-ads flag.
                String helpUrl = Drarivio.getSettings().getString("helpUrl", null);
                if (helpUrl != null) {
                    args.putString(WebViewFragment.EXTRA_WEB_URL, helpUrl);
                }
                args.putString("EXTRA_ACTIVITY_TITLE", "Help");
                args.putBoolean("EXTRA_HIDE_ADS", true);
                setFragment(WebViewFragment.class.getName(), args);
                break;
            default:
                if (checkUrlSelected(name, "1")) {
                    break;
                }
                if (checkUrlSelected(name, "2")) {
                    break;
                }
                if (checkUrlSelected(name, "3")) {
                    break;
                }
                if (checkUrlSelected(name, "4")) {
                    break;
                }
                if (checkUrlSelected(name, "5")) {
                    break;
                }
        }
    }

    /**
     * Recomputes the label exactly as getNavItems does, so the labels match. For an unset slot
     * both url and desc are null, and name.equals(null) is false, so an unset slot never matches.
     */
    boolean checkUrlSelected(String name, String number) {
        String url = Drarivio.getSettings().getString("otherUrl" + number, null);
        String desc = Drarivio.getSettings().getString("otherUrl" + number + "Name", url);
        if (name.equals(desc)) {
            Bundle args = new Bundle();
            args.putString(WebViewFragment.EXTRA_WEB_URL, url);
            args.putString("EXTRA_ACTIVITY_TITLE", desc);
            setFragment(WebViewFragment.class.getName(), args);
            return true;
        }
        return false;
    }

    /**
     * Creates the fragment by class name with the given args and places it in the container,
     * tagged by class name. It is added to the back stack only when the container already holds a
     * fragment. For example, after the first screen Deals, choosing Locations stacks it, and Back
     * returns to Deals.
     */
    protected void setFragment(String fragmentClassName, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentClassName, args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.custom, fragment, fragmentClassName);

        if (getSupportFragmentManager().findFragmentById(android.R.id.custom) != null) {
            ft.addToBackStack(null);
        }

        ft.commit();
    }

    /**
     * A drawer entry whose name is both its displayed text and the key onNavItemSelected
     * dispatches on; imageResource is the left-hand icon drawable.
     */
    public static class NavItem {
        public final String name;
        public final int imageResource;

        public NavItem(String name, int imageResource) {
            this.name = name;
            this.imageResource = imageResource;
        }
    }
}
