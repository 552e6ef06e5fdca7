/*
 * Turns a kiosk OpenAction into navigation. parseAction first sends anonymous users to login when
 * the action demands it, then lets a subclass claim the action through customParseAction, and
 * otherwise builds an Intent from the action's service name, then its action type, then its URL,
 * in that order. Actions that name a single location, event, deal or reward by id fetch it from
 * the SDK service first; detailsCallback shows a progress dialog during the fetch and opens the
 * details screen with the result. The action's name becomes the screen title unless an earlier
 * step already set one.
 */
package com.drarivio.android.ui.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.FlashlightActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.QrUrlScanActivity;
import com.drarivio.android.ui.activities.ScanToUrlActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.activities.WebViewWithScanActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProductsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.EventsService;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.drarivio.sdk.services.UsersService;

public class KioskActionHandler {
    /**
     * Extra key under which the pending action is handed to the login screen.
     */
    public static final String EXTRA_KIOSK_ACTION = "EXTRA_KIOSK_ACTION";

    /**
     * Allows a Drarivio app to handle actions in a different way than the default
     * implementation.
     *
     * @param action The drarivio rule.
     * @param media The Drarivio media object which the action is being taken against.
     * @param context Context used to launch activities.
     * @return True to note rule has been handled internally.
     */
    protected boolean customParseAction(OpenAction action, Media media, Context context) {
        // The default returns false, so parseAction falls through to its built-in handling; a
        // subclass returns true for actions it has already launched itself.
        return false;
    }

    private <T extends Parcelable, C extends Activity> Callback<T> detailsCallback(final Context context,
                                                                                   final String what,
                                                                                   final String title,
                                                                                   final Class<C> activity,
                                                                                   final String extra) {
        // The dialog appears as soon as the callback is built, before the service call starts, and
        // is dismissed in both outcomes, so every caller must pass the callback on to a request or
        // the dialog stays up.
        final ProgressDialog progressDialog =
                ProgressDialog.show(context, "Please wait...", what, true);
        return new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                progressDialog.dismiss();
                Intent intent = new Intent(context, activity);
                // The fetched entity is placed under the extra the details activity reads, e.g.
                // LocationDetails.EXTRA_LOCATION for a location.
                intent.putExtra(extra, result);
                // An empty title leaves the activity's own title in place.
                if (!title.isEmpty() && !intent.hasExtra("EXTRA_ACTIVITY_TITLE")) {
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", title);
                }
                context.startActivity(intent);
            }

