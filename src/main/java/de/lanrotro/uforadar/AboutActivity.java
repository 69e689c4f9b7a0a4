/*
 * Shows the about screen, scales its title image, margins and text to the screen width on each
 * resume, and recycles the title bitmap on stop. Each lifecycle callback is passed on to the ad
 * manager. Ad types 0 to 2 are enabled, types 0 and 1 are loaded at creation, and type 2 is loaded
 * when Back is pressed. The options menu opens the other-apps screen, the market link or a share
 * chooser.
 */
package de.lanrotro.uforadar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanrotro.uforadar.helper.MyAdManager;

/**
 * About-Activity
 */
public class AboutActivity extends Activity {

	private static final String APP_TAG = "de.lanrotro.uforadar";

	private DisplayMetrics display = new DisplayMetrics();
	/**
	 * Read again in every onResume, so they always match the current screen size.
	 */
	private int displayWidth, displayHeight;
	private float displayScale;

	/**
	 * Interner manager für alle Ads
	 */
	private MyAdManager myAdManager = new MyAdManager(this);

	/**
	 * Kept so that onStop can release its bitmap. It is null after onStop until the next onResume
	 * looks it up again.
	 */
	private ImageView ivTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate AboutActivity");

		// Kein Titel
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Den Screen authoren
		setContentView(R.layout.about_activity);

		// Ad-Typen 0 bis 2 aktivieren
		myAdManager.initAdTypes[0] = true;
		// The flags are set before myAdManager.onCreate() below is called.
		myAdManager.initAdTypes[1] = true;
		myAdManager.initAdTypes[2] = true;

		myAdManager.onCreate();
		myAdManager.loadAd(0);

		// Den Banner verzögert laden
		myAdManager.loadAd(1, 1250, 0);
	}

	/**
	 * Bei onResume alle Views ausrichten
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume AboutActivity");

		// Bildschirm-Auflösung ermitteln
		display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		displayWidth = display.widthPixels;
		displayHeight = display.heightPixels;
		// Scale relative to a 1080-pixel-wide reference. For example, a width of 720 gives 0.667,
		// so the margins become 73 and 76 pixels and the title becomes 653 by 72 pixels.
		displayScale = displayWidth / 1080f;

		// Looked up again on each resume because onStop sets the field to null.
		ivTitle = (ImageView) findViewById(R.id.ivTitle);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int) (110 * displayScale), 0, (int) (115 * displayScale));
		params.gravity = Gravity.CENTER_HORIZONTAL;

		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.title);
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, (int) (980f * displayScale), (int) (109f * displayScale), true);
		ivTitle.setImageBitmap(scaledBmp);
		ivTitle.setLayoutParams(params);

		// Den Text verhältnismäßig aufblasen
		TextView tvAbout = (TextView) findViewById(R.id.tvAbout);
		// setTextSize(float) takes sp units. At a scale of 0.667, 48 becomes 32 after the int
		// cast.
		tvAbout.setTextSize((int) (48 * displayScale));

		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause AboutActivity");

		myAdManager.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop AboutActivity");

		myAdManager.onStop();

		// Guards against a second onStop that has no onResume in between.
		if (ivTitle != null) {
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
			// The image is cleared from the view before the bitmap is recycled, so the view holds
			// no reference to a recycled bitmap.
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;

			if (tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				// Only recycles a bitmap that has not already been recycled.
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy AboutActivity");

		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState AboutActivity");

		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");

		// The ad manager restores its state before the superclass restores the views.
		myAdManager.onRestoreInstanceState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Default-Menü einblenden
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultmenu, menu);

		return true;
	}

	/**
	 * MenuItem-Aktion verarbeiten
	 * 
	 * @param item
	 *            Angewähltes Item
	 * @return true
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns true, including default, so every item is reported as handled.
		switch (item.getItemId()) {
			case R.id.menu_moreapps:
				Intent i = new Intent(this, MoreGamesActivity.class);
				startActivity(i);
				break;

			case R.id.menu_rateapp:
				Intent myIntentRate = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getResources().getString(R.string.app_marketlink)));
				startActivity(myIntentRate);
				break;

			case R.id.menu_sharefriends:
				Intent myIntentShare = new Intent(android.content.Intent.ACTION_SEND);
				myIntentShare.setType("text/plain");
				myIntentShare.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				myIntentShare.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(myIntentShare, getResources().getString(R.string.share_via)));
				break;

			default:
				return true;
		}
		return true;
	}

	/**
	 * Muss überschrieben werden, um die Aktivitäten beim Drücken des Zurück-Buttons verwalten zu können
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back loads ad type 2, then closes this activity. It returns false and does not pass the
		// key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myAdManager.loadAd(2);
			finish(); // Aktivität beenden
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
