/*
 * Shows one Location passed in the launching intent: its image, name and description, then a
 * column of rows for contact, phone, email, address, hours, social links and other links. Deals,
 * rewards and earn-points sections are rebuilt on every resume through updatePoints, while events
 * are fetched only once, at creation. Each fetch clears its container and refills it from the
 * service callback. Points are earned by a QR scan, whose result arrives in onActivityResult, or
 * by a check-in, which runs either automatically at creation or from a row that creates a
 * CheckinManager. After a successful earn the location is fetched again, stored in mLocation and
 * redrawn through updatePoints. mCheckinDialog must be showing before onCheckIn or onCheckInError
 * runs, because both dismiss it.
 */
package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.adapters.DealsAdapter;
import com.drarivio.android.ui.adapters.EventsAdapter;
import com.drarivio.android.ui.adapters.RewardsAdapter;
import com.drarivio.android.ui.location.CheckinManager;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.utils.PhoneNumberFormatter;
import com.drarivio.sdk.entities.Affinity;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.AffinitiesService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.EventsService;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Implements CheckinListener so a CheckinManager given this activity reports through onCheckIn and
 * onCheckInError, and OnCancelListener so cancelling the check-in progress dialog reaches
 * onCancel. A launch without EXTRA_LOCATION finishes at once.
 */
