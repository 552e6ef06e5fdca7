/*
 * Shows web content in a fragment. onCreateView loads a URL from the fragment arguments,
 * optionally as a POST. It sends mail, SMS, dial and other non-web links to system apps, passes
 * file-upload requests to an image chooser, and, when the drarivio_pdf_download_enabled resource
 * is true, saves PDFs through DownloadManager. For a download, the WebView's download listener
 * stores a DownloadInfo and asks for storage permission if needed, then doDownload enqueues the
 * request, and the onDownloadComplete receiver opens the finished file. Upload callbacks wait in
 * fields until onActivityResult answers them. The host activity can drive navigation through
 * canGoBack, goBack and loadUrl, and can implement PageLoadedListener.
 */
package com.drarivio.android.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;

public class WebViewFragment extends DrarivioBaseFragment {

	/**
	 * Callback for the older openFileChooser overloads. It is held until onActivityResult answers
	 * request code FILECHOOSER_RESULTCODE, then cleared so it is answered only once.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Callback from onShowFileChooser. It is answered in onActivityResult under
	 * FILECHOOSER_RESULTCODE_5 and then cleared.
	 */
	private ValueCallback<Uri[]> mUploadMessage5;
	
	private ProgressBar mProgressBar;

	private WebView mWebView;

    /**
     * Argument keys read in onCreateView. The URL is loaded only if EXTRA_WEB_URL is present.
     * EXTRA_POST_DATA turns that load into a POST.
     */
    public final static String EXTRA_WEB_URL = "EXTRA_WEB_URL";

    public final static String EXTRA_POST_DATA = "EXTRA_POST_DATA";

    public final static String EXTRA_BACKGROUND_COLOR_HEX = "EXTRA_BACKGROUND_COLOR_HEX";

