/*
 * Robolectric tests of the main menu, launched as the launcher would launch it, with a local
 * python3 http.server serving the stubs directory for the new-app check. Each test first writes
 * the start counter, the cookie consent and the last new-app check time into app_prefs through
 * launch(). It then builds MainActivity through its full setup and reads back preferences, dialogs
 * from ShadowAlertDialog, started intents and ad log lines. The server starts once for the class,
 * its readiness is awaited by polling the port, and it is destroyed after the last test.
 */
package de.lanrotro.uforadar;

import static de.lanrotro.uforadar.TestSupport.adRequests;
import static de.lanrotro.uforadar.TestSupport.idleAfterAWhile;
import static de.lanrotro.uforadar.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import de.lanrotro.uforadar.helper.MyNewAppsChecker;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The main menu, as the launcher starts it, with the developer's server of stubs/ running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The new-app test expects this server's stubs/newapps.json, and the bad-JSON case builds its
     * URL from this port.
     */
    private static final int STUB_PORT = 8765;
    private static Process stubServer;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appPrefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    /**
     * Seconds since the epoch, in the same int form that MyNewAppsChecker stores in appLastNewMsg;
     * the assertions allow 5 seconds of drift from it.
     */
    private final int now = (int) (System.currentTimeMillis() / 1000);

    @BeforeClass
    public static void startStubServer() throws Exception {
        stubServer = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(STUB_PORT), "--bind", "127.0.0.1", "--directory", "stubs")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times at 50 ms, about 5 seconds in all, and returns as soon as a socket
        // connects.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", STUB_PORT)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        // Throwing from a BeforeClass method fails every test in the class at once.
        throw new IllegalStateException("the stub server did not start");
    }

    @AfterClass
    public static void stopStubServer() {
        // Ends the python process so the port is free again.
        stubServer.destroy();
    }

    /** Starts the app from the launcher after the given number of starts. */
    private MainActivity launch(int startsBefore, boolean cookiesAccepted, int lastNewAppCheck) {
        // commit() writes synchronously, so the values are in place before the activity reads them
        // during setup().
        appPrefs.edit().putInt("appStartCounter", startsBefore).putBoolean("appAcceptCookies", cookiesAccepted)
                .putInt("appLastNewMsg", lastNewAppCheck).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the dialogs, counters
        // and posted work of the start exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static int borderColor(ImageView button) {
        // Samples the pixel in the middle column of the top row of the button image; comparing
        // exact colours like this relies on the class's native graphics mode.
        Bitmap bitmap = ((BitmapDrawable) button.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 0);
    }

    private static void press(AlertDialog dialog, int button) {
        // After the click the main looper is drained, so whatever the click posted has run before
        // the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheMenuAndEveryScreenFromIt() {
        // A first start: no earlier starts, consent already given, and appLastNewMsg at 0.
        MainActivity menu = launch(0, true, 0);
        assertEquals(1, appPrefs.getInt("appStartCounter", 0));
        // On a first start appStartFirst and appStartLast are the same second, within 5 s of now.
        assertTrue(Math.abs(appPrefs.getInt("appStartFirst", 0) - now) < 5);
        assertEquals(appPrefs.getInt("appStartFirst", 0), appPrefs.getInt("appStartLast", -1));
        assertNotNull(((ImageView) menu.findViewById(R.id.ivTitle)).getDrawable());

        int[] buttons = {R.id.ivButtonStart, R.id.ivButtonPreferences, R.id.ivButtonMoreApps, R.id.ivButtonAbout};
        Class<?>[] screens = {RadarActivity.class, PrefsActivity.class, MoreGamesActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            ImageView button = menu.findViewById(buttons[i]);
            // Each button shows its resting border, changes on touch down and returns on cancel; a
            // cancel, unlike an up, keeps the touch from counting as a click.
            assertEquals(0xFF0C810B, borderColor(button));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertEquals(0xFFC8E6C9, borderColor(button));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
            assertEquals(0xFF0C810B, borderColor(button));

            button.performClick();
            // getNextStartedActivity consumes the intent it returns, so each loop sees only the
            // screen its own click opened.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each screen is built from the exact intent the menu sent, and it must not finish
            // itself straight away.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertFalse(screen.isFinishing());
        }

        menu.findViewById(R.id.ivButtonRate).performClick();
        assertEquals(app.getString(R.string.app_marketlink), shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.ivButtonExit).performClick();
        // Exit does not leave at once; it shows the quit question.
        assertEquals(app.getString(R.string.dialog_quitapp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void startCountsEveryStartButKeepsTheFirst() {
        // appStartFirst is set before the launch to show that a later start leaves it alone.
        appPrefs.edit().putInt("appStartFirst", 1000).commit();
        // Four earlier starts make this the fifth; appLastNewMsg set to now keeps the new-app
        // dialog away, as the once-per-day test shows.
        launch(4, true, now);
        assertEquals(5, appPrefs.getInt("appStartCounter", 0));
        assertEquals(1000, appPrefs.getInt("appStartFirst", 0));
        assertTrue(Math.abs(appPrefs.getInt("appStartLast", 0) - now) < 5);
    }

    @Test
    public void adConsentIsAskedUntilAcceptedAndThenAdZeroComes() {
        // Consent is not yet given, so the question must appear and no ad may be requested before
        // it is answered.
        launch(0, false, now);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_acceptcookies_question), shadowOf(question).getMessage());
        assertTrue(adRequests().isEmpty());
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertTrue(appPrefs.getBoolean("appAcceptCookies", false));
        // Accepting stores the consent and requests ad type 0 right away.
        assertEquals(List.of("ad request: type 0 in MainActivity"), adRequests());

        // Resetting the dialog shadow and clearing the log lets the second start be judged on its
        // own.
        ShadowAlertDialog.reset();
        ShadowLog.clear();
        // Built on the preferences the first start left: consent is now stored, so no question
        // comes and ad 0 is requested at once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("ad request: type 0 in MainActivity"), adRequests());
    }

    @Test
    public void ratingIsAskedOnStartsTenTwentyAndThirtyOnly() throws Exception {
        // Nine earlier starts make this the tenth start, which brings the rating question;
        // appLastNewMsg at 0 would otherwise let the new-app check run.
        MainActivity tenth = launch(9, true, 0);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_ratemarket_question), shadowOf(rating).getMessage());
        press(rating, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.app_marketlink), shadowOf(tenth).getNextStartedActivity().getDataString());
        // on a rating start the new-app check is skipped
        idleAfterAWhile();
        // The latest dialog is still the rating one and appLastNewMsg is still 0, so no new-app
        // reply was stored or shown during the wait.
        assertEquals(rating, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, appPrefs.getInt("appLastNewMsg", -1));

        // Starts 20 and 30 ask too; answering no dismisses the question without opening the store.
        for (int startsBefore : new int[] {19, 29}) {
            MainActivity menu = launch(startsBefore, true, now);
            rating = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.dialog_ratemarket_question), shadowOf(rating).getMessage());
            press(rating, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(rating.isShowing());
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
        // Ten and thirty earlier starts make starts 11 and 31, which ask nothing, so the question
        // is tied to those exact counts and not to every count past ten.
        for (int startsBefore : new int[] {10, 30}) {
            // The reset keeps a dialog from the earlier launch from being reported as the latest.
            ShadowAlertDialog.reset();
            launch(startsBefore, true, now);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void secondStartShowsTheServersNewAppMessageOncePerDay() throws Exception {
        // Read from the same file the stub server serves, so the expected text follows whatever
        // the stub holds.
        JSONObject stubMessage = new JSONObject(Files.readString(Path.of("stubs/newapps.json")));
        // Second start with no check yet made, so the menu fetches the new-app message from the
        // stub server.
        MainActivity menu = launch(1, true, 0);
        // The dialog is posted from a background thread, so the test waits for it instead of
        // asserting at once.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(stubMessage.getString("message"), shadowOf(message).getMessage());
        // The answer stamps appLastNewMsg with the current second.
        assertTrue(Math.abs(appPrefs.getInt("appLastNewMsg", 0) - now) < 5);
        press(message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(stubMessage.getString("link"), shadowOf(menu).getNextStartedActivity().getDataString());

        // the next start on the same day asks nothing
        ShadowAlertDialog.reset();
        // Built on the preferences the first start left, with the check now dated today.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleAfterAWhile();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newAppCheckShowsNothingOfflineUnreachableOrOnBadJson() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network there is no check: no dialog comes and appLastNewMsg stays 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity menu = launch(1, true, 0);
        idleAfterAWhile();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, appPrefs.getInt("appLastNewMsg", -1));

        // A request that cannot connect ends in the logged exception before the timestamp is
        // written, so appLastNewMsg stays 0.
        new MyNewAppsChecker(menu).doRequest("http://localhost:1/newapps.json");
        idleUntil(() -> ShadowLog.getLogsForTag("de.lanrotro.uforadar").stream().anyMatch(item -> item.msg.startsWith("MyNewAppsChecker")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, appPrefs.getInt("appLastNewMsg", -1));

        // moreapps.html answers but is not JSON: the timestamp is written before parsing fails, so
        // the test waits for it, then idles longer to show that no dialog follows.
        new MyNewAppsChecker(menu).doRequest("http://localhost:" + STUB_PORT + "/moreapps.html");
        idleUntil(() -> appPrefs.getInt("appLastNewMsg", 0) > 0);
        idleAfterAWhile();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exitOrBackAsksToQuit() {
        MainActivity menu = launch(0, true, 0);
        menu.findViewById(R.id.ivButtonExit).performClick();
        // Yes on the quit question opens more apps with the QuitApp extra and finishes the menu.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent moreApps = shadowOf(menu).getNextStartedActivity();
        assertEquals(MoreGamesActivity.class.getName(), moreApps.getComponent().getClassName());
        assertTrue(moreApps.getBooleanExtra("QuitApp", false));
        assertTrue(menu.isFinishing());

        menu = launch(1, true, now);
        // Back asks the same question; the negative button keeps the menu open, and the neutral
        // one finishes it without opening more apps.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(menu.isFinishing());
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(menu.isFinishing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void optionsMenuSharesOpensMoreAppsAndRates() {
        // The menu and the about screen must offer the same three options with the same results.
        Activity[] screens = {launch(0, true, 0), Robolectric.buildActivity(AboutActivity.class).setup().get()};
        for (Activity screen : screens) {
            // A RoboMenu is passed in place of a real menu, so the items the activity inflates can
            // be counted and selected directly.
            Menu options = new RoboMenu(screen);
            assertTrue(screen.onCreateOptionsMenu(options));
            assertEquals(3, options.size());

            screen.onOptionsItemSelected(options.findItem(R.id.menu_sharefriends));
            // Sharing is wrapped in a chooser whose inner intent carries the subject and the share
            // link.
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(app.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(app.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(app.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));

            screen.onOptionsItemSelected(options.findItem(R.id.menu_moreapps));
            assertEquals(MoreGamesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            screen.onOptionsItemSelected(options.findItem(R.id.menu_rateapp));
            assertEquals(app.getString(R.string.app_marketlink), shadowOf(screen).getNextStartedActivity().getDataString());
        }
    }
}
