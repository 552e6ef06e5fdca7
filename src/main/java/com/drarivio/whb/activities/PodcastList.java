/*
 * Downloads a podcast feed from the URL in the launching intent, parses it with PodcastParser
 * through SAX and lists the episodes. Tapping an episode opens MediaPlayerActivity with the whole
 * list and the tapped index. A progress dialog shows during the download and also marks the screen
 * as live: onDestroy dismisses and nulls it, and both callbacks return early when it is null, so a
 * response arriving after the screen is gone does nothing. Download errors go to an alert, while
 * parse errors are only printed.
 */
package com.drarivio.whb.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioBaseActivity;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.CustomHttpRequest;
import com.drarivio.whb.R;
import com.drarivio.whb.entities.Podcast;
import com.drarivio.whb.services.PodcastParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PodcastList extends DrarivioBaseActivity {

	public static final String EXTRA_PODCAST_LIST = "EXTRA_PODCAST_LIST";
	/**
	 * Non-null only while the screen exists; the request callbacks use it as the sign that they
	 * may still touch the UI.
	 */
	ProgressDialog mProgressDialog;


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MainActivity.PodcastTitle podcastTitle = getIntent().getParcelableExtra(EXTRA_PODCAST_LIST);
		// super.onCreate must still run before finish, because Android requires every onCreate to
		// call through to its superclass.
		if (podcastTitle == null) {
			//How did we get here?
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		setPageName(podcastTitle.name);
		setAdContext("Podcast List");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		final ListView list = (ListView)findViewById(android.R.id.list);

		mProgressDialog = ProgressDialog.show(this, "Please wait...", "Loading...", true);

		URL url;

		try {
			// A malformed URL stops here with an alert, and no request is made.
			url = new URL(podcastTitle.url);
		} catch (MalformedURLException e1) {
			mProgressDialog.dismiss();
			new AlertDialog.Builder(this)
				.setTitle("Error loading podcasts")
				.setMessage(e1.getMessage())
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return;
		}

		CustomHttpRequest.get(url, new Callback<String>() {
			@Override
			public void onSuccess(String feed) {
				if (mProgressDialog == null) {
					return;
				}
				mProgressDialog.dismiss();

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
		        SAXParser sp;
		        
				try {
					
					sp = spf.newSAXParser();
					// Do not resolve external entities from the downloaded feed
					XMLReader reader = sp.getXMLReader();
					// Features a parser doesn't recognise throw a SAXException subclass; it is
					// swallowed, so parsing goes on without them.
					try {
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException ignored) {
					}
					PodcastParser parser = new PodcastParser();
					sp.getXMLReader().setContentHandler(parser);
					sp.getXMLReader().parse(new InputSource(new StringReader(feed)));

					// On any parse exception below, no adapter is set and the list stays empty,
					// with the dialog already dismissed.
					ArrayList<Podcast> podcasts = parser.getPodcasts();
					list.setAdapter(new PodcastListAdapter(PodcastList.this,podcasts));		
					
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (mProgressDialog == null) {
					return;
				}
				mProgressDialog.dismiss();

				// The generic alert appears only when checkCommonFailures returns false.
				if (!CallbackFailureChecker.checkCommonFailures(PodcastList.this, error))
				{
					new AlertDialog.Builder(PodcastList.this)
						.setTitle("Error loading podcasts")
						.setMessage(error.getMessage())
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
	                        
			}
		});
	}

	/**
	 * Serves as both the list adapter and its own click listener, registered in the constructor.
	 */
	private class PodcastListAdapter extends DrarivioArrayAdapter<Podcast> implements DrarivioArrayAdapter.AdapterClickListener<Podcast>{

		PodcastListAdapter(Context context, List <Podcast> items) {
			super(context, R.layout.adapter_podcasts, items);
			this.setClickListener(this);
		}

		@Override
		protected void decorateView(View view, Podcast item) {
			TextView title = (TextView) view.findViewById(R.id.podcasttitle);
			TextView desc = (TextView) view.findViewById(R.id.podcastdesc);
			TextView playtime = (TextView) view.findViewById(R.id.podcastplaytime);

			title.setText(item.title);
			// 1 h 2 min 3 s gives 3723, shown as 1:02:03.
			int seconds = item.duration.getSeconds();
			int totalSeconds = item.duration.getHours() * 3600;
			totalSeconds += seconds;
			totalSeconds += item.duration.getMinutes() * 60;
			playtime.setText("(" + DateUtils.formatElapsedTime(totalSeconds) + ")"); 
			// Descriptions are HTML; a null one leaves the description view unset.
			if (item.description != null)
				desc.setText(Html.fromHtml(item.description));

		}

		/**
		 * Copies the adapter's items into an ArrayList because the intent extra needs one. The
		 * index is the last item equal to the tapped one, or 0 if none matches.
		 */
		@Override
		public void onItemClick(View view, Podcast item) {
			int index = 0;
			ArrayList<Podcast> podcastArray = new ArrayList<Podcast>(getCount());
			for(int i = 0; i < getCount(); ++i)
			{
				Podcast temp = getItem(i);
				podcastArray.add(temp);
				if (temp.equals(item)) {
					index = i;
				}
			}

			Intent intent = new Intent(mContext, MediaPlayerActivity.class);
			intent.putExtra(MediaPlayerActivity.EXTRA_PODCAST_INDEX, index);
			intent.putParcelableArrayListExtra(MediaPlayerActivity.EXTRA_PODCASTS, podcastArray);
			startActivity(intent);
		}

	}
}