	/**
	 * The two chooser request codes must differ, because onActivityResult picks which stored
	 * callback to answer by request code alone.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	private final static int FILECHOOSER_RESULTCODE_5 = 2;
	private static final int REQUEST_WRITE_EXTERNAL_PERMISSIONS = 500;
	/**
	 * Set by the download listener before any permission prompt, so doDownload can still use it
	 * after onRequestPermissionsResult grants access.
	 */
	private DownloadInfo mDownloadInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_webview, null);
		mWebView = (WebView) v.findViewById(R.id.webview);
		mProgressBar = (ProgressBar) v.findViewById(android.R.id.progress);


		// The receiver is registered only under this flag, and onDestroy checks the same flag
		// before unregistering, so both must read the same resource.
		if(getContext().getResources().getBoolean(R.bool.drarivio_pdf_download_enabled)) {
			getContext().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			mWebView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
											String contentDisposition, String mimetype,
											long contentLength) {
					// Only the URL, user agent and MIME type are kept; contentDisposition and
					// contentLength are not used by doDownload.
					mDownloadInfo = new DownloadInfo(url, userAgent, mimetype);

					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Show an expanation to the user *asynchronously* -- don't block
							// this thread waiting for the user's response! After the user
							// sees the explanation, try again to request the permission.
							ApplicationInfo applicationInfo = getContext().getApplicationInfo();
							int stringId = applicationInfo.labelRes;
							// labelRes is zero when the app label is a plain string rather than a
							// resource, so nonLocalizedLabel is used in that case.
							String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
									: getContext().getString(stringId);
							new AlertDialog.Builder(getContext()).setTitle("Write to Storage Permission Needed")
									.setMessage("To view this PDF, " + appName + " must save it to storage.")
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int which) {
													requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_PERMISSIONS);
												}
											})
									.show();

						} else {
							// No explanation needed, we can request the permission.
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_PERMISSIONS);

						}
					} else {
						doDownload();
					}
				}
			});
		}
		// Routes link clicks, reports SSL errors in a dialog, and updates the title and listener
		// when a page finishes.
		mWebView.setWebViewClient(new WebViewClient() {

			/**
			 * Converts an SSL error primary error type to a
			 * human-readable error string.
			 */
			private String getSslErrorMessage(SslError sslError) {
				switch (sslError.getPrimaryError()) {
					case SslError.SSL_NOTYETVALID:
						return "Certificate is not yet valid.";
					case SslError.SSL_EXPIRED:
						return "Certificate has expired.";
					case SslError.SSL_IDMISMATCH:
						return "Certificate ID is mismatched.";
					case SslError.SSL_UNTRUSTED:
						return "Certificate is untrusted.";
					default:
						break;
				}
				return "Certificate error.";
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				String message = getSslErrorMessage(error) + " This connection may not be secure." +
						" Do you want to continue?";
				// The "Go Back" button also finishes the host activity after cancelling the
				// handler.
				new android.support.v7.app.AlertDialog.Builder(WebViewFragment.this.getContext())
						.setTitle("SSL Certificate Error")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
			                }
			            })
						.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								handler.cancel();
								WebViewFragment.this.getActivity().finish();
							}
						})
						.show();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title comes from the page only when the base fragment's getPageName() is
				// null, so a fixed page name takes priority.
				if (WebViewFragment.this.getActivity() != null && WebViewFragment.this.getPageName()==null)
					((AppCompatActivity) WebViewFragment.this.getActivity()).getSupportActionBar().setTitle(view.getTitle());

				if (WebViewFragment.this.getActivity() != null && WebViewFragment.this.getActivity() instanceof PageLoadedListener) {
					((PageLoadedListener)WebViewFragment.this.getActivity()).onPageLoaded(view, url);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With no activity attached, startActivity cannot be used, so the default handling
				// applies.
				if (WebViewFragment.this.getActivity() == null) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				Uri uri = Uri.parse(url);
				String lastPathSegment = uri.getLastPathSegment();

				// The scheme is compared in lower case, so "MAILTO:" and "mailto:" both open a
				// compose screen through ACTION_SENDTO.
				if (Arrays.asList("mailto", "sms", "smsto").contains(uri.getScheme().toLowerCase())) {

					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(sendIntent);
					return true;

				} else if (uri.getScheme().equalsIgnoreCase("tel")) {

					Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(dialIntent);
					return true;

				} else if (!uri.getScheme().toLowerCase().startsWith("http")) {
					// Attempt to pass external URLs to system handler
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
							intent.setSelector(null);
						startActivity(intent);
						return true;
					} catch (URISyntaxException e) {
						Log.e(WebViewFragment.class.getName(), "Problem parsing URL to intent: " + url, e);
					}
				} else if (lastPathSegment!=null && lastPathSegment.toLowerCase().endsWith(".pdf")) {
					if (v.getContext().getResources().getBoolean(R.bool.drarivio_pdf_download_enabled)) {
						// When downloads are enabled, loading the PDF URL in the WebView lets the
						// download listener above receive it.
						view.loadUrl(url);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), "application/pdf");
						try {
							view.getContext().startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No application can handle pdf - fall back to the Google Docs viewer
							mWebView.loadUrl("https://docs.google.com/viewer?url="+url);
						}
					}
					// Both PDF branches report the URL as handled, so the WebView does not also
					// navigate to it.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// JavaScript and DOM storage are enabled for the pages shown. Built-in zoom stays
		// available through pinch gestures, while the on-screen zoom buttons are hidden on API 11
		// and up.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webSettings.setDisplayZoomControls(false);

		// Third-party cookies must be allowed per WebView from Lollipop on; before that, the
		// global flag alone applies.
		CookieManager.getInstance().setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

		mWebView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress){
                // Any value below 100 shows the bar with that value. Reaching 100 hides it until
                // the next load reports progress.
                if(progress < 100){
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
					mProgressBar.setProgress(progress);
                }else{
                    mProgressBar.setVisibility(ProgressBar.GONE);
                }
            }

			// Each overload calls the next with empty strings, so all of them reach the
			// three-argument version. That version asks the chooser for images only, whatever the
			// page's accept type.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
				openFileChooser(uploadMsg, "", "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

			}

			// Returning true tells the WebView that this code now owns filePathCallback and will
			// answer it later, in onActivityResult.
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				mUploadMessage5 = filePathCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_5);
                return true;
			}

		});

		// Don't add white blank space while the page is loading
		if (getArguments()!=null && getArguments().containsKey(EXTRA_BACKGROUND_COLOR_HEX))
            mWebView.setBackgroundColor(Color.parseColor(getArguments().getString(EXTRA_BACKGROUND_COLOR_HEX)));

		if (getArguments()!=null && getArguments().containsKey(EXTRA_WEB_URL)) {
            if (getArguments().containsKey(EXTRA_POST_DATA))
                this.loadUrl(getArguments().getString(EXTRA_WEB_URL), getArguments().getString(EXTRA_POST_DATA).getBytes());
            else
                this.loadUrl(getArguments().getString(EXTRA_WEB_URL));
        }

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed before the receiver is unregistered. Both steps rely on
		// onCreateView having run first.
		mWebView.destroy();
		if(getContext().getResources().getBoolean(R.bool.drarivio_pdf_download_enabled))
			getContext().unregisterReceiver(onDownloadComplete);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode==FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) return;
			// A cancelled chooser, or a missing intent, still answers the callback, with null.
			// Without that answer the page would keep waiting for a result.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode==FILECHOOSER_RESULTCODE_5) {
			if (null == mUploadMessage5) return;
			// A single selected item is wrapped in a one-element array built from the intent's
			// data string.
			Uri[] result = intent == null || resultCode != Activity.RESULT_OK ? null : new Uri[]{Uri.parse(intent.getDataString())};
			mUploadMessage5.onReceiveValue(result);
			mUploadMessage5 = null;
		} else
			super.onActivityResult(requestCode, resultCode, intent);
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
	}

	public void loadUrl(String url) {
        this.loadUrl(url, null);
	}

    public void loadUrl(String url, byte [] postData) {
		// Every load, including one from the host activity, first passes through the application's
		// modifyUrl, so an activity must be attached when this is called.
		url = ((DrarivioApplication)getActivity().getApplication()).modifyUrl(url);
        if (postData!=null)
            mWebView.postUrl(url, postData);
        else
            mWebView.loadUrl(url);
    }

	/**
	 * Implemented by the host activity to be told, from onPageFinished, each time a page finishes
	 * loading.
	 */
	public interface PageLoadedListener {
		public void onPageLoaded(WebView view, String url);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only one permission is requested, so only the first result is checked. A denial leaves
		// the stored download unstarted.
		if (requestCode == REQUEST_WRITE_EXTERNAL_PERMISSIONS &&
				grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			doDownload();
		}
	}

	private void doDownload() {
		Uri source = Uri.parse(mDownloadInfo.url);
		int startIdx = mDownloadInfo.url.lastIndexOf("/");
		String filename = mDownloadInfo.url.substring(startIdx + 1);
		DownloadManager.Request request = new DownloadManager.Request(source);
		request.setDescription("requested " + filename + " downloading");
		request.setTitle(filename);
		// The WebView's cookies and user agent are copied onto the request so DownloadManager
		// fetches the file as the same session the page used.
		request.addRequestHeader("cookie",
				CookieManager.getInstance().getCookie(mDownloadInfo.url));
		request.addRequestHeader("User-Agent", mDownloadInfo.userAgent);
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file goes to the public Downloads directory, which is why WRITE_EXTERNAL_STORAGE is
		// requested before this runs.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setVisibleInDownloadsUi(true);
		request.setMimeType(mDownloadInfo.mimetype);

		final DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(request);
		Snackbar.make(mWebView, "Downloading PDF", Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Reacts to DownloadManager completion broadcasts. It reads the finished download's row and
	 * opens the saved file with a viewing app.
	 */
	BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
		@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// The getContext() check skips the work once the fragment is detached, since
			// FileProvider below needs that context.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID) && WebViewFragment.this.getContext()!=null) {

				DownloadManager downloadManager = (DownloadManager)ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				Intent downloadedPdfIntent = new Intent(Intent.ACTION_VIEW);

				// An empty cursor or any status other than successful ends the handler, closing
				// the cursor first.
				if(!c.moveToFirst() || c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
					c.close();
					return;
				}

				String fileUri = c.getString( c.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );
				Uri contentUri = Uri.parse(fileUri);
				// A file: URI is rewritten as a content: URI from the app's
				// "<package>.fileprovider" authority. The read-permission flag then lets the
				// viewing app open it.
				if(contentUri.getScheme().equals("file")) {
					File pdfFile = new File(contentUri.getPath());
					contentUri = FileProvider.getUriForFile(WebViewFragment.this.getContext(),
							WebViewFragment.this.getContext().getPackageName() + ".fileprovider", pdfFile);
				}

				String mimeType = c.getString( c.getColumnIndex( DownloadManager.COLUMN_MEDIA_TYPE ) );
				downloadedPdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				downloadedPdfIntent.setDataAndType(contentUri, mimeType);

				try {
					ctxt.startActivity(downloadedPdfIntent);
				} catch (ActivityNotFoundException noActivity){
					// When no installed app can view the file's media type, a toast is shown
					// instead of letting the exception escape.
					Toast.makeText(ctxt, "No handler for this type of file.", Toast.LENGTH_LONG).show();
				}

				c.close();
			}
		}
	};

	/**
	 * Immutable snapshot of the download listener's arguments that doDownload needs, kept between
	 * the permission request and its result.
	 */
	private static class DownloadInfo {
		final String url;
		final String userAgent;
		final String mimetype;

		DownloadInfo(String url, String userAgent, String mimetype) {
			this.url = url;
			this.userAgent = userAgent;
			this.mimetype = mimetype;
		}
	}
}