public class LocationDetails extends DrarivioBaseActivity implements
		CheckinManager.CheckinListener, DialogInterface.OnCancelListener {

	/**
	 * Key under which the launching intent must put the Location as a parcelable extra.
	 */
	public static final String EXTRA_LOCATION = "com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION";

	/**
	 * Replaced by the Location returned from LocationsService.getLocation after each successful
	 * check-in or scan, so later redraws read the points from that copy.
	 */
	protected Location mLocation;
	/**
	 * Shared by both check-in paths: set by the automatic check-in in onCreate or by the check-in
	 * row, and dismissed by every outcome of onCheckIn, by onCheckInError, and by their request
	 * callbacks.
	 */
	private ProgressDialog mCheckinDialog;
	/**
	 * Set only when the check-in row is tapped, and otherwise null.
	 */
	private CheckinManager mCheckinManager;

	/**
	 * Header views are inflated with no parent, so the caller decides where they go by adding them
	 * to a container.
	 */
	private static View newHeader(int titleId, LayoutInflater inflater) {
		View header = inflater.inflate(R.layout.location_details_header, null);
		((TextView) header.findViewById(android.R.id.title)).setText(titleId);
		return header;
	}

	/**
	 * Trims the title, so a trailing newline is dropped; the earn-points header ends with one
	 * after its last line.
	 */
	private static View newHeader(String title, LayoutInflater inflater) {
		View header = inflater.inflate(R.layout.location_details_header, null);
		((TextView) header.findViewById(android.R.id.title)).setText(title
				.trim());
		return header;
	}

	/**
	 * Label and value row. A listener is attached only when one is given, so rows built with null
	 * get no click handler.
	 */
	private static View newItem(int labelId, String data,
			LayoutInflater inflater, OnClickListener listener) {
		View item = inflater.inflate(R.layout.location_details_item, null);
		((TextView) item.findViewById(android.R.id.title)).setText(labelId);
		((TextView) item.findViewById(android.R.id.text1)).setText(data);
		if (listener != null) {
			item.setOnClickListener(listener);
		}
		return item;
	}

	/**
	 * Same as newItem but inflated from the vertical layout; used for the opening hours value.
	 */
	private static View newVerticalItem(int labelId, String data,
			LayoutInflater inflater, OnClickListener listener) {
		View item = inflater.inflate(R.layout.location_details_item_vertical,
				null);
		((TextView) item.findViewById(android.R.id.title)).setText(labelId);
		((TextView) item.findViewById(android.R.id.text1)).setText(data);
		if (listener != null) {
			item.setOnClickListener(listener);
		}
		return item;
	}

	/**
	 * Label-only row, used for social links, website links and the scan and check-in actions.
	 */
	private static View newSingleItem(int labelId, LayoutInflater inflater,
			OnClickListener listener) {
		View item = inflater.inflate(R.layout.location_details_single_item,
				null);
		((TextView) item.findViewById(android.R.id.title)).setText(labelId);
		if (listener != null) {
			item.setOnClickListener(listener);
		}
		return item;
	}

	/**
	 * Trims the label, which here comes from a linkText or linkUrl attribute.
	 */
	private static View newSingleItem(String label, LayoutInflater inflater,
			OnClickListener listener) {
		View item = inflater.inflate(R.layout.location_details_single_item,
				null);
		((TextView) item.findViewById(android.R.id.title)).setText(label
				.trim());
		if (listener != null) {
			item.setOnClickListener(listener);
		}
		return item;
	}

	/**
	 * Divider placed between rows; most sections add one after each of their rows.
	 */
	private static View newSeparator(LayoutInflater inflater) {
		return inflater.inflate(
				R.layout.location_details_item_splitter, null);
	}

	/**
	 * Builds the static part of the page once. The rows are added in a fixed order: contact,
	 * phone, email, address, hours, social, links. A missing extra ends the activity before any
	 * metric is sent or any view is filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Give the page a name
		setPageName(getString(R.string.metric_location_details));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location_details);

		// getParcelableExtra gives null when the extra is absent, which the next check handles.
		mLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);

		if (mLocation == null) {
			finish();
			return;
		}

		// One VIEW_LOCATION metric per creation, keyed by the location id written as a decimal
		// string.
		MetricsService.send(MetricsService.Type.VIEW_LOCATION,
				Long.toString(mLocation.getId()), this, null);

		// Basic setup
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Details");

		// Set icon
		ImageView iconImageView = (ImageView) findViewById(android.R.id.icon);
		// thumbnailUrl takes priority over BANNER. With neither attribute, the icon keeps whatever
		// the layout gives it.
		if (mLocation.hasAttribute("thumbnailUrl")) {
			ImageLoader.getInstance().displayImage(
					mLocation.getAttribute("thumbnailUrl"), iconImageView);
		} else if (mLocation.hasAttribute("BANNER")) {
			// BANNER holds ';'-separated values; the image URL is the second one
			String[] sizedUrl = mLocation.getAttribute("BANNER").split(";");
			// A BANNER with no ';' splits into a single part, so no image is loaded.
			if (sizedUrl.length >= 2) {
				String url = sizedUrl[1];
				ImageLoader.getInstance().displayImage(url, iconImageView);
			}
		}

		// Set location name
		((TextView) findViewById(android.R.id.title)).setText(mLocation
				.getName());

		// Set description
		((TextView) findViewById(R.id.description)).setText(mLocation
				.getDescription());

		// Set location data rows
		LinearLayout list = (LinearLayout) findViewById(android.R.id.list);
		LayoutInflater inflater = getLayoutInflater();

		// Contact
		if (has(mLocation.getContactName())) {
			// Contact is shown as plain text with no click action.
			list.addView(newItem(R.string.location_details_contact,
					mLocation.getContactName(), inflater, null));
			list.addView(newSeparator(inflater));
		}

		// Phone
		if (has(mLocation.getPhone())) {
			// The raw number is used two ways: formattedNumber for display and callUri for the
			// intents. On Android M and above the platform formats it as an RFC 3966 tel URI; on
			// older versions libphonenumber does it. Both fall back to the raw string when the
			// number cannot be handled.
			String rawPhone = mLocation.getPhone();
			String uriPhone;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				uriPhone = PhoneNumberUtils.formatNumberToRFC3966(rawPhone,
						"US");
				// The platform gives null for a number it cannot parse, which is then used as given.
				if (uriPhone == null) {
					uriPhone = rawPhone;
				}
			} else {
				try {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					// Region "US" makes numbers written without a country code parse as US
					// numbers.
					PhoneNumber phoneNumber = phoneUtil.parse(rawPhone, "US");
					uriPhone = phoneUtil.format(phoneNumber,
							PhoneNumberFormat.RFC3966);
				} catch (NumberParseException e) {
					uriPhone = rawPhone;
				}
			}

			final String formattedNumber = PhoneNumberFormatter.format(
					rawPhone, this);
			final Uri callUri = Uri.parse(uriPhone);

			// Texting is offered when the global setting or the location's own attribute allows
			// it. parseBoolean gives false for a null attribute and for anything but "true" in any
			// case.
			final boolean textToLandlineEnabled = Drarivio.getSettings()
					.getBoolean("textToLandlineEnabled",
							false)
					|| Boolean.parseBoolean(mLocation
							.getAttribute("textToLandlineEnabled"));

			int labelId = textToLandlineEnabled ? R.string.location_details_call_or_text
					: R.string.location_details_phone;

			list.addView(newItem(labelId, formattedNumber, inflater,
					new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Build call intent
							final Intent callIntent = new Intent(
									Intent.ACTION_DIAL, callUri);

							// ACTION_DIAL only opens the dialer with the number filled in; the
							// user still places the call.
							if (!textToLandlineEnabled) {
								// Regular phone number, just make the call
								startActivity(callIntent);
							} else {

								// Build text intent
								Uri textUri = callUri.buildUpon().scheme("sms")
										.build();
								// The sms URI is the same URI with its scheme swapped, so a
								// tel:+1-... value becomes sms:+1-....
								final Intent textIntent = new Intent(
										Intent.ACTION_SENDTO, textUri);

								// Offer the user to call or text
								CharSequence[] options = {
										getString(R.string.location_details_call),
										getString(R.string.location_details_text) };
								// Index-matched with options: choice 0 dials and choice 1 texts,
								// so both arrays must keep the same order.
								final Intent[] intents = { callIntent,
										textIntent };

								new AlertDialog.Builder(v.getContext())
										.setTitle(formattedNumber)
										.setItems(options,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														startActivity(intents[which]);
													}
												})
										.setNegativeButton(
												android.R.string.cancel, null)
										.show();
							}
						}
					}));

			list.addView(newSeparator(inflater));
		}

		// Email
		if (has(mLocation.getEmail())) {
			// The email row opens a chooser over apps that take a mailto: URI built from the
			// stored address.
			list.addView(newItem(R.string.location_details_email,
					mLocation.getEmail(), inflater, new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent emailIntent = new Intent(
									Intent.ACTION_SENDTO, Uri.parse("mailto:"
											+ mLocation.getEmail()));
							startActivity(Intent.createChooser(emailIntent,
									"Send email..."));
						}
					}));
			list.addView(newSeparator(inflater));
		}

		// Address
		if (has(mLocation.getAddress1()) || has(mLocation.getCity())
				|| has(mLocation.getStateOrProvince())
				|| has(mLocation.getPostalCode())) {
			// Only present parts are joined, then the result is trimmed. Example: address1 "1 Main
			// St", city "Springfield", state "IL" and no postal code give "1 Main St\nSpringfield,
			// IL", the trailing space trimmed. A city alone gives "Springfield,", since trim keeps
			// the comma.
			final String address = ((has(mLocation.getAddress1()) ? mLocation.getAddress1() + "\n" : "")
					+ (has(mLocation.getCity()) ? mLocation.getCity() + ", " : "")
					+ (has(mLocation.getStateOrProvince()) ? mLocation.getStateOrProvince() + " " : "")
					+ (has(mLocation.getPostalCode()) ? mLocation.getPostalCode() : "")).trim();
			list.addView(newItem(R.string.location_details_directions, address,
					inflater, new OnClickListener() {

						@Override
						public void onClick(View v) {

							// A geo URI with 0,0 coordinates and a q parameter asks a map app to
							// search for the encoded address text.
							Uri geoUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
							Intent geoIntent = new Intent(Intent.ACTION_VIEW,
									geoUri);
							startActivity(geoIntent);
						}
					}));
			list.addView(newSeparator(inflater));
		}

		// Hours of operation
		if (has(mLocation.getAttribute("hoursOfOperation"))) {
			// Hours get no separator after them; the social header, if any, follows directly.
			list.addView(newVerticalItem(R.string.location_details_hours,
					mLocation.getAttribute("hoursOfOperation"), inflater, null));
		}

		// Social Links
		if (has(mLocation.getAttribute("facebookUrl"))
				|| has(mLocation.getAttribute("linkedInUrl"))
				|| has(mLocation.getAttribute("twitterUrl"))
				|| has(mLocation.getAttribute("youtubeUrl"))
				|| has(mLocation.getAttribute("pinterestUrl"))
				|| has(mLocation.getAttribute("instagramUrl"))) {
			// One header for the whole social group, added when any of the six URLs is present.
			list.addView(newHeader(R.string.location_details_social, inflater));
		}

		if (has(mLocation.getAttribute("facebookUrl"))) {
			list.addView(newSingleItem(R.string.location_details_facebook,
					inflater, new WebClickListener(mLocation
							.getAttribute("facebookUrl"), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("linkedInUrl"))) {
			list.addView(newSingleItem(R.string.location_details_linkedln,
					inflater,
					new WebClickListener(mLocation
							.getAttribute("linkedInUrl"), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("twitterUrl"))) {
			list.addView(newSingleItem(R.string.location_details_twitter,
					inflater, new WebClickListener(mLocation
							.getAttribute("twitterUrl"), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("pinterestUrl"))) {
			list.addView(newSingleItem(R.string.location_details_pinterest,
					inflater, new WebClickListener(mLocation
							.getAttribute("pinterestUrl"), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("instagramUrl"))) {
			list.addView(newSingleItem(R.string.location_details_instagram,
					inflater, new WebClickListener(mLocation
							.getAttribute("instagramUrl"), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("youtubeUrl"))) {
			// YouTube is the last social row, so it gets no separator after it.
			list.addView(newSingleItem(R.string.location_details_youtube,
					inflater, new WebClickListener(mLocation
							.getAttribute("youtubeUrl"), this)));
		}

		// Links
		if (has(mLocation.getUrl()) || has(mLocation.getAttribute("linkUrl1"))
				|| has(mLocation.getAttribute("linkUrl2"))) {
			// One header for the links group, covering the website and both custom links.
			list.addView(newHeader(R.string.location_details_links, inflater));
		}

		if (has(mLocation.getUrl())) {
			list.addView(newSingleItem(R.string.location_details_website,
					inflater,
					new WebClickListener(mLocation.getUrl(), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("linkUrl1"))) {

			// The link's own URL is shown as the label when no linkText1 attribute exists.
			String title = mLocation.hasAttribute("linkText1") ? mLocation
					.getAttribute("linkText1") : mLocation
					.getAttribute("linkUrl1");
			list.addView(newSingleItem(title, inflater, new WebClickListener(
					mLocation.getAttribute("linkUrl1"), this)));
			list.addView(newSeparator(inflater));
		}

		if (has(mLocation.getAttribute("linkUrl2"))) {

			// Same rule as the first link, using linkText2 and linkUrl2.
			String title = mLocation.hasAttribute("linkText2") ? mLocation
					.getAttribute("linkText2") : mLocation
					.getAttribute("linkUrl2");
			list.addView(newSingleItem(title, inflater, new WebClickListener(
					mLocation.getAttribute("linkUrl2"), this)));
			list.addView(newSeparator(inflater));
		}

		// The check-in flag is read from the intent under GeoFence.EXTRA_IS_CHECKIN.
		boolean isCheckin = getIntent().getBooleanExtra(
				GeoFence.EXTRA_IS_CHECKIN, false);

		// The automatic check-in is skipped only when both the global background setting and the
		// location's backgroundAutoCheckin attribute are true.
		boolean skipCheckinForBackground = Drarivio.getSettings().getBoolean(
				"backgroundCheckinEnabled", false)
				&& Boolean.parseBoolean(mLocation
						.getAttribute("backgroundAutoCheckin"));

		if (isCheckin && !skipCheckinForBackground) {
			// The dialog can be cancelled and reports to onCancel. onCheckIn(true) is then called
			// directly, so this check-in request goes out without a CheckinManager.
			mCheckinDialog = ProgressDialog.show(LocationDetails.this,
					"Please Wait...", "Checking In...", true, true, this);
			onCheckIn(true);
		}

		if (mLocation.hasAttribute("hasEvent")
				&& mLocation
						.getAttribute("hasEvent")
						.equalsIgnoreCase("true")) {
			// Events are fetched only here, unlike deals, rewards and affinity, which reload on
			// every resume. The attribute matches "true" in any case.
			getEvents();
		}
	}

	/**
	 * onResume follows onCreate and also runs each time the activity comes back to the front, for
	 * example after the scanner or dialer returns, so the sections reload each time.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		updatePoints();
	}

	/**
	 * Also called after a successful check-in or scan, once mLocation holds the fetched copy. The
	 * points attribute is shown exactly as stored.
	 */
	private void updatePoints() {
		// Set points
		View points = findViewById(R.id.points_section);
		if (mLocation.hasAttribute("points")) {
			points.setVisibility(View.VISIBLE);
			((TextView) points.findViewById(android.R.id.text1))
					.setText(mLocation.getAttribute("points"));
			// Only the exact string "1" takes the singular; any other value the plural.
			((TextView) points.findViewById(android.R.id.text2))
					.setText("1".equals(mLocation.getAttribute("points")) ? "Point" : "Points");
		} else {
			points.setVisibility(View.GONE);
		}

		// Deals are always fetched. Rewards and affinity are fetched only when their flag
		// attribute equals "true" in any case.
		getDeals();

		if (mLocation.hasAttribute("hasReward")
				&& mLocation
						.getAttribute("hasReward")
						.equalsIgnoreCase("true")) {
			getRewards();
		}

		if (mLocation.hasAttribute("hasAffinity")
				&& mLocation
						.getAttribute("hasAffinity")
						.equalsIgnoreCase("true")) {
			getAffinity();
		}
	}

	/**
	 * The share item is added only when shareLocationEnabled is set. super's result is returned
	 * either way.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (Drarivio.getSettings().getBoolean(
				"shareLocationEnabled", false)) {

			ShareActionProvider provider = new ShareActionProvider(this);
			provider.setShareIntent(getShareIntent());
			provider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

				@Override
				public boolean onShareTargetSelected(ShareActionProvider source,
						Intent intent) {
					// Records a SHARE_LOCATION metric each time the user picks a share target.
					MetricsService.send(MetricsService.Type.SHARE_LOCATION,
							Long.toString(mLocation.getId()),
							LocationDetails.this, null);
					return false;
				}

			});

			// The item is added with no id or order and gets its behavior only from the attached
			// provider.
			MenuItem shareItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Share");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				shareItem
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			MenuItemCompat.setActionProvider(shareItem, provider);

		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Subject and body templates come from settings, defaulting to empty strings, and are filled
	 * by replaceShareString before going into a plain-text ACTION_SEND intent.
	 */
	private Intent getShareIntent() {

		String subject = replaceShareString(Drarivio.getSettings().getString(
				"shareLocationEmailSubject", ""));
		String body = replaceShareString(Drarivio.getSettings().getString(
				"shareLocationEmailBody", ""));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Placeholder order matters. LOCATION_URL is replaced before URL because "URL" is part of
	 * "LOCATION_URL"; done the other way, the app-store link would be spliced into "LOCATION_URL".
	 * The location URL is the shareUrl attribute, or the location's own URL when that attribute is
	 * null. The LOCATION_URL step runs only when one of them is non-null.
	 */
	private String replaceShareString(String raw) {

		String replaced = raw.replace("LOCATION_NAME", mLocation.getName());

		String locationUrl = mLocation.getAttribute("shareUrl");
		if (locationUrl == null) {
			locationUrl = mLocation.getUrl();
		}
		if (locationUrl != null) {
			replaced = replaced.replace("LOCATION_URL", locationUrl);
		}

		replaced = replaced.replace("URL", Drarivio.getSettings().getString(
				"appStoreUrl", ""));
		replaced = replaced.replace("APP_NAME", getString(R.string.app_name));

		return replaced;
	}

	/**
	 * parseActivityResult gives null for request codes that are not the scanner's, and getContents
	 * is null when the scan was cancelled. Either way nothing happens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, data);
		if (result != null) {
			if (result.getContents() != null) {
				String content = BarcodeScanHelper.getResult(result, this);
				Uri uri = Uri.parse(content);
				// An opaque code such as "mailto:..." has no query, so it carries no qrid.
				String qrId = uri.isOpaque() ? null : uri
						.getQueryParameter("qrid");
				// This four-argument show makes a dialog that cannot be cancelled, so only the
				// callbacks close it.
				final ProgressDialog dialog = ProgressDialog.show(this,
						"Please wait...", "Earning points...", true);
				AffinitiesService.scanCode(qrId, new Callback<Void>() {

					@Override
					public void onSuccess(Void response) {
						// After a successful scan the location is fetched again to show its new
						// points. If that fetch fails, the dialog is closed and the activity
						// finishes.
						LocationsService.getLocation(mLocation.getId(),
								new Callback<Location>() {
									@Override
									public void onSuccess(Location response) {

										mLocation = response;

										updatePoints();

										dialog.dismiss();
										new AlertDialog.Builder(
												LocationDetails.this)
												.setTitle("Success")
												.setMessage("Points earned!")
												.setPositiveButton(
														android.R.string.ok,
														null).show();
									}

									@Override
									public void onFailure(Throwable t) {
										dialog.dismiss();
										finish();
									}
								});
					}

					@Override
					public void onFailure(Throwable t) {
						dialog.dismiss();

						// checkCommonFailures returns a boolean. Only when it returns false does a
						// dialog show the throwable's message.
						if (!CallbackFailureChecker
								.checkCommonFailures(LocationDetails.this,t)
								) {
							new AlertDialog.Builder(LocationDetails.this)
									.setTitle("Problem earning points")
									.setMessage(t.getMessage())
									.setPositiveButton(android.R.string.ok,
											null).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Deals are sorted in place by their natural order. The header is added only for a non-empty
	 * list, so an empty result leaves the container blank.
	 */
	private void getDeals() {
		final LinearLayout list = (LinearLayout) findViewById(R.id.deals);
		// The container is cleared before each fetch and again when its answer comes, so repeated
		// or overlapping fetches do not stack duplicate rows.
		list.removeAllViews();
		DealsService.getDealsAtLocation(mLocation, new Callback<List<Deal>>() {
			@Override
			public void onSuccess(List<Deal> response) {
				list.removeAllViews();
				if (response.size() > 0) {
					Collections.sort(response);
					LayoutInflater inflater = getLayoutInflater();
					list.addView(newHeader(R.string.location_details_deals,
							inflater));
					fillList(list, new DealsAdapter(LocationDetails.this,
							R.layout.adapter_deal, response), inflater);
				}
			}

			@Override
			public void onFailure(Throwable t) {
				CallbackFailureChecker.checkCommonFailures(LocationDetails.this,t);
			}
		});
	}

	/**
	 * Same pattern as getDeals: clear, fetch, clear again, then add a header and rows only for a
	 * non-empty sorted list.
	 */
	private void getRewards() {
		final LinearLayout list = (LinearLayout) findViewById(R.id.rewards);
		list.removeAllViews();
		RewardsService.getRewardsAtLocation(mLocation,
				new Callback<List<Reward>>() {
					@Override
					public void onSuccess(List<Reward> response) {
						list.removeAllViews();
						if (response.size() > 0) {
							Collections.sort(response);
							LayoutInflater inflater = getLayoutInflater();
							list.addView(newHeader(
									R.string.location_details_rewards,
									inflater));
							fillList(list, new RewardsAdapter(
									LocationDetails.this, response, false,
									null), inflater);
						}
					}

					@Override
					public void onFailure(Throwable t) {
						CallbackFailureChecker.checkCommonFailures(LocationDetails.this,
								t);
					}
				});
	}

	/**
	 * Builds an earn-points section from the affinities. Only SCAN and CHECKIN action names, in
	 * any case, add a line; others are ignored. Example: SCAN with 1 and CHECKIN with 5 gives
	 * "Earn Points\nScan a QR code here to earn 1 point\nCheck-In here to earn 5 points". The
	 * header appears for any non-empty response, even when no line matched.
	 */
	private void getAffinity() {
		final LinearLayout list = (LinearLayout) findViewById(R.id.affinity);
		list.removeAllViews();
		AffinitiesService.getAffinitiesAtLocation(mLocation,
				new Callback<List<Affinity>>() {
					@Override
					public void onSuccess(List<Affinity> response) {
						list.removeAllViews();
						if (response.size() > 0) {

							LayoutInflater inflater = getLayoutInflater();
							String scanText = "";
							String checkinText = "";

							for (Affinity a : response) {

								if ("SCAN".equalsIgnoreCase(a
										.getAffinityActionName())) {

									// Exactly 1 point reads "point"; every other count, 0
									// included, gets "points". Several SCAN entries add several
									// lines but still only one scan row.
									scanText += "Scan a QR code here to earn " + a.getPoints() + " point";
									if (a.getPoints() != 1L) {
										scanText += "s";
									}
									scanText += "\n";
								} else if ("CHECKIN"
										.equalsIgnoreCase(a
												.getAffinityActionName())) {

									checkinText += "Check-In here to earn " + a.getPoints() + " point";
									if (a.getPoints() != 1L) {
										checkinText += "s";
									}
									checkinText += "\n";
								}
							}

							list.addView(newHeader("Earn Points\n" + scanText + checkinText, inflater));


							if (!scanText.isEmpty()) {
								list.addView(newSingleItem(
										R.string.location_details_scan,
										inflater, new OnClickListener() {
											@Override
											public void onClick(View view) {
												// Starts the scanner for all code types. Its result
												// comes back through onActivityResult.
												new IntentIntegrator(
														LocationDetails.this)
														.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
											}
										}));
								list.addView(newSeparator(inflater));
							}

							if (!checkinText.isEmpty()) {
								list.addView(newSingleItem(
										R.string.location_details_checkin,
										inflater, new OnClickListener() {
											@Override
											public void onClick(View view) {
												// Shows the cancelable dialog before creating the
												// manager, with this activity as the listener,
												// because its onCheckIn and onCheckInError dismiss
												// mCheckinDialog.
												mCheckinDialog = ProgressDialog.show(
														LocationDetails.this,
														"Please Wait...",
														"Checking In...", true,
														true,
														LocationDetails.this);
												mCheckinManager = new CheckinManager(
														mLocation,
														LocationDetails.this,
														LocationDetails.this);
											}
										}));
								list.addView(newSeparator(inflater));
							}
						}
					}

					@Override
					public void onFailure(Throwable t) {
						CallbackFailureChecker.checkCommonFailures(LocationDetails.this,
								t);
					}
				});
	}

	/**
	 * findViewById gives null when the layout has no events container, and then nothing is
	 * fetched.
	 */
	private void getEvents() {
		final LinearLayout list = (LinearLayout) findViewById(R.id.events);

		if (list == null) {
			return;
		}

		list.removeAllViews();
		EventsService.getEvents(mLocation, new Callback<List<Event>>() {

			@Override
			public void onSuccess(List<Event> response) {
				// Unlike the other fetches, the success path does not clear the container again.
				// Events load only from onCreate.
				if (response.size() > 0) {

					LayoutInflater inflater = getLayoutInflater();
					list.addView(newHeader(R.string.location_details_events,
							inflater));

					fillList(list, new EventsAdapter(LocationDetails.this,
							R.layout.adapter_event, response), inflater);
				}
			}

			@Override
			public void onFailure(Throwable t) {
				CallbackFailureChecker.checkCommonFailures(LocationDetails.this,
						t);
			}
		});
	}

	/**
	 * true sends the check-in to the service; false means the location is not nearby. Both
	 * branches close mCheckinDialog, so it must already be showing.
	 */
	@Override
	public void onCheckIn(boolean checkIn) {
		if (checkIn) {

			LocationsService.checkin(mLocation, this, new Callback<Void>() {

				@Override
				public void onSuccess(Void response) {

					LocationsService.getLocation(mLocation.getId(),
							new Callback<Location>() {

								@Override
								public void onSuccess(Location response) {

									mLocation = response;
									updatePoints();

									// Dismissed only after the second request, so the dialog stays
									// up through both the check-in and the fetch of the location.
									mCheckinDialog.dismiss();
									new AlertDialog.Builder(LocationDetails.this)
											.setTitle("Success")
											.setMessage("Points earned!")
											.setPositiveButton(
													android.R.string.ok, null)
											.show();
								}

								@Override
								public void onFailure(Throwable t) {
									// The common-failure check runs before the activity closes,
									// and nothing else reports the error here.
									CallbackFailureChecker.checkCommonFailures(
											LocationDetails.this, t);
									mCheckinDialog.dismiss();
									finish();
								}
							});
				}

				@Override
				public void onFailure(Throwable t) {
					mCheckinDialog.dismiss();

					// Same reporting rule as the scan path: the error message is shown only when
					// checkCommonFailures returns false.
					if (!CallbackFailureChecker.checkCommonFailures(
							LocationDetails.this, t)) {
						new AlertDialog.Builder(LocationDetails.this)
								.setTitle("Unable to check in")
								.setMessage(t.getMessage())
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				}
			});
		} else {
			mCheckinDialog.dismiss();
			new AlertDialog.Builder(this).setTitle("Unable to check in")
					.setMessage("You are not near this location")
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * The manager's error text is shown as is, under a fixed title.
	 */
	@Override
	public void onCheckInError(String error) {
		mCheckinDialog.dismiss();
		new AlertDialog.Builder(this).setTitle("Problem checking in")
				.setMessage(error).setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The automatic check-in from onCreate runs without a CheckinManager
		if (mCheckinManager != null) {
			mCheckinManager.cancel();
		}
	}

	/**
	 * Each row comes from adapter.getView with no view to reuse. Separators go only between rows:
	 * 3 items give item, separator, item, separator, item. A count of 0 adds nothing.
	 */
	private static void fillList(ViewGroup parent, BaseAdapter adapter,
			LayoutInflater inflater) {
		int count = adapter.getCount();
		for (int index = 0; index < count; ++index) {
			parent.addView(adapter.getView(index, null, parent));
			if (index + 1 < count) {
				parent.addView(newSeparator(inflater));
			}
		}
	}

	/**
	 * Only null and "" count as absent; whitespace such as " " counts as present.
	 */
	private static boolean has(String data) {
		return data != null && !data.isEmpty();
	}

	/**
	 * The URL is parsed once, at construction. Its scheme is checked only when the row is clicked.
	 */
	private static class WebClickListener implements OnClickListener {

		private final Context mContext;
		private final Uri mUri;

		public WebClickListener(String url, Context context) {
			super();
			mUri = Uri.parse(url);
			mContext = context;
		}

		@Override
		public void onClick(View v) {

			// A value with no "scheme:" prefix, such as a bare host name, parses with a null
			// scheme, so a Snackbar shows instead of an intent being started.
			if (mUri.getScheme() == null) {
				Snackbar snackbar = Snackbar.make(v, R.string.invalid_url, Snackbar.LENGTH_SHORT);
				snackbar.show();
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			mContext.startActivity(intent);
		}
	}
}
