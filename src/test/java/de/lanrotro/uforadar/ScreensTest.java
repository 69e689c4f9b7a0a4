/*
 * Robolectric tests of the settings, more-apps and about screens. The settings test checks five
 * checkbox keys and their defaults, changes two of them by clicking list rows, reads them back
 * from the default shared preferences and then opens a radar that must follow them. The more-apps
 * and about tests check page loading, the offline fallback and scaling, and which ad type each
 * screen requests at which moment, read from the ad log lines.
 */
package de.lanrotro.uforadar;

import static de.lanrotro.uforadar.TestSupport.adRequests;
import static de.lanrotro.uforadar.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Settings, more apps and about. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static void pressBack(android.app.Activity screen) {
        // Sends both the down and the up event, so the back key is handled whether a screen reacts
        // on the press or on the release.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void settingsStoreFiveCheckboxesThatTheRadarReads() throws Exception {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        String[] keys = {"app_prefs_general_beep", "app_prefs_general_vibrate", "app_prefs_general_compass",
                "app_prefs_general_compassnorth", "app_prefs_general_morepoints"};
        // Only the beep and vibrate checkboxes start checked.
        boolean[] defaults = {true, true, false, false, false};
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference checkbox = (CheckBoxPreference) screen.getPreference(i);
            assertEquals(keys[i], checkbox.getKey());
            assertEquals(defaults[i], checkbox.isChecked());
        }

        ListView list = settings.findViewById(android.R.id.list);
        // Clicking rows 0 and 2 goes through the preference framework, which turns beep off and
        // compass on and saves both to the default shared preferences.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("app_prefs_general_beep", true));
        assertTrue(prefs.getBoolean("app_prefs_general_compass", false));

        // the radar now keeps silent and asks for the compass
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = controller.get();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // With the compass on, the activity itself is registered as a sensor listener.
        assertTrue(shadowOf(sensors).hasListener(radar));
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        ImageView layer = radar.findViewById(R.id.ivRadarPoints);
        idleUntil(() -> layer.getDrawable() != null);
        // With beep off, the first tick plays no tone.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void moreAppsLoadsTheDevelopersPageFallsBackOfflineAndBackRequestsAnAd() throws Exception {
        MoreGamesActivity moreApps = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
        WebView browser = moreApps.findViewById(R.id.wvBrowser);
        String page = app.getString(R.string.app_moreappsbydeveloper);
        // The page loaded first is the developer's page from the string resource.
        assertEquals(page, shadowOf(browser).getLastLoadedUrl());

        // A simulated load error for that page must make the client load the bundled offline page
        // and show a toast.
        shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "net::ERR_CONNECTION_REFUSED", page);
        assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
        // Opening the asset proves that the offline page the browser was sent to is bundled; open
        // throws if it is missing.
        moreApps.getAssets().open("html/offline.html").close();
        assertEquals(app.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());
        assertTrue(adRequests().isEmpty());

        // Back on a normal visit requests ad 2 and finishes the screen.
        pressBack(moreApps);
        assertEquals(List.of("ad request: type 2 in MoreGamesActivity"), adRequests());
        assertTrue(moreApps.isFinishing());
    }

    @Test
    public void moreAppsOnQuitRequestsTheAdAtOnceAndBackDoesTheDefault() {
        // With the QuitApp extra, ad 2 is requested on opening, and back then finishes the screen
        // without a second request.
        Intent quit = new Intent(app, MoreGamesActivity.class).putExtra("QuitApp", true);
        MoreGamesActivity moreApps = Robolectric.buildActivity(MoreGamesActivity.class, quit).setup().get();
        assertEquals(List.of("ad request: type 2 in MoreGamesActivity"), adRequests());
        pressBack(moreApps);
        assertTrue(moreApps.isFinishing());
        assertEquals(1, adRequests().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutScalesTitleAndTextToTheScreenAndBackRequestsAnAd() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Bitmap title = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.ivTitle)).getDrawable()).getBitmap();
        assertEquals(980, title.getWidth());
        assertEquals(109, title.getHeight());
        TextView text = about.findViewById(R.id.tvAbout);
        assertEquals(app.getString(R.string.about_text), text.getText().toString());
        assertEquals(144f, text.getTextSize(), 0.01f);

        // the text's end can be scrolled into the window
        ScrollView scroller = (ScrollView) text.getParent();
        // Scrolling by the text's full height must bring its bottom edge inside the decor view, so
        // no part of the text is out of reach.
        scroller.scrollTo(0, text.getHeight());
        int[] at = new int[2];
        text.getLocationInWindow(at);
        assertTrue(at[1] + text.getHeight() <= about.getWindow().getDecorView().getHeight());

        pressBack(about);
        assertTrue(about.isFinishing());
        // About requests ad 0 on opening and ad 2 on back, in that order.
        assertEquals(List.of("ad request: type 0 in AboutActivity", "ad request: type 2 in AboutActivity"), adRequests());
    }
}
