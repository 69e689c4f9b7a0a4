/*
 * Gates ad requests by type and writes each enabled one as an info log line naming the type and
 * the calling activity's class. An activity fills initAdTypes, then calls onCreate() before any
 * delayed loadAd, because only onCreate() creates the main-looper handler that delayed requests
 * are posted to. onDestroy() drops the requests still waiting, and the other lifecycle methods do
 * nothing.
 */
package de.lanrotro.uforadar.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad network: it uses no ad SDK and shows no ad. Each request of an enabled ad
 * type is written to the log with its type, which is all that the activities need of it here.
 */
public class MyAdManager {

	private static final String APP_TAG = "de.lanrotro.uforadar";

	/**
	 * Ad types 0 to 2; an activity enables the ones it uses before onCreate()
	 */
	public boolean[] initAdTypes = new boolean[3];

	private Activity activity;
	private Handler handler = null;

	public MyAdManager(Activity activity) {
		this.activity = activity;
	}

	public void onCreate() {
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Requests an ad of this type at once, if the type is enabled
	 */
	public void loadAd(int type) {
		// Out-of-range or disabled types return silently, so loadAd(3), or a type left false in
		// initAdTypes, logs nothing.
		if (type < 0 || type >= initAdTypes.length || !initAdTypes[type]) return;
		Log.i(APP_TAG, "ad request: type " + type + " in " + activity.getClass().getSimpleName());
	}

	/**
	 * Requests an ad of this type after delay ms, on the main thread
	 */
	public void loadAd(final int type, int delay) {
		// The enabled check runs only when the runnable fires, so a type enabled during the delay
		// is still requested.
		handler.postDelayed(new Runnable() {
			public void run() {
				loadAd(type);
			}
		}, delay);
	}

	public void loadAd(int type, int delay, int n) {
		// n shows up only in this debug line; the request itself is the same as loadAd(type,
		// delay).
		Log.d(APP_TAG, "loadAd type " + type + " after " + delay + " ms, n " + n);
		loadAd(type, delay);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	/**
	 * Requests still waiting for their delay die with the activity
	 */
	public void onDestroy() {
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
}
