/*
 * Shows a page of more apps in a title-less WebView and falls back to a bundled offline page with
 * a toast when loading fails. Each lifecycle callback is logged and then forwarded to the ad
 * manager, so its state follows the activity's. The QuitApp intent extra decides when ad 2 is
 * loaded: at creation when it is true, otherwise when the back key closes the activity.
 */
package de.lanrotro.uforadar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.uforadar.helper.MyAdManager;

/**
 * Anzeige von weiteren Apps und Spiele vom Entwickler
 */
public class MoreGamesActivity extends Activity {

	private static final String APP_TAG = "de.lanrotro.uforadar";
	private Context context = this;
	private MyAdManager myAdManager = new MyAdManager(this);
	/**
	 * Stays false unless the launching intent carries QuitApp set to true; while true, the back
	 * key is left to the superclass.
	 */
	private boolean isQuitApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(APP_TAG, "onCreate MoreGamesActivity");

		// Title deaktivieren
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title request above has to come before this call, because Android rejects window
		// features requested after content is set.
		setContentView(R.layout.webview_activity);

		// Ad (Typ 2)
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();

		Intent myIntent = getIntent();
		Bundle quitAppData = myIntent.getExtras();
		if (quitAppData != null) {
			isQuitApp = quitAppData.getBoolean("QuitApp", false);
		}
		if (isQuitApp) {
			myAdManager.loadAd(2);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(APP_TAG, "onResume MoreGamesActivity");

		// The client, settings and URL are applied on every resume, so coming back to this
		// activity reloads the page.
		final WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);

		wvBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d(APP_TAG, "webview-error: " + errorCode);
				// The offline asset page replaces the failed page in the same view, so the user
				// sees local content rather than the error page.
				view.loadUrl("file:///android_asset/html/offline.html");
				Toast.makeText(
						context,
						getResources().getString(
								R.string.app_moreappsbydeveloper_offline),
						Toast.LENGTH_LONG).show();
			}
		});

		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportMultipleWindows(false);
		wvBrowser.getSettings().setSupportZoom(false);
		wvBrowser.setScrollbarFadingEnabled(true);
		wvBrowser.setVerticalScrollBarEnabled(false);
		// The app tag replaces the default user agent, so the server receives that string.
		wvBrowser.getSettings().setUserAgentString(APP_TAG);
		wvBrowser.loadUrl(getResources().getString(
				R.string.app_moreappsbydeveloper));

		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause MoreGamesActivity");

		myAdManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop MoreGamesActivity");

		myAdManager.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MoreGamesActivity");

		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");

		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");

		// The manager restores its state before the superclass restores the view hierarchy.
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

		// Back outside quit mode loads ad 2, closes the activity and returns false; every other
		// key, and back in quit mode, goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isQuitApp) {
			myAdManager.loadAd(2);
			finish();
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}
}
