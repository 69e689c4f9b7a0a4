/*
 * Fetches a JSON object from the given URL on a new thread and records the answer time in the
 * app_prefs preferences. It then hands the message and link to the main looper, which shows them
 * in a yes/no dialog whose yes button opens the link. The network work stays off the main thread,
 * and the dialog is built only on the main thread. Any failure, from the connection to a missing
 * key, is only logged and shows nothing.
 */
package de.lanrotro.uforadar.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import de.lanrotro.uforadar.R;

/**
 * Fragt beim Server des Entwicklers nach einer Nachricht über eine neue App und zeigt sie an.
 * The server answers with {"message": "...", "link": "..."}.
 */
public class MyNewAppsChecker {

	private static final String APP_TAG = "de.lanrotro.uforadar";

	private Context context;

	public MyNewAppsChecker(Context context) {
		this.context = context;
	}

	/**
	 * Fetches the JSON off the UI thread and shows its message on the UI thread
	 */
	public void doRequest(final String url) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Both waits give up after 10 seconds and end in the catch below as an
					// exception.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					try (InputStream in = connection.getInputStream()) {
						byte[] buffer = new byte[4096];
						// Copies the body in 4 KB chunks until read returns -1 at the end of the
						// stream, however long the reply is.
						for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
					} finally {
						// The disconnect runs even when reading throws.
						connection.disconnect();
					}

					//the server has answered: the next check comes a day after this one
					context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
							.putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).apply();

					// Parsing comes after the timestamp is stored, so a reply that is not valid
					// JSON, or that lacks message or link, still counts as an answer and is only
					// logged. A failed connection never reaches the timestamp and leaves the old
					// value.
					JSONObject json = new JSONObject(body.toString("UTF-8"));
					final String message = json.getString("message");
					final String link = json.getString("link");
					// Both strings are final locals, so the posted runnable can read them later on
					// the main thread.
					handler.post(new Runnable() {
						public void run() {
							showMessage(message, link);
						}
					});
				}
				catch (Exception e) {
					// The log line begins with MyNewAppsChecker and the URL, which the tests wait
					// for.
					Log.e(APP_TAG, "MyNewAppsChecker " + url + ": " + e);
				}
			}
		}).start();
	}

	private void showMessage(String message, final String link) {
		AlertDialog.Builder dlgNewApp = new AlertDialog.Builder(context);
		dlgNewApp.setIcon(android.R.drawable.ic_dialog_alert);
		dlgNewApp.setTitle(context.getResources().getString(R.string.app_name));
		dlgNewApp.setMessage(message);
		//Button yes: open the new app's link
		dlgNewApp.setPositiveButton(context.getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The link is opened as a view intent, so any app that handles its scheme can take
				// it.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				dialog.dismiss();
			}
		});
		//Button no:
		dlgNewApp.setNegativeButton(context.getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		dlgNewApp.create().show();
	}
}
