/*
 * Hosts a WebView that shows bundled asset pages or a configured start URL, sends special links to
 * other apps, answers page location requests through runtime permissions, and offers a retry
 * dialog when the main page fails to load. AppWebViewClient routes every navigation through
 * handleUrlOverride, records the last requested URL in lastUrl, and tracks the last real page in
 * homeUrl. After a failure, showRetryDialog loads about:blank as a placeholder; when that is
 * intercepted, handleUrlOverride replays lastUrl. A location request is held in pendingGeoCallback
 * and pendingGeoOrigin from the prompt until onRequestPermissionsResult answers it with request
 * code 1. The lifecycle methods forward pause and resume to the WebView and to cookie syncing.
 */
package com.welronor.com;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html158538 extends AndromoActivity {
	
	/**
	 * Both permissions are requested together with request code 1, and onRequestPermissionsResult
	 * grants location only when every entry in the result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"
	};
	
	WebView webView;
	MenuItem refreshItem;
	private String homeUrl;
	private boolean resumed;
	/**
	 * -1 marks the theme as not yet resolved, so onCreate resolves it only once.
	 */
	int themeId = -1;
	
	/**
	 * Static, so every instance of this activity shares it; shouldShowAds asks it with the key
	 * "none".
	 */
	private static AndromoActivity.AccessPolicy adGate = new AndromoActivity.AccessPolicy();
	private int lastRequestCode = -1;
	/**
	 * When true, ordinary web links open outside the app, and sms/smsto links skip their own
	 * branch and fall into that external branch instead.
	 */
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
	 * progress spinner if the menu is built in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether
	 * onGeolocationPermissionsShowPrompt can grant at all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's location callback while a rationale dialog or permission request is
	 * pending; onRequestPermissionsResult answers it and then clears it and pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				boolean fineLocationGranted = ContextCompat.checkSelfPermission(
						Html158538.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean coarseLocationGranted = ContextCompat.checkSelfPermission(
						Html158538.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				// Both permissions must already be held to grant without asking; retain is false,
				// so the next page request prompts again.
				if (fineLocationGranted && coarseLocationGranted) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or request, so the dialog buttons and
					// onRequestPermissionsResult can answer the same callback later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// A rationale dialog is shown first when the user has declined either
					// permission before; otherwise the system request goes out directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html158538.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html158538.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String title = getString(R.string.location_permission_request);;
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult, or the pending callback is
										// never answered.
										ActivityCompat.requestPermissions(Html158538.this,
												locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Choosing Cancel, or dismissing the dialog through the
										// cancel listener, denies the origin without asking the
										// system.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog dialog;
						AlertDialog.Builder alert = new AlertDialog.Builder(Html158538.this)
								.setMessage(title)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);
						dialog = alert.create();
						dialog.show();
					} else{
						ActivityCompat.requestPermissions(Html158538.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimated size, whatever the current quota is; for
			// example, an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
    final class AppWebViewClient extends WebViewClient {
    	/**
    	 * Last URL requested through handleUrlOverride; the about:blank branch uses it to replay
    	 * the request that a failed load replaced.
    	 */
    	String lastUrl = "";
    	
    	/**
    	 * Builds the intent through ShareIntents.buildIntent; any exception shows a toast and
    	 * returns false, while success returns true.
    	 */
    	private boolean launchExternalIntent(
    			Uri uri, String scheme) {
    		lastUrl = uri.toString();
			try {
				Intent intent = ShareIntents.buildIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		return true;
    	}

    	/**
    	 * A toastResId of 0 suppresses the toast on failure; the return value reports whether
    	 * startActivity succeeded.
    	 */
    	private boolean launchIntentWithFallback(
    			String action, Uri uri, int toastResId) {
    		lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception ex) {
				if (toastResId != 0) {
					Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		return true;
    	}
    	
        /**
         * Returns true when the URL is handled here, so the WebView does not load it, and false to
         * let the WebView load it. The branches are checked in order, so a download URI is handled
         * as a download even if its scheme also matches a later branch.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {
        	String scheme = uri.getScheme();
        	String url = uri.toString();
        	boolean downloadUrl = UriUtils.isDownloadUri(uri);
    	   	// True is returned even when no app opens the download, so the WebView never tries to
    	   	// display it.
    	   	if (downloadUrl) {
				if (!ShareIntents.tryOpen(Html158538.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
        	} else if ("tel".equals(scheme)) {
				// The dial intent is built from the host part of the tel: URI.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.createUri(UriUtils.getHostPart(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((! externalLinks) && 
					( "sms".equals(scheme) ||
					  "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.createUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				Uri altUri = null;
				String altUrl = null;
				try {
					if (UriUtils.isCustomScheme(uri)) {
						// Let the WebView load it itself
						lastUrl = url;
						return false;
					}
					altUri = IntentFactory.normalizeUri(uri);
					altUrl = altUri.toString();
					try {
						ShareIntents.openUrl(view.getContext(), altUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = altUrl;
					return true;
				} catch (Exception ex) {
				}
				// The fallback message uses the decoded display name of the original URI for a
				// custom scheme, the normalized URI if one was built, and otherwise the original
				// URI.
				if (UriUtils.isCustomScheme(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.decode(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
				} else if (altUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(altUri)), Toast.LENGTH_SHORT).show();
					lastUrl = altUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Go back to the last requested URL
				Uri lastUri = Uri.parse(lastUrl);
				boolean importantScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
		        	importantScheme =
					        "andromo".equals(lastScheme) ||
	    	                "tel".equals(lastScheme) ||
	    	                "mailto".equals(lastScheme) ||
	    	                "geo".equals(lastScheme) ||
	    	                "market".equals(lastScheme) ||
	    	                "vnd.youtube".equals(lastScheme) ||
	    	                "sms".equals(lastScheme) ||
	    	                "smsto".equals(lastScheme);
				}
		    	if (importantScheme) {
				    handleUrlOverride(view, lastUri);
				}
		    	else {
				    view.loadUrl(lastUrl);
		    	}
			    return true;
			}
        	// Any other URL is recorded and loaded by the WebView.
        	lastUrl = url;
			return false;
		}
		
        private void showRetryDialog(final WebView view, String failureUri) {
	        // Acts only when the failing URL equals homeUrl, so a failing subresource leaves the
	        // page as it is. The blank page replaces the error page, and the dialog appears only
	        // while the activity is resumed and not finishing.
	        if ((homeUrl != null) && 
	                (homeUrl.equals(failureUri))) {
	        	// This request does match home page.
	            view.loadUrl("about:blank");
	            if ((resumed) && (!isFinishing())) {
	                AlertDialog.Builder alert = new AlertDialog.Builder(Html158538.this);
	                alert.setTitle("No Internet connection");
	                alert.setMessage("Please check your connection and try again.");
	                alert.setPositiveButton("Retry",
	                        new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        if (homeUrl != null) {
	                            // Retry reloads homeUrl as it stands when the button is pressed,
	                            // not the URL captured when the error occurred.
	                            view.loadUrl(homeUrl);
	                        }
	                    }
	                });
	                alert.setNegativeButton("Cancel",
	                        new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                AlertDialog dialog;
	                dialog = alert.create();
	                dialog.show();
	            }
	        }
        	
        }

		/**
		 * This overload is called for every failed request, including subresources;
		 * showRetryDialog filters those out by comparing against homeUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest resourceRequest, WebResourceError error) {
    		int errorCode = error.getErrorCode();
			WebResourceRequest request = resourceRequest;
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failureUri) {
			showRetryDialog(view, failureUri);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public void onPageFinished(WebView view, String url) {
        	loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            // Flushes cookies after each page finishes loading.
            CookieSyncManager.getInstance().sync();
            // Clearing history after the placeholder loads means canGoBack in onKeyDown no longer
            // walks back to the failed page or the placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // homeUrl ends up as the most recent real page, which both Refresh and the retry
            // dialog reload.
            if (! url.equals("about:blank")) {
                homeUrl = url;
            }
        	loading = true;
            updateRefreshItem();
        }

        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	Uri uri = request.getUrl();
        	return handleUrlOverride(view, uri);
        }

        /**
         * The dead WebView is destroyed and the field is cleared; returning true reports the crash
         * as handled. Later code checks webView for null before using it.
         */
        @Override
		public boolean onRenderProcessGone (WebView webView,
											RenderProcessGoneDetail detail) {
			if (Html158538.this.webView != null) {
				Html158538.this.webView.destroy();
				Html158538.this.webView = null;
			}
			return true;
		}
        
		@Override  
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is recorded and blocked instead of being parsed.
        	if ((url == null) || (url.equals(""))) {
        		this.lastUrl = url;
        		return true;
        	}
        	Uri uri = Uri.parse(url);
        	return handleUrlOverride(view, uri);
        }
    }
    
	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failed call is silently ignored, and nothing happens once webView is null.
	 */
	final private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
			    Method       method;
			    method = WebView.class.getMethod(name);
			    method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException ite) {
			}
		}
	}
	
    @Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected final String getActivityType() {
        return "HTML Archive";
    }
    
	@Override
    protected final String getActivityTitle() {
    	return getString(R.string.Html158538_activity_title);
    }

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none"); 
	}
	
	@Override
    protected final void setContentLayout() {
    	setContentView(R.layout.webview_main);
    }
    
    @Override
    public final void loadAds() {
    	super.loadAds();
        LinearLayout contentAdLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.showBanner(this, contentAdLayout, AdUnits.BannerSlot.CONTENT);
	}

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void updateRefreshItem() {
    	if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = ResourceHelper.resolveTheme(this);
		}
		setActivityTitle(R.string.Html158538_activity_title);

        CookieSyncManager.createInstance(this);
        
        // The clients are installed before any URL is loaded, so the first navigation already goes
        // through AppWebViewClient.
        webView = ((WebView) findViewById(R.id.webView1));
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
	    
	    // Enable database features
	    webView.getSettings().setDatabaseEnabled(true);
	    // The database path is built from the package name, for example
	    // /data/data/<package>/databases/.
	    String databasePath = "/data/data/" + getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);

        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

	    // Enable mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
	    
        // Plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are offered to any app that can view the URL with its MIME type; if none
        // exists, the URL is passed to ShareIntents.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    ShareIntents.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
        	pageName = intent.getStringExtra("com.welronor.com.NAVIGATION_PAGE");
        }
        if ((pageName != null) && (! pageName.equals(""))) {
            String url = "file:///android_asset/Html158538" + pageName;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html158538_webview_content));
        }
        
        LinearLayout contentAdLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.showBanner(this, contentAdLayout, AdUnits.BannerSlot.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has started loading, so the spinner is applied here
        // when loading is already true.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// The WebView is destroyed before super.onDestroy, and the field is cleared so later calls
		// skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and leaves the activity only when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
        	webView.goBack();
            return true;
        } 
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.refresh:
	    	if (webView != null) {
	            // Refresh loads the last real page; reload() is used only before any page has
	            // started.
	            if (homeUrl != null) {
	                webView.loadUrl(homeUrl);
	            } else {
	                webView.reload();
	            }
	        }
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing also stops cookie syncing, and setting resumed to false keeps the retry dialog
		// from appearing while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(
					int permsRequestCode,
					String[] permissions,
					int[] grantResults) {
		if ((permsRequestCode == 1) &&
			(pendingGeoCallback != null) &&
			(pendingGeoOrigin != null)) {
			boolean granted = true;
			// An empty result array, as when the request is interrupted, counts as a denial, and
			// any single denied entry denies the whole request.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			// The callback is answered once and then cleared, so a later result with code 1 and
			// nothing pending goes to super instead.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // While resumed is true, showRetryDialog is allowed to show its dialog.
        resumed = true;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView history saved here is what onCreate restores when no navigation-page
            // extra is given.
            webView.saveState(outState);
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
