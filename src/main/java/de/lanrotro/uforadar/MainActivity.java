/*
 * Runs the app's start screen. onCreate counts launches in the "app_prefs" preferences and asks
 * for cookie consent before any ad request. It asks for a store rating on the 10th, 20th and 30th
 * start, and on other starts may trigger a once-a-day check for new app messages. onResume
 * measures the screen and builds the title image and six menu buttons as bitmaps sized from a
 * 1080-pixel-wide design, while onStop clears and recycles those bitmaps, so the two keep
 * alternating. Each lifecycle callback is forwarded to the one MyAdManager, and both the back key
 * and the Exit button open the quit dialog in quitApp.
 */
package de.lanrotro.uforadar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.uforadar.helper.MyAdManager;
import de.lanrotro.uforadar.helper.MyHelper;
import de.lanrotro.uforadar.helper.MyNewAppsChecker;

public class MainActivity extends Activity {
	
	private static final String APP_TAG = "de.lanrotro.uforadar"; //TAG for logcat messages of this app
	/**
	 * 86400 seconds. It is compared with timeNow, which is also in whole seconds, so both sides of
	 * the daily check use the same unit.
	 */
	private static final int newAppCheckDelay = 60 * 60 * 24; //(Sec x Min x Std) = 1 day
	
	
	//AppPrefs
	private final Integer timeNow = (int) (System.currentTimeMillis() / 1000);
	//Layout
	private int getDisplayWidth;
	private int getDisplayHeight;
	/**
	 * Screen width divided by 1080, set in onResume. Every layout and drawButton size is a pixel
	 * value for a 1080-wide screen multiplied by this, so drawButton is only valid after onResume
	 * has set it and getDisplayWidth.
	 */
	private float getDisplayScale;
	/**
	 * Font for the button labels, loaded in onResume; it falls back to Typeface.DEFAULT when the
	 * asset can't be loaded.
	 */
	private Typeface layoutFontFace;
	private DisplayMetrics getDisplay = new DisplayMetrics();
	//Layout Colors
	private String layoutButtonUpColor = "#0C810B";
	/**
	 * Pressed-state colours, swapped in by the touch listeners on ACTION_DOWN. The *Color strings
	 * paint the border and the label, the *Bgcolor strings the inner fill, and each must be a
	 * format Color.parseColor accepts or drawButton throws.
	 */
	private String layoutButtonDownColor = "#C8E6C9";
	private String layoutButtonUpBgcolor = "#000000";
	private String layoutButtonDownBgcolor = "#000000";
	//Layout Views
	private ImageView ivTitle = null;
	/**
	 * The menu buttons are looked up and given fresh bitmaps in every onResume and set to null in
	 * onStop after their bitmaps are recycled, so they are only non-null between those two calls.
	 */
	private ImageView buttonStart = null;
	private ImageView buttonPreferences = null;
	private ImageView buttonMoreApps = null;
	private ImageView buttonAbout = null;
	private ImageView buttonRate = null;
	private ImageView buttonExit = null;
	//Instances
	private Context context = MainActivity.this;

