/*
 * Simulates a radar screen: a sweeping scanner image spins over concentric rings while a Timer
 * tick every 2500 ms ages, moves, spawns and redraws up to three blips, with optional beeps and
 * vibration. Tapping the radar or the button flips isRadarRunning, which then drives
 * setRadarRotation and setRadarPointer. Timer ticks are posted through a Handler to the UI thread,
 * so the tick code shares radarPoints and the view fields with the click handlers without locking.
 * With the compass preference on, onSensorChanged filters accelerometer and magnetometer readings
 * into azimuthLast, and bitmapRadarPoints turns the blips by it. onResume builds every bitmap and
 * listener from the current display width, and onStop tears them down again.
 */
package de.lanrotro.uforadar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.uforadar.helper.MyAdManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RadarActivity extends Activity implements SensorEventListener {
    private static final String APP_TAG = "de.lanrotro.uforadar";

    /**
     * Read once in onCreate, so a changed preference only takes effect when the activity is
     * created again.
     */
    private boolean playBeep, doVibrate, useCompass, showCompassNorth;
    private boolean showMorePoints;

    /**
     * Set in onResume. All layout sizes are written for a 1080-pixel-wide screen and multiplied by
     * getDisplayScale.
     */
    private int getDisplayWidth, getDisplayHeight, radarSize;
    private float getDisplayScale;
    private DisplayMetrics getDisplay = new DisplayMetrics();

    private Typeface layoutFontFace;
    /**
     * Parsed with Color.parseColor each time drawButton runs; the Up pair is drawn at rest and the
     * Down pair while the button is held.
     */
    private String layoutButtonUpColor = "#0C810B";
    private String layoutButtonDownColor = "#C8E6C9";
    private String layoutButtonUpBgcolor = "#000000";
    private String layoutButtonDownBgcolor = "#000000";
    private int radarCircleColor = Color.parseColor("#0C810B");
    private int radarPointColor = Color.parseColor("#76FF02");
    private int radarNorthColor = Color.parseColor("#FF0000");

    /**
     * Read and written by the click handlers and by the posted tick runnable; all of them run on
     * the UI thread.
     */
    private boolean isRadarRunning;
    private ImageView ivTitle = null, ivRadarBackground = null, ivRadarPoints = null, ivRadarScanner = null, ivRadarMiddlePoint = null, ivButtonStartRadar = null;
    private RotateAnimation rotateAnimationRadar = null;
    private Timer radarPointTimer = null;
    /**
     * Wall-clock time of the last processed tick in ms, or 0 while stopped; the next tick ages
     * each blip by the time elapsed since this value.
     */
    private long radarTimerTick = 0;
    /**
     * Used both as the scanner animation's duration and as the timer period, so each tick matches
     * one full sweep.
     */
    private final int radarRoundTime = 2500;
    private final Integer timeNow = (int) (System.currentTimeMillis() / 1000);
    /**
     * Three blip slots, each holding {remaining lifetime ms, x, y, x step, y step} in radar bitmap
     * pixels. A slot whose lifetime, x and y are all 0 is free, and the slot count caps how many
     * blips can show at once.
     */
    private int[][] radarPoints = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    private final Random random = new Random();

    private SensorManager sensorManager = null;
    private Sensor sensorAccelerometer, sensorMagnetometer;
    private long nextSensorTick = 0; // skip sensor tick updates until this time
    /**
     * The filtered values start at zero and only approach real readings after many events.
     */
    private float[] sensorValueGravity = new float[3], sensorValueGeomagnetic = new float[3];
    /**
     * azimuth is the newest heading in degrees within [0, 360); azimuthLast is what the blips are
     * drawn with and only follows azimuth once it differs by at least 1 degree.
     */
    private float azimuth = 0f, azimuthLast = 0f;

    private Vibrator vibrator = null;
    private ToneGenerator toneGenerator = null;
    /**
     * Lets the tick runnable, an inner class, fetch the vibrator service.
     */
    private Context context = this;

    private MyAdManager myAdManager = new MyAdManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(APP_TAG, "onCreate RadarActivity");

        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.radar_activity);

        // Both flags are set before myAdManager.onCreate() so they are already in place when it
        // runs.
        myAdManager.initAdTypes[0] = true;
        myAdManager.initAdTypes[1] = true;
        myAdManager.onCreate();

        // Shared Preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // Defaults: beep and vibrate on; compass, north marker and extra points off.
        playBeep = prefs.getBoolean("app_prefs_general_beep", true);
        doVibrate = prefs.getBoolean("app_prefs_general_vibrate", true);
        useCompass = prefs.getBoolean("app_prefs_general_compass", false);
        showCompassNorth = prefs.getBoolean("app_prefs_general_compassnorth", false);
        showMorePoints = prefs.getBoolean("app_prefs_general_morepoints", false);

        // Without the compass preference sensorManager stays null, so onResume registers no sensor
        // listener and bitmapRadarPoints never rotates.
        if (useCompass) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        myAdManager.loadAd(0);
        myAdManager.loadAd(1, 2500);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(APP_TAG, "onResume RadarActivity");

        // Get Display Size
        getDisplay = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(getDisplay);

        getDisplayWidth = getDisplay.widthPixels;
        getDisplayHeight = getDisplay.heightPixels;
        // Example: a 720-pixel-wide screen gives scale 0.667 and radarSize = (int) (720 - 94.67) =
        // 625; a 1080-pixel screen gives scale 1 and radarSize 938.
        getDisplayScale = getDisplayWidth / 1080f;
        radarSize = (int) (getDisplayWidth - 142 * getDisplayScale);

        // Initializes
        try {
            // If the font asset can't be loaded, the default typeface keeps drawButton working.
            layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (Exception e) {
            Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
            layoutFontFace = Typeface.DEFAULT;
        }

        // The radar always starts stopped after a resume, because onStop cancelled its timer and
        // animation.
        isRadarRunning = false;

        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTitle.setMargins(0, (int) (100 * getDisplayScale), 0, (int) (110 * getDisplayScale));
        paramsTitle.gravity = Gravity.CENTER_HORIZONTAL;
        // The title bitmap is scaled to 980 x 109 design pixels times the scale.
        Bitmap bmpTitle = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.title), (int) (980 * getDisplayScale), (int) (109 * getDisplayScale), true);
        ivTitle.setImageBitmap(bmpTitle);
        ivTitle.setLayoutParams(paramsTitle);

        ivRadarBackground = (ImageView) findViewById(R.id.ivRadarBackground);
        ivRadarBackground.setImageBitmap(bitmapRadarBackground(radarSize));
        // Tapping the radar does exactly what the start button's click does.
        ivRadarBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRadarRunning = !isRadarRunning;
                // On start this is set to now, so the immediate first tick ages blips by about 0
                // ms and time spent stopped is not counted against their lifetimes.
                radarTimerTick = isRadarRunning ? System.currentTimeMillis() : 0;

                setRadarRotation();
                setRadarPointer();

                ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));

                // Only on stop, never on start.
                if (!isRadarRunning) myAdManager.loadAd(1, 1250, 45);
            }
        });

        ivRadarPoints = (ImageView) findViewById(R.id.ivRadarPoints);

        ivRadarScanner = (ImageView) findViewById(R.id.ivRadarScanner);
        // The scanner holds no image until setRadarRotation starts it.
        ivRadarScanner.setImageBitmap(null); // prepare for later

        LinearLayout.LayoutParams paramsRadarButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRadarButton.setMargins(0, (int) (85 * getDisplayScale), 0, 0);
        paramsRadarButton.gravity = Gravity.CENTER_HORIZONTAL;

        ivButtonStartRadar = (ImageView) findViewById(R.id.ivButtonStartRadar);
        ivButtonStartRadar.setLayoutParams(paramsRadarButton);
        ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        ivButtonStartRadar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRadarRunning = !isRadarRunning;
                radarTimerTick = isRadarRunning ? System.currentTimeMillis() : 0;

                setRadarRotation();
                setRadarPointer();

                ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));

                if (!isRadarRunning) myAdManager.loadAd(1, 1250, 45);
            }
        });
        // Returning false lets the click listener still fire after ACTION_UP. ACTION_UP redraws
        // the label for the old state first, then onClick redraws it for the new one.
        ivButtonStartRadar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(!isRadarRunning ? R.string.radarscreen_buttonStartRadar_title : R.string.radarscreen_buttonStopRadar_title), layoutButtonDownColor, layoutButtonDownBgcolor));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(!isRadarRunning ? R.string.radarscreen_buttonStartRadar_title : R.string.radarscreen_buttonStopRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));
                }
                return false;
            }
        });

        ivRadarMiddlePoint = (ImageView) findViewById(R.id.ivRadarMiddlePoint);
        ivRadarMiddlePoint.setImageBitmap(bitmapRadarMiddlePoint(radarSize));

        // onStop releases the sensor manager, get it again when coming back
        if (useCompass && sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        // Non-null only when the compass preference is on.
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, sensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        }

        myAdManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(APP_TAG, "onPause RadarActivity");

        myAdManager.onPause();

        // Only the sensors stop here; a running radar timer keeps ticking until onStop.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i(APP_TAG, "onStop RadarActivity");

        myAdManager.onStop();

        // Cancelling stops new ticks from being posted; onResume creates a fresh timer on the next
        // start.
        if (radarPointTimer != null) {
            radarPointTimer.cancel();
            radarPointTimer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        // A tick that the timer posted just before this stop runs after it, and then finds the
        // radar stopped.
        isRadarRunning = false;

        if (rotateAnimationRadar != null) {
            rotateAnimationRadar.cancel();
            rotateAnimationRadar = null;
        }

        // Dropped here and fetched again in onResume; the Sensor objects from onCreate are kept
        // and registered again.
        if (sensorManager != null) {
            sensorManager = null;
        }

        // For each view the image is detached first and only then recycled, so the view never
        // draws a recycled bitmap. The view fields are nulled, so setRadarRotation returns early
        // until onResume finds them again.
        if (ivTitle != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();

            ivTitle.setImageBitmap(null);
            ivTitle.setImageDrawable(null);
            ivTitle = null;

            if (tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }

        if (ivRadarPoints != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivRadarPoints.getDrawable();

            ivRadarPoints.setImageBitmap(null);
            ivRadarPoints.setImageDrawable(null);
            ivRadarPoints = null;

            if (tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }

        if (ivRadarScanner != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivRadarScanner.getDrawable();

            ivRadarScanner.setImageBitmap(null);
            ivRadarScanner.setImageDrawable(null);
            ivRadarScanner = null;

            if (tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }

        if (ivRadarBackground != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivRadarBackground.getDrawable();

            ivRadarBackground.setImageBitmap(null);
            ivRadarBackground.setImageDrawable(null);
            ivRadarBackground = null;

            if (tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }

        if (ivButtonStartRadar != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivButtonStartRadar.getDrawable();

            ivButtonStartRadar.setImageBitmap(null);
            ivButtonStartRadar.setImageDrawable(null);
            ivButtonStartRadar = null;

            if (tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }

        // Same detach-then-recycle order as for the views above.
        if (ivRadarMiddlePoint != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivRadarMiddlePoint.getDrawable();

            ivRadarMiddlePoint.setImageBitmap(null);
            ivRadarMiddlePoint.setImageDrawable(null);
            ivRadarMiddlePoint = null;

            if (tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(APP_TAG, "onDestroy RadarActivity");

        myAdManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i(APP_TAG, "onSaveInstanceState RadarActivity");

        myAdManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        Log.i(APP_TAG, "onRestoreInstanceState RadarActivity");

        // Restores the ad manager's state before the base class restores the views.
        myAdManager.onRestoreInstanceState(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    // Sensor Listener - START
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the activity, so the filter update and the heading computation don't interleave
        // with another caller holding this lock.
        synchronized (this) {
            // low-pass filter the raw sensor values
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Low-pass filter: new = 0.97 * old + 0.03 * raw. With a steady 9.81 the value is
                // 0.29 after one event and about 95% of 9.81 after 100 events.
                sensorValueGravity[0] = 0.97f * sensorValueGravity[0] + (1 - 0.97f) * event.values[0];
                sensorValueGravity[1] = 0.97f * sensorValueGravity[1] + (1 - 0.97f) * event.values[1];
                sensorValueGravity[2] = 0.97f * sensorValueGravity[2] + (1 - 0.97f) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorValueGeomagnetic[0] = 0.97f * sensorValueGeomagnetic[0] + (1 - 0.97f) * event.values[0];
                sensorValueGeomagnetic[1] = 0.97f * sensorValueGeomagnetic[1] + (1 - 0.97f) * event.values[1];
                sensorValueGeomagnetic[2] = 0.97f * sensorValueGeomagnetic[2] + (1 - 0.97f) * event.values[2];
            }

            // After a heading change, events for the next 100 ms only update the filters.
            if (System.currentTimeMillis() >= nextSensorTick) {
                float[] R = new float[9];
                float[] I = new float[9];

                // getRotationMatrix returns false when the gravity vector is too small, as during
                // the first events while the filters are still near zero; the heading then stays
                // unchanged.
                if (SensorManager.getRotationMatrix(R, I, sensorValueGravity, sensorValueGeomagnetic)) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // orientation[0] is in radians within [-pi, pi]; adding 360 before the modulo
                    // maps e.g. -90 degrees to 270.
                    azimuth = (float) ((Math.toDegrees(orientation[0]) + 360f) % 360f);

                    // Changes under 1 degree are ignored, so the blip image doesn't turn on sensor
                    // noise; a step from 359 to 0 counts as a 359-degree change.
                    if (azimuth >= (azimuthLast + 1f) || azimuth <= (azimuthLast - 1f)) {
                        azimuthLast = azimuth;
                        nextSensorTick = System.currentTimeMillis() + 100; // skip 100 ms
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    // Sensor Listener - END

    // StartButton Design
    public Bitmap drawButton(String text, String bordercolor, String backgroundcolor) {
        // Example: on a 1080-pixel screen the button is 970 x 120 pixels.
        Bitmap bitmap = Bitmap.createBitmap(getDisplayWidth - (int) (110f * getDisplayScale), (int) (120f * getDisplayScale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setTypeface(layoutFontFace);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        paint.setColor(Color.parseColor(bordercolor));
        // The outer rectangle in the border color, overdrawn by the 1-pixel-inset background
        // rectangle, leaves a 1-pixel outline.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint); // border

        paint.setColor(Color.parseColor(backgroundcolor));
        canvas.drawRoundRect(new RectF(1, 1, bitmap.getWidth() - 1, bitmap.getHeight() - 1), 12, 12, paint); // background inside the border

        paint.setColor(Color.parseColor(bordercolor));
        // setColor resets the alpha, so the text alpha of 200 must be set after it.
        paint.setAlpha(200);
        paint.setTextSize(72 * getDisplayScale);
        paint.setFakeBoldText(false);
        // Align.CENTER centres the text on the x given; 84 design pixels is the baseline, not the
        // top.
        canvas.drawText(text, bitmap.getWidth() / 2, 84 * getDisplayScale, paint);

        return bitmap;
    }

    // Radar Background Design
    private Bitmap bitmapRadarBackground(int radarSize) {
        Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float centerXY = radarSize / 2f;
        float circleBorder = 3 * getDisplayScale;

        paint.setColor(radarCircleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleBorder);

        final int circleCount = 6;
        // Six rings evenly spaced out to the centre minus two stroke widths keep the outer stroke
        // inside the bitmap. For radarSize 938: step (469 - 6) / 6 = 77.17, so the outer ring has
        // radius 463.
        float circleRadiusPerCount = (centerXY - circleBorder * 2) / circleCount;

        for (int i = 1; i <= circleCount; i++) {
            canvas.drawCircle(centerXY, centerXY, i * circleRadiusPerCount, paint);
        }

        return bitmap;
    }

    // Radar Middle Point -> Bitmap
    private Bitmap bitmapRadarMiddlePoint(int radarSize) {
        Log.d(APP_TAG, "setRadarMiddlePoint()");

        Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Same radius as a blip: radarSize / 50, e.g. 18.76 pixels for 938.
        float radarPointRadius = (radarSize / 2f) / 25f;

        paint.setColor(radarCircleColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(radarSize / 2f, radarSize / 2f, radarPointRadius, paint);

        return bitmap;
    }

    // Radar Scanner -> Bitmap
    private Bitmap bitmapRadarScanner(int radarSize) {
        Log.d(APP_TAG, "setRadarScanner()");

        Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float h = radarSize / 2f;
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);

        // The gradient runs clockwise from fully transparent at 0 degrees to the ring color at
        // 360, giving a disc that fades into a tail; the paint's alpha of 100 also dims the shaded
        // disc.
        SweepGradient sweep = new SweepGradient(h, h, 0, radarCircleColor);
        paint.setShader(sweep);

        RectF radarScanner = new RectF();
        radarScanner.set(0, 0, radarSize, radarSize);
        canvas.drawArc(radarScanner, 0, 360, true, paint);

        paint.setShader(null);
        paint.setAlpha(255);

        return bitmap;
    }

    // Radar Points -> Bitmap
    private Bitmap bitmapRadarPoints(int radarSize) {
        Log.d(APP_TAG, "bitmapRadarPoints()");

        Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (useCompass) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Turning by the negative heading keeps blips and the north marker fixed to the world:
            // at heading 90 the canvas turns 90 degrees counterclockwise and the top marker moves
            // to the left.
            canvas.rotate(-azimuthLast, radarSize / 2, radarSize / 2); // rotate by azimuth for compass
        }

        float centerXY = radarSize / 2f;
        float radarPointRadius = centerXY / 25f;

        paint.setColor(radarPointColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(200);

        for (int i = 0; i < radarPoints.length; i++) {
            // Free slots hold zeros and fail this test, so only live blips are drawn.
            if (radarPoints[i][0] >= 1 && radarPoints[i][1] >= 1 && radarPoints[i][2] >= 1) {
                if (isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) canvas.drawCircle(radarPoints[i][1], radarPoints[i][2], radarPointRadius, paint);
            }
        }

        if (useCompass) { // draw compass north
            if (showCompassNorth) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(radarNorthColor);
                paint.setAlpha(255);
                // The north marker sits at the top centre before rotation, so after the turn it
                // points to magnetic north.
                canvas.drawCircle(radarSize / 2f, 7.5f * getDisplayScale, 10f * getDisplayScale, paint);
            }
            // Pairs with the save above, which also only happens when useCompass is set.
            canvas.restore();
        }

        return bitmap;
    }

    private void setRadarRotation() {
        Log.d(APP_TAG, "startRadarRotation()");

        // The view is null after onStop until onResume looks it up again.
        if (ivRadarScanner == null) return;

        if (isRadarRunning) {
            ivRadarScanner.setImageBitmap(bitmapRadarScanner(radarSize));

            // A previous animation is cancelled so that two rotations never run on the same view.
            if (rotateAnimationRadar != null) {
                rotateAnimationRadar.cancel();
                rotateAnimationRadar = null;
            }

            // Animate the rotation of the radar
            rotateAnimationRadar = new RotateAnimation(270, 630, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimationRadar.setInterpolator(new LinearInterpolator());
            rotateAnimationRadar.setFillAfter(true);
            rotateAnimationRadar.setRepeatMode(Animation.RESTART);
            rotateAnimationRadar.setDuration(radarRoundTime);
            rotateAnimationRadar.setRepeatCount(Animation.INFINITE);
            rotateAnimationRadar.start();

            ivRadarScanner.startAnimation(rotateAnimationRadar);
        } else {
            if (rotateAnimationRadar != null) rotateAnimationRadar.cancel();
            ivRadarScanner.clearAnimation();
            ivRadarScanner.setImageBitmap(null);
        }
    }

    private void setRadarPointer() {
        Log.d(APP_TAG, "setRadarPointer()");

        if (isRadarRunning) {
            // The Handler binds to the calling thread's looper. Since this is called from a click,
            // ticks run on the UI thread, and the Timer thread only posts them.
            final Handler handler = new Handler();

            // A second start while a timer exists does nothing, so there is only ever one timer.
            if (radarPointTimer == null) {
                Log.d(APP_TAG, "setRadarPointer(TRUE)");

                TimerTask radarPointTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isRadarRunning) {
                                    // A stop already cancelled and cleared the timer when this
                                    // tick was posted just before it.
                                    if (radarPointTimer != null) radarPointTimer.cancel();
                                    radarPointTimer = null;
                                } else {
                                    long currentTick = System.currentTimeMillis();
                                    boolean addedNewPoint = false;

                                    // Aging is skipped while radarTimerTick is 0.
                                    if (radarTimerTick >= 1) {
                                        for (int i = 0; i < radarPoints.length; i++) {
                                            // Example: a lifetime of 6000 becomes 3500, then 1000,
                                            // then -1500 over three 2500 ms ticks, and the slot is
                                            // cleared on the third.
                                            radarPoints[i][0] -= (int) (currentTick - radarTimerTick); // calculate realtime decrease

                                            if (radarPoints[i][0] >= 1) {
                                                // Steps come from nextInt and so are never negative:
                                                // blips drift only right and down until they leave
                                                // the circle and get cleared.
                                                radarPoints[i][1] += radarPoints[i][3]; // update points X
                                                radarPoints[i][2] += radarPoints[i][4]; // update points Y
                                            }

                                            // reset point array if radarPoint expired or out of circle
                                            if (radarPoints[i][0] <= 0 || !isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                                                radarPoints[i][0] = 0;
                                                radarPoints[i][1] = 0;
                                                radarPoints[i][2] = 0;
                                                radarPoints[i][3] = 0;
                                                radarPoints[i][4] = 0;
                                            }
                                        }
                                    }

                                    // nextInt(20) <= 2 hits 3 of 20 values (15%); nextInt(10) <= 2
                                    // hits 3 of 10 (30%).
                                    if (random.nextInt(showMorePoints ? 10 : 20) <= 2) { // add new point by 15% chance, 30% if "more points" enabled
                                        Log.d(APP_TAG, "generate new RadarPoint");

                                        boolean addNewPoint = true;
                                        for (int i = 0; i < radarPoints.length; i++) {
                                            // Free slots are filled in index order; once
                                            // addNewPoint turns false, later free slots are
                                            // skipped for this tick.
                                            if (addNewPoint && radarPoints[i][0] == 0 && radarPoints[i][1] == 0 && radarPoints[i][2] == 0) {
                                                // lifetime of the point between 2500 and 19999 ms
                                                radarPoints[i][0] = random.nextInt(17500) + 2500;

                                                // Example for radarSize 938: nextInt(888) + 25 gives
                                                // 25..912, keeping a 25-design-pixel margin from
                                                // each edge.
                                                radarPoints[i][1] = random.nextInt(radarSize - (int) (50 * getDisplayScale)) + (int) (25 * getDisplayScale);
                                                radarPoints[i][2] = random.nextInt(radarSize - (int) (50 * getDisplayScale)) + (int) (25 * getDisplayScale);

                                                // retry until the point lies inside the radar circle
                                                while (!isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                                                    radarPoints[i][1] = random.nextInt(radarSize - (int) (50 * getDisplayScale)) + (int) (25 * getDisplayScale);
                                                    radarPoints[i][2] = random.nextInt(radarSize - (int) (50 * getDisplayScale)) + (int) (25 * getDisplayScale);
                                                }

                                                radarPoints[i][3] = random.nextInt((int) (50 * getDisplayScale)); // points move
                                                radarPoints[i][4] = random.nextInt((int) (50 * getDisplayScale)); // points move

                                                // nextInt(10) <= 7 is 8 of 10 (80%); nextInt(15) <=
                                                // 7 is 8 of 15 (about 53%).
                                                if (random.nextInt(showMorePoints ? 15 : 10) <= 7) addNewPoint = false; // prevent too many fast added points (stop after this one by 80%, about 53% if "more points")
                                                addedNewPoint = true;
                                            }
                                        }
                                    }

                                    // Redrawn every tick, so moved, expired and new blips all show
                                    // at once.
                                    ivRadarPoints.setImageBitmap(bitmapRadarPoints(radarSize));

                                    // sound & vibration
                                    if (addedNewPoint) { // new point added
                                        if (playBeep) playTone(80, 250);

                                        if (doVibrate) {
                                            // The vibrator is fetched lazily on first use; after
                                            // that any running vibration is cancelled before the
                                            // new one starts.
                                            if (vibrator == null) {
                                                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                            } else {
                                                vibrator.cancel();
                                            }

                                            vibrator.vibrate(40);
                                        }
                                    } else {
                                        int timerSum = 0;

                                        // Aging already reset expired slots to 0, so a positive
                                        // sum means at least one blip is still alive.
                                        for (int i = 0; i < radarPoints.length; i++) timerSum += radarPoints[i][0];

                                        if (timerSum >= 1) {
                                            if (playBeep) playTone(60, 100); // no new point but active

                                            if (doVibrate) {
                                                if (vibrator == null) {
                                                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                                } else {
                                                    vibrator.cancel();
                                                }

                                                vibrator.vibrate(20);
                                            }
                                        } else {
                                            if (playBeep) playTone(40, 50); // no point was active
                                        }
                                    }

                                    // The next tick ages blips by the time since this one.
                                    radarTimerTick = currentTick;
                                }
                            }
                        });
                    }
                };

                radarPointTimer = new Timer();
                // A delay of 0 makes the first tick run at once, followed by one every 2500 ms.
                radarPointTimer.schedule(radarPointTimerTask, 0, radarRoundTime); // 2500 ms
            }
        } else {
            if (radarPointTimer != null) {
                radarPointTimer.cancel();
                radarPointTimer = null;

                // radarPoints is not reset on stop, so blips come back with their remaining
                // lifetimes on the next start.
                ivRadarPoints.setImageBitmap(null);
            }
        }
    }

    // Each beep gets its own generator for its volume. The last one is released first: its tone of
    // at most 250 ms is over by the next tick.
    private void playTone(int volume, int durationMs) {
        if (toneGenerator != null) toneGenerator.release();
        // ToneGenerator takes a volume of 0 to 100 on the alarm stream.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, durationMs);
    }

    // Radar Points are Within Radar Radius?
    private boolean isPointOnRadar(int pointX, int pointY, int radarSize) {
        // Compares squared distances to avoid a square root. Example for radarSize 938: (469, 10)
        // gives 459^2 = 210681 <= 219961, so it lies inside; (50, 50) gives 2 * 419^2 = 351122, so
        // it lies outside.
        int middlePoint = (int) (radarSize / 2f);
        return ((middlePoint - pointX) * (middlePoint - pointX)) + ((middlePoint - pointY) * (middlePoint - pointY)) <= (middlePoint * middlePoint);
    }
}
