/*
 * Robolectric tests of the radar screen that drive its timer ticks by hand. Reflection swaps in a
 * TickRandom and writes radarPoints and radarTimerTick, and the main looper then runs the tick.
 * Each point is five ints, used here as a life in ms that each tick lowers by the time passed,
 * then x, y, and the x and y step per tick; all-zero rows are empty slots. Results are read back
 * from the points array, the drawn bitmap layer, the played tones, the vibration length and the ad
 * log lines.
 */
package de.lanrotro.uforadar;

import static de.lanrotro.uforadar.TestSupport.adRequests;
import static de.lanrotro.uforadar.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    /** Answers the odds of a new point as told and every other draw with the middle of its range; keeps the bounds asked. */
    private static class TickRandom extends Random {
        /**
         * Every bound passed to nextInt, in the order asked.
         */
        final List<Integer> bounds = new ArrayList<>();
        private final boolean newPoint;

        TickRandom(boolean newPoint) {
            this.newPoint = newPoint;
        }

        @Override
        public int nextInt(int bound) {
            bounds.add(bound);
            // The first draw decides whether a new point appears: 0 grants it and bound - 1
            // refuses it. Every later draw returns bound / 2, so with bound 20 the odds draw is at
            // index 0 and later values land mid-range.
            return bounds.size() > 1 ? bound / 2 : newPoint ? 0 : bound - 1;
        }
    }

    /** Counts the tone generators made and released. */
    @Implements(ToneGenerator.class)
    public static class CountingToneGenerator {
        /**
         * Static because Robolectric creates the shadow instances; the test that uses them zeroes
         * the counters first.
         */
        static int made, released;

        @Implementation
        protected void __constructor__(int streamType, int volume) {
            made++;
        }

        @Implementation
        protected void release() {
            released++;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<RadarActivity> controller;
    private RadarActivity radar;

    @After
    public void leaveTheRadar() {
        // Runs the rest of the lifecycle so every test ends with the activity destroyed;
        // controller is still null when a test never opened the radar.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open(TickRandom random) throws Exception {
        controller = Robolectric.buildActivity(RadarActivity.class).setup();
        radar = controller.get();
        // Set after setup(), so only draws made by later ticks go through the TickRandom.
        field("random").set(radar, random);
    }

    private static void idleFor(int ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, which is how delayed
        // ad requests and ticks are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Field field(String name) throws NoSuchFieldException {
        Field field = RadarActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private int[][] points() throws Exception {
        return (int[][]) field("radarPoints").get(radar);
    }

    private int radarSize() throws Exception {
        return field("radarSize").getInt(radar);
    }

    /** Starts the radar with these points, aged by agedMs at the first tick, and runs that tick. */
    private void startWith(int[][] points, long agedMs) throws Exception {
        // The start button is clicked first, so whatever starting sets up is overwritten by these
        // points before the first tick runs.
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        field("radarPoints").set(radar, points);
        // A last tick agedMs in the past makes the first tick see that much time elapsed, so each
        // life drops by at least agedMs.
        field("radarTimerTick").setLong(radar, System.currentTimeMillis() - agedMs);
        ImageView layer = radar.findViewById(R.id.ivRadarPoints);
        // The points layer has a drawable only after a tick has drawn it.
        idleUntil(() -> layer.getDrawable() != null);
    }

    private long lastToneMs() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).duration().toMillis();
    }

    private static long vibratedMs() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds();
    }

    @Test
    public void radarSweepsMovesPointsBeepsAndStopsByButtonOrTap() throws Exception {
        open(new TickRandom(false));
        // Idling 2500 ms lets the delayed ad of type 1 from opening pass, and the cleared log then
        // holds only what the stop requests.
        idleFor(2500);
        ShadowLog.clear();
        int middle = radarSize() / 2;
        // One live point at the centre with step 3, 4, aged 1000 ms; the other two slots are
        // empty.
        startWith(new int[][] {{5000, middle, middle, 3, 4}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, 1000);
        ImageView scanner = radar.findViewById(R.id.ivRadarScanner);
        assertNotNull(scanner.getAnimation());
        assertNotNull(scanner.getDrawable());
        int[] point = points()[0];
        // 5000 - 1000 gives at most 4000, and the lower bound allows up to 500 ms more of real
        // time to pass before the tick.
        assertTrue(point[0] > 3500 && point[0] <= 4000);
        assertArrayEquals(new int[] {middle + 3, middle + 4, 3, 4}, new int[] {point[1], point[2], point[3], point[4]});
        // A tick that adds no point plays a 100 ms tone and vibrates for 20 ms.
        assertEquals(100, lastToneMs());
        assertEquals(20, vibratedMs());

        // A tap on the background stops the radar: the animation goes, the points layer is left
        // with a null bitmap, and ad type 1 follows only after a delay of at most 1250 ms.
        radar.findViewById(R.id.ivRadarBackground).performClick();
        assertNull(scanner.getAnimation());
        assertNull(((BitmapDrawable) ((ImageView) radar.findViewById(R.id.ivRadarPoints)).getDrawable()).getBitmap());
        assertTrue(adRequests().isEmpty());
        idleFor(1250);
        assertEquals(List.of("ad request: type 1 in RadarActivity"), adRequests());

        // Another tap starts the radar again, and the start button then stops it, so both act as
        // toggles.
        radar.findViewById(R.id.ivRadarBackground).performClick();
        assertNotNull(scanner.getAnimation());
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        assertNull(scanner.getAnimation());
    }

    @Test
    public void tickExpiresOldPointsAndPointsThatLeaveTheCircle() throws Exception {
        open(new TickRandom(false));
        int size = radarSize();
        int middle = size / 2;
        // Point 0 has 800 ms left but is aged 1000, so it expires; point 1 starts 3 px from the
        // right edge stepping 10 to the right, so it leaves the circle; point 2, near the top with
        // no step, stays. Points that are removed become all-zero rows.
        startWith(new int[][] {{800, middle, middle, 0, 0}, {5000, size - 3, middle, 10, 0}, {5000, middle, 2, 0, 0}}, 1000);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, points()[0]);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, points()[1]);
        assertEquals(middle, points()[2][1]);
        assertEquals(100, lastToneMs());
    }

    @Test
    public void tickAddsANewPointInsideTheCircleWithALongBeepAndBuzz() throws Exception {
        TickRandom random = new TickRandom(true);
        open(random);
        int size = radarSize();
        startWith(new int[][] {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, 0);
        // An odds bound of 20 applies with more points off; the compass test, with more points on,
        // sees 10.
        assertEquals(20, (int) random.bounds.get(0));
        int[] point = points()[0];
        // Every draw after the first returns bound / 2, so a life of 2500 plus a draw below 17500
        // comes to 8750 + 2500 = 11250, and x lands within 1 px of the centre.
        assertEquals(17500 / 2 + 2500, point[0]);
        assertEquals(size / 2, point[1], 1);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, points()[1]);
        // A new point gets the longer beep of 250 ms and 40 ms of vibration.
        assertEquals(250, lastToneMs());
        assertEquals(40, vibratedMs());
    }

    @Test
    @Config(shadows = CountingToneGenerator.class)
    public void eachBeepReleasesTheGeneratorBeforeItAndLeavingReleasesTheLast() throws Exception {
        CountingToneGenerator.made = CountingToneGenerator.released = 0;
        open(new TickRandom(false));
        // The first tick's beep makes one generator.
        startWith(new int[][] {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, 0);
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        ImageView layer = radar.findViewById(R.id.ivRadarPoints);
        // After a stop and a start, the next tick's beep makes a second generator and releases the
        // first: 2 made and 1 released.
        idleUntil(() -> ((BitmapDrawable) layer.getDrawable()).getBitmap() != null);
        assertEquals(2, CountingToneGenerator.made);
        assertEquals(1, CountingToneGenerator.released);
        // Pausing and stopping releases the last generator.
        controller.pause().stop();
        assertEquals(2, CountingToneGenerator.released);
    }

    @Test
    public void aTickPostedJustBeforeAStopByButtonOrByLeavingFindsTheRadarStopped() throws Exception {
        open(new TickRandom(false));
        ImageView layer = radar.findViewById(R.id.ivRadarPoints);
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        // The sleep lets real time pass so a tick is due. The stop click comes before the looper
        // is drained, so the waiting tick runs after the stop and must leave the layer's bitmap
        // null.
        Thread.sleep(500);
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((BitmapDrawable) layer.getDrawable()).getBitmap());

        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        Thread.sleep(500);
        // Leaving through pause and stop clears the layer's drawable entirely, rather than leaving
        // a null bitmap as the button stop does.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(layer.getDrawable());
    }

    @Test
    public void adsComeAtOnceOrAfterTheirDelay() throws Exception {
        open(new TickRandom(false));
        // Opening requests ad 0 at once; ad 1 follows within 2500 ms.
        assertEquals(List.of("ad request: type 0 in RadarActivity"), adRequests());
        idleFor(2500);
        assertEquals(List.of("ad request: type 0 in RadarActivity", "ad request: type 1 in RadarActivity"), adRequests());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1080dp-h1920dp")
    public void compassTurnsThePointsByTheHeadingAndDrawsNorth() throws Exception {
        // Turns on the compass, the north mark and more points, so the odds bound becomes 10.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_prefs_general_compass", true)
                .putBoolean("app_prefs_general_compassnorth", true).putBoolean("app_prefs_general_morepoints", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        TickRandom random = new TickRandom(false);
        open(random);
        // lying flat, with magnetic north to the device's right: the heading is 270 degrees
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {30, 0, -40}).build());
        }
        int size = radarSize();
        int middle = size / 2;
        // One point middle/2 above the centre with no step.
        startWith(new int[][] {{5000, middle, middle / 2, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, 0);
        assertEquals(10, (int) random.bounds.get(0));

        Bitmap layer = ((BitmapDrawable) ((ImageView) radar.findViewById(R.id.ivRadarPoints)).getDrawable()).getBitmap();
        // At heading 270 the point is not drawn in its own spot but turned to middle + middle/2 on
        // the horizontal middle line, to the right of the centre.
        assertEquals(0, layer.getPixel(middle, middle / 2));
        assertEquals(0xFF, Color.green(layer.getPixel(middle + middle / 2, middle)));
        // North is drawn in red 8 px inside the right edge rather than at the top.
        assertEquals(0, layer.getPixel(middle, 8));
        assertEquals(0xFFFF0000, layer.getPixel(size - 8, middle));
    }
}
