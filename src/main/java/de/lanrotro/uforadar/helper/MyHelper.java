/*
 * Wraps a context so that activities can ask the system ConnectivityManager whether a network is
 * connected right now.
 */
package de.lanrotro.uforadar.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Kleine Helfer für die Activities
 */
public class MyHelper {

	private Context context;

	public MyHelper(Context context) {
		this.context = context;
	}

	/**
	 * true only while the device has a connected network
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// When there is no active network, the null counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