	//MyAdManager
	private MyAdManager myAdManager = new MyAdManager(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//hide the application title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to come before setContentView, because the window rejects
		// feature requests once content has been added.
		super.onCreate(savedInstanceState);
	    Log.i(APP_TAG, "onCreate MainActivity");
		setContentView(R.layout.main_activity);
		
		//MyHelper
		MyHelper myHelper = new MyHelper(MainActivity.this);
		
		//MyAdManager
		myAdManager.initAdTypes[0] = true;
		// Index 0 of initAdTypes is switched on before the ad manager's own onCreate, and index 0
		// is also what loadAd is asked for below.
		myAdManager.onCreate();
		
		//AppPrefs
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		// A missing key reads as 0. Stored times are whole seconds since the epoch, matching
		// timeNow.
		int prefsStartCounter = prefs.getInt("appStartCounter", 0); //how many times the app started
		int prefsStartFirst = prefs.getInt("appStartFirst", 0);
		// appLastNewMsg is not written anywhere in this class. With the default 0, the daily check
		// below passes as soon as timeNow is at least 86400.
		int prefsLastNewAppCheck = prefs.getInt("appLastNewMsg", 0); //when to check again for a new appmessage
		boolean prefsAcceptCookies = prefs.getBoolean("appAcceptCookies", false);
		//added by one
		prefsStartCounter++;
		//SharedPreferences Editor
		SharedPreferences.Editor prefEditor = prefs.edit();
		// The counter is stored already incremented, so the first launch stores 1 and the checks
		// below see 1 on the first start and 10 on the tenth.
		prefEditor.putInt("appStartCounter", prefsStartCounter);
		// A stored value of 0 or less means no first start was recorded, so appStartFirst is
		// written once and then kept.
		if (prefsStartFirst <= 0) {
			//first start -> save timestamp of current start
			prefEditor.putInt("appStartFirst", timeNow);
		}
		prefEditor.putInt("appStartLast", timeNow); //save it everytime the app gets started
		// apply writes in the background; the code below works from the local variables, not from
		// reading prefs again.
		prefEditor.apply();
		
		// Until consent is stored, no ad is requested here; only the OK button stores the flag and
		// calls loadAd(0). If the dialog is closed any other way, the flag stays false and the
		// dialog shows again on the next start.
		if (prefsAcceptCookies == false) {
			AlertDialog.Builder dlgExit = new AlertDialog.Builder(MainActivity.this);
			dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
			dlgExit.setTitle(getResources().getString(R.string.app_name));
			dlgExit.setMessage(getResources().getString(R.string.dialog_acceptcookies_question));
			//Button ok:
			dlgExit.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				// Consent is stored first, so later starts take the else branch and load the ad
				// without asking.
				public void onClick(DialogInterface dialog, int id) {
					//Write to prefs and load Ad
		        	SharedPreferences.Editor prefEdit = getSharedPreferences("app_prefs", MODE_PRIVATE).edit();
		        	prefEdit.putBoolean("appAcceptCookies", true);
		        	prefEdit.apply();
					//Request ad
					myAdManager.loadAd(0);
					//close dialog
					dialog.dismiss();
				}
	        });
			//Create the dialog
			AlertDialog dialog = dlgExit.create();
			// show returns at once and onCreate carries on, so on a start where the rating dialog
			// is also due, both dialogs are open together.
			dialog.show();
        }
        else {
        	//Request ad without showing dialog
			myAdManager.loadAd(0);
        }
		
		// Only the 10th, 20th and 30th starts ask for a rating; from the 31st start on it is never
		// asked. On these three starts the new-app check in the else branch is skipped.
		if ((prefsStartCounter == 10 || prefsStartCounter == 20 || prefsStartCounter == 30)) {
			AlertDialog.Builder dlgExit = new AlertDialog.Builder(MainActivity.this);
			dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
			dlgExit.setTitle(getResources().getString(R.string.app_name));
			dlgExit.setMessage(getResources().getString(R.string.dialog_ratemarket_question));
			//Button yes:
			dlgExit.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Open Market:
	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
	        		// Opens the store link string with ACTION_VIEW; the Rate button and the rate
	        		// menu item use the same link.
	        		MainActivity.this.startActivity(intent);
					//close dialog
					dialog.dismiss();
				}
	        });
			//Button NO:
			dlgExit.setNegativeButton(getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
	        });
			//Create the dialog
			AlertDialog dialog = dlgExit.create();
			dialog.show();
		}
		else {
			//from the second start on, load new app messages when available
			if (prefsStartCounter >= 2 && myHelper.isNetworkConnected() && (prefsLastNewAppCheck + newAppCheckDelay <= timeNow)) {
				// Reached only when the start count is at least 2, the network is connected and
				// last check + 86400 <= now. For example, with a last check of 1000000 a now of
				// 1086399 skips it and 1086400 runs it.
				MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(MainActivity.this); // sending context is needed
				// The request address comes from the app_newjson string resource.
				myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson));
			}
		}
	}
	
	/**
	 * Rebuilds the whole menu on every resume, because onStop nulls the views and recycles their
	 * bitmaps. The metrics are read first since every size below is derived from getDisplayScale.
	 */
	@Override
	public void onResume() {
		super.onResume();
	    Log.i(APP_TAG, "onResume MainActivity");
		
        //layout: device and screen metrics
        getDisplay = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(getDisplay);
        // getDisplayScale is width / 1080f. For example, a width of 540 gives 0.5, so every
        // 1080-based size below is halved.
        getDisplayWidth = getDisplay.widthPixels;
        getDisplayHeight = getDisplay.heightPixels;
        //layout: scale content to be equal on all screen resolutions
        getDisplayScale = getDisplayWidth / 1080f;
        
        //layout: set custom font
        try {
        	// A missing or unreadable asset throws, and the catch keeps the default font so
        	// drawButton always has a typeface.
        	layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        }
        catch(Exception e) {
        	Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
        	layoutFontFace = Typeface.DEFAULT;
        }
        
        //layout: game title
        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        LinearLayout.LayoutParams ivTitleLayoutParams = new LinearLayout.LayoutParams(
      			  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // At scale 0.5 the title gets (int) 55.0 = 55 px above and (int) 57.5 = 57 px below,
        // because the casts truncate.
        ivTitleLayoutParams.setMargins(0, (int) (110 * getDisplayScale), 0, (int) (115 * getDisplayScale));
        ivTitleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        Bitmap ivTitleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title);
        // The decoded bitmap is replaced by the scaled one. At scale 0.5 it becomes 490 by 54
        // pixels, since 109 * 0.5 = 54.5 is truncated.
        ivTitleBitmap = Bitmap.createScaledBitmap(ivTitleBitmap, (int) (980 * getDisplayScale), (int) (109 * getDisplayScale), true);
        
        ivTitle.setImageBitmap(ivTitleBitmap);
        ivTitle.setLayoutParams(ivTitleLayoutParams);
        
        //layout: menu buttons
        buttonStart = (ImageView) findViewById(R.id.ivButtonStart);
        buttonPreferences = (ImageView) findViewById(R.id.ivButtonPreferences);
        buttonMoreApps = (ImageView) findViewById(R.id.ivButtonMoreApps);
        buttonAbout = (ImageView) findViewById(R.id.ivButtonAbout);
        buttonRate = (ImageView) findViewById(R.id.ivButtonRate);
        buttonExit = (ImageView) findViewById(R.id.ivButtonExit);
        //layout: menu buttons layout params
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by all six buttons: centred horizontally with a bottom gap
        // of 60 px at 1080 width, or 30 px at scale 0.5.
        buttonLayoutParams.setMargins(0, 0, 0, (int) (60 * getDisplayScale));
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        //buttonStart
        buttonStart.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        // Each button gets its label drawn in the up colours, a click action and a touch listener
        // that swaps in the pressed look.
        buttonStart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	Intent intent = new Intent(context, RadarActivity.class);
    		startActivity(intent);
        	}
        });
        // ACTION_DOWN draws a new bitmap in the pressed colours, and ACTION_UP or ACTION_CANCEL
        // draws one in the normal colours. Returning false leaves the event unconsumed, so the
        // click listener still fires on release.
        buttonStart.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	buttonStart.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonDownColor, layoutButtonDownBgcolor));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	buttonStart.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
            return false;
        }});
        buttonStart.setLayoutParams(buttonLayoutParams);
        //buttonPreferences
        buttonPreferences.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonPreferences.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent = new Intent(context, PrefsActivity.class);
			startActivity(intent);
            }   
        });
        buttonPreferences.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	buttonPreferences.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonDownColor, layoutButtonDownBgcolor));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	buttonPreferences.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
            return false;
        }});
        buttonPreferences.setLayoutParams(buttonLayoutParams);
        //buttonMoreApps
        buttonMoreApps.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonMoreApps.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// Opened here without the QuitApp extra, unlike the launch from the quit dialog.
			Intent intent = new Intent(context, MoreGamesActivity.class);
			startActivity(intent);
            }
        });
        buttonMoreApps.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	buttonMoreApps.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonDownColor, layoutButtonDownBgcolor));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	buttonMoreApps.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
            return false;
        }});
        buttonMoreApps.setLayoutParams(buttonLayoutParams);
        //buttonAbout
        buttonAbout.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonAbout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	Intent intent = new Intent(context, AboutActivity.class);
    		startActivity(intent);
        	}
        });
        buttonAbout.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	buttonAbout.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonDownColor, layoutButtonDownBgcolor));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	buttonAbout.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
            return false;
        }});
        buttonAbout.setLayoutParams(buttonLayoutParams);
        //buttonRate
        buttonRate.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        buttonRate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	// Same store link as the rating dialog in onCreate.
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
    		MainActivity.this.startActivity(intent);
        	}
        });
        buttonRate.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	buttonRate.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonDownColor, layoutButtonDownBgcolor));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	buttonRate.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
            return false;
        }});
        buttonRate.setLayoutParams(buttonLayoutParams);
        //buttonExit
        buttonExit.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        // Exit does not finish directly; it opens the same quit dialog as the back key.
        buttonExit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	quitApp();
        	}
        });
        buttonExit.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	buttonExit.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonDownColor, layoutButtonDownBgcolor));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	buttonExit.setImageBitmap(drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
            return false;
        }});
        buttonExit.setLayoutParams(buttonLayoutParams);
        //end menu buttons
		
        //MyAdManager
        myAdManager.onResume();
	}
	
	/**
	 * Only logs and forwards to the ad manager; the menu bitmaps are kept until onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause MainActivity");

		//MyAdManager
    	myAdManager.onPause();
	}
	
	/**
	 * Each of the seven views is torn down in the same steps: keep its drawable, detach it from
	 * the view, null the field, then recycle the bitmap. Detaching first means no view is left
	 * drawing a recycled bitmap, and the nulled field makes a second onStop without an onResume in
	 * between skip the block.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop MainActivity");
		
		//MyAdManager
    	myAdManager.onStop();
		
		//dispose layout elements
		//layout: game title
		if (ivTitle != null) {
	        // The cast holds because onResume set this image with setImageBitmap, which wraps it
	        // in a BitmapDrawable.
	        BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
	        ivTitle.setImageBitmap(null);
	        ivTitle.setImageDrawable(null);
	        ivTitle = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                // The isRecycled check keeps recycle from running twice on the same bitmap.
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
        //layout: menu buttons
        if (buttonStart != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonStart.getDrawable();
	        buttonStart.setImageBitmap(null);
	        buttonStart.setImageDrawable(null);
	        buttonStart = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
        if (buttonPreferences != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonPreferences.getDrawable();
	        buttonPreferences.setImageBitmap(null);
	        buttonPreferences.setImageDrawable(null);
	        buttonPreferences = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
        if (buttonMoreApps != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonMoreApps.getDrawable();
	        buttonMoreApps.setImageBitmap(null);
	        buttonMoreApps.setImageDrawable(null);
	        buttonMoreApps = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
        // buttonRate is handled before buttonAbout; the order doesn't matter, since each block
        // touches only its own view.
        if (buttonRate != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonRate.getDrawable();
	        buttonRate.setImageBitmap(null);
	        buttonRate.setImageDrawable(null);
	        buttonRate = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
        if (buttonAbout != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonAbout.getDrawable();
	        buttonAbout.setImageBitmap(null);
	        buttonAbout.setImageDrawable(null);
	        buttonAbout = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
	        	if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
        if (buttonExit != null) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonExit.getDrawable();
	        buttonExit.setImageBitmap(null);
	        buttonExit.setImageDrawable(null);
	        buttonExit = null;
	        if (tmpBitmapDrawable != null) {
	        	Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                	tmpBitmap.recycle();
                }
	        }
        }
	}
	
	@Override
	protected void onDestroy() {
		// Only logs and forwards to the ad manager's onDestroy.
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MainActivity");
		
		//MyAdManager
		myAdManager.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The ad manager writes into the same outState after super has saved the view hierarchy
		// state.
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MainActivity");
		
		//MyAdManager
		myAdManager.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The ad manager reads the bundle before super restores the view state.
		Log.i(APP_TAG, "onRestoreInstanceState MainActivity");

		//MyAdManager
		myAdManager.onRestoreInstanceState(savedInstanceState);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Draws a rounded button with a centred label into a new ARGB_8888 bitmap that the caller
	 * owns. The bitmap is the screen width minus 110 scaled px wide and 120 scaled px high; at
	 * width 540 (scale 0.5) that is 540 - 55 = 485 by 60. Each call allocates a new bitmap.
	 */
	public Bitmap drawButton(String string, String bordercolor, String backgroundcolor) {
		Bitmap bitmap = Bitmap.createBitmap(getDisplayWidth - (int) (110 * getDisplayScale), (int) (120 * getDisplayScale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setTypeface(layoutFontFace);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true); //Anti-aliasing smooths out the edges of what is being drawn, softens colour changes but is slower to draw.
		//the background:
		paint.setColor(Color.parseColor(bordercolor));
		//create rect. the outer border is the same as the inner rect but 1px larger on each side
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);
		// Filling the inset rect with the background colour leaves a 1 px ring of the border
		// colour. The 12 px corner radius is not scaled.
		paint.setColor(Color.parseColor(backgroundcolor));
		canvas.drawRoundRect(new RectF(1, 1, bitmap.getWidth() -1, bitmap.getHeight() -1), 12, 12, paint);
		//create text
		paint.setColor(Color.parseColor(bordercolor));
		// The label uses the border colour at alpha 200 out of 255.
		paint.setAlpha(200);
		// 72 px at 1080 width, 36 px at scale 0.5.
		paint.setTextSize(72 * getDisplayScale);
		paint.setFakeBoldText(false);
		// With Align.CENTER the x value is the text's horizontal centre. The y value is the
		// baseline: 84 of 120 px at scale 1, or 42 of 60 at scale 0.5.
		canvas.drawText(string, bitmap.getWidth() / 2, 84 * getDisplayScale, paint);
		
		return bitmap;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super, so the default finish doesn't happen; the quit dialog decides
		// instead, and false is returned. Other keys keep their default handling and result.
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			//user pressed back key. quit the app
			quitApp();
		} else {
			//user pressed some other key -> call super method
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Shows a three-choice dialog. Yes opens MoreGamesActivity with QuitApp set to true and
	 * finishes this activity, No thanks just finishes, and Cancel only logs while the dialog
	 * closes.
	 */
	public void quitApp() {
		//user pressed back key (or got the idea to exit the app)
		//let the user quit the app:
    	//set up quit dialog
    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
    	builder.setTitle(getResources().getString(R.string.dialog_quitapp));
    	builder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion));
    	builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	        //load more apps
    	    	Log.d(APP_TAG, "load more apps (user clicked yes)");
    	    	//Intent
    	    	Intent intent = new Intent(context, MoreGamesActivity.class);
            	// This extra is set only on this path; the other MoreGamesActivity launches in
            	// this class don't set it.
            	intent.putExtra("QuitApp", true);
    	    	startActivity(intent);
    	    	MainActivity.this.finish();
    			// Passing 0, 0 turns off the transition animation for this switch.
    			overridePendingTransition(0, 0);
    	    }
    	});
    	builder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface arg0, int arg1) {
    	        //quit app
    	    	Log.d(APP_TAG, "quit app");
    	    	MainActivity.this.finish();
    	    }
    	});
    	builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface arg0, int arg1) {
    	    	//cancel quit
    	    	Log.d(APP_TAG, "cancel quit");
    	    }
    	});
    	// show builds and displays the dialog in one step; it is reached from both the back key
    	// and the Exit button.
    	builder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Creates the optionsmenu (menu-button)
		getMenuInflater().inflate(R.menu.defaultmenu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

    /**
     * Returns true for every item, including ids not listed in the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	//Handle menu item selection
        switch (item.getItemId()) {
            case R.id.menu_sharefriends:
                // intent is declared in this case and reused by the later cases, because all cases
                // share one switch scope.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink) );
                // The chooser lets the user pick the sharing app, with share_via as its title.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
                break;
            case R.id.menu_moreapps:
                intent = new Intent(this, MoreGamesActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_rateapp:
            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }
    
}