            @Override
            public void onFailure(Throwable caught) {
                progressDialog.dismiss();
                // Shared failure handling runs here, and no screen is opened.
                CallbackFailureChecker.checkCommonFailures(context, caught);
            }
        };

    }


    public final void parseAction(OpenAction action, Media media, Context context) {
        // parseBoolean yields false for a missing or non-"true" attribute, so only an explicit
        // true combined with an anonymous user takes the login branch; the action itself is not
        // run in that branch.
        if (Boolean.parseBoolean(action.getAttribute("login_required")) && UsersService.isUserAnonymous(context)) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("EXTRA_DELETE_ANONYMOUS_USER", true);
            intent.putExtra("EXTRA_SHOW_TOOLBAR", true);
            if (!action.getName().isEmpty()) {
                intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
            } else {
                intent.putExtra("EXTRA_ACTIVITY_TITLE", "Login Required");
            }


            // The whole action travels with the login intent under EXTRA_KIOSK_ACTION.
            intent.putExtra(EXTRA_KIOSK_ACTION, action);
            context.startActivity(intent);
        } else if (!customParseAction(action, media, context)) {
            Intent intent = null;
            // 0 means no single item. A missing, non-numeric or non-positive id makes the cases
            // below open the list screen instead of a details screen: "42" gives 42 and a details
            // fetch, while "abc" leaves 0.
            long id = 0;
            if (action.hasAttribute("id")) {
                try {
                    id = Long.parseLong(action.getAttribute("id"));
                } catch (NumberFormatException e) {
                }
            }
            // First pass: known service names map to fixed screens. Any other name leaves intent
            // null for the action-type checks below.
            switch (action.getServiceName()) {
            case "getProfile":
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProfileFragment.class.getName());
                break;
            case "getAbout":
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", AboutFragment.class.getName());
                break;
            case "getHelp":
                intent = new Intent(context, WebViewActivity.class);
                // The help URL comes from the SDK settings, with a built-in default when the key
                // is absent.
                intent.setData(Uri.parse(Drarivio.getSettings().getString("helpUrl", "http://www.help.example")));
                break;
            case "getFlashlight":
                intent = new Intent(context, FlashlightActivity.class);
                break;
            case "getLocations":
                if (id > 0) {
                    LocationsService.getLocation(id, detailsCallback(context, "Loading Location...", action.getName(),
                            LocationDetails.class, LocationDetails.EXTRA_LOCATION));
                    // Returns early because the details screen is started from the callback once
                    // the fetch succeeds, so the title and launch code at the end must not run.
                    return;
                } else {
                    String locationType = action.getAttribute("locationType");
                    intent = new Intent(context, DrarivioFragmentActivity.class);
                    intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", LocationsFragment.class.getName());
                    // locationType is null when the attribute is absent, and the fragment receives
                    // it as is.
                    intent.putExtra("EXTRA_LOCATION_TYPE", locationType);
                }

                break;
            case "getEvents":
                if (id > 0) {
                    EventsService.getEvent(id, detailsCallback(context, "Loading Event...", action.getName(),
                            EventDetails.class, EventDetails.EXTRA_EVENT));
                    return;
                }
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", EventsFragment.class.getName());
                break;
            case "getDeals":
                if (id > 0) {
                    DealsService.getDeal(id,
                            detailsCallback(context, "Loading Deal...", action.getName(), DealDetails.class,
                                    DealDetails.EXTRA_DEAL));
                    return;
                }
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", DealsFragment.class.getName());
                break;
            case "getRewards":
                if (id > 0) {
                    RewardsService.getReward(id,
                            detailsCallback(context, "Loading Reward...", action.getName(), DealDetails.class,
                                    DealDetails.EXTRA_DEAL));
                    return;
                }
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", RewardsFragment.class.getName());
                break;
            case "getProducts":
                intent = new Intent(context, DrarivioFragmentActivity.class);
                intent.putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProductsFragment.class.getName());
                // Filters and product types are passed to the fragment as raw attribute strings.
                intent.putExtra("EXTRA_FILTERS", action.getAttribute("filters"));
                intent.putExtra("EXTRA_PRODUCT_TYPES", action.getAttribute("productTypes"));
                break;
            }
            // Second pass, on the action type, runs only when no service name produced an intent.
            if (intent == null) {
                if (action.getAction().equals("URL") && action.hasAttribute("custom_url")) {
                    // KioskGrid.parseUrl expands placeholders in the custom URL and picks dialer,
                    // SMS or the in-app web view from its scheme.
                    intent = KioskGrid.parseUrl(action.getAttribute("custom_url"), context);
                } else if (action.getAction().equals("parentTile")) {
                    intent = new Intent(context, KioskActivity.class);
                    // A tapped tile supplies the parent id and, if its name is non-blank, the
                    // metric and ad-context names; without a tile these come from the action's
                    // parentName and parentId attributes.
                    if (media != null) {
                        intent.putExtra(KioskActivity.EXTRA_MEDIA_ID, media.getId());
                        if (media.getName() != null && !media.getName().trim().isEmpty()) {
                            intent.putExtra("EXTRA_ACTIVITY_METRIC_NAME", media.getName());
                            intent.putExtra("EXTRA_ACTIVITY_AD_CONTEXT", media.getName());
                        }
                    } else {
                        if (action.hasAttribute("parentName")) {
                            intent.putExtra("EXTRA_ACTIVITY_METRIC_NAME", action.getAttribute
                                    ("parentName"));
                            intent.putExtra("EXTRA_ACTIVITY_AD_CONTEXT", action.getAttribute
                                    ("parentName"));
                        }
                        if (action.hasAttribute("parentId")) {
                            try {
                                // A parentId that does not parse as a long is dropped, leaving the
                                // media-id extra unset.
                                intent.putExtra(KioskActivity.EXTRA_MEDIA_ID,
                                        Long.valueOf(action.getAttribute("parentId")).longValue());
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (action.getAction().equals("launchApp")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAttribute
                            ("launch_android")));
                    // If no installed app handles the launch URI, the store URL is opened instead.
                    if (intent.resolveActivity(context.getPackageManager()) == null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAttribute
                                ("android_store_url")));
                    }
                } else if (action.getAction().equals("qrscanurl")) {
                    intent = new Intent(context, QrUrlScanActivity.class);
                } else if (action.getAction().equals("scanToUrl")) {
                    intent = new Intent(context, ScanToUrlActivity.class);
                    intent.putExtra("EXTRA_URL", action.getAttribute("scan_to_url"));
                    // Setting the title here keeps the action's name from replacing it at the end.
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getAttribute("url_title"));
                } else if (action.getAction().equals("urlWithScan")) {
                    intent = new Intent(context, WebViewWithScanActivity.class);
                    intent.putExtra("EXTRA_ADD_TO_CART_URL", action.getAttribute("scan_to_url"));
                    String url = action.getAttribute("default_url");
                    if (url != null) {
                        // The default URL gets placeholder expansion but no scheme routing.
                        intent.setData(Uri.parse(KioskGrid.parseUrl(url)));
                    }
                }
            }
            // Last resort: the action's plain URL, routed the same way as custom_url.
            if (intent == null && action.getUrl() != null) {
                intent = KioskGrid.parseUrl(action.getUrl(), context);
            }


            // When nothing matched and there is no URL, the action is ignored without feedback.
            if (intent != null) {
                // The action name becomes the title only when no branch above already set one, as
                // the login and scanToUrl branches do.
                if (!action.getName().isEmpty() && !intent.hasExtra("EXTRA_ACTIVITY_TITLE")) {
                    intent.putExtra("EXTRA_ACTIVITY_TITLE", action.getName());
                }
                context.startActivity(intent);
            }
        }
    }

}
