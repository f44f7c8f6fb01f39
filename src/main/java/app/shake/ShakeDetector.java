/*
 * Detects shakes from accelerometer events. Each event whose magnitude minus gravity reaches
 * THRESHOLD counts as a jolt, and jolts closer than WINDOW_MILLIS apart add to a running count.
 * The third one posts shakeRunnable to the main-thread handler, which calls the listener. A
 * pending resetRunnable clears the count when no jolt follows in time. The counters are volatile
 * because sensor events and the reset runnable may run on different threads.
 */
package app.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts strong accelerations on a background thread and tells the listener, on the main thread,
 * when enough of them come close together. The owner registers this with the accelerometer
 * (sensor, sensorManager) and unregisters it; release ends the background thread.
 */
public final class ShakeDetector implements SensorEventListener {

    public interface Listener {
        /**
         * Called on a shake; the return value is ignored.
         */
        boolean performDefaultCustomAction();
    }

    /**
     * Acceleration beyond gravity, in m/s², that counts as one jolt.
     */
    public static final float THRESHOLD = 13f;

    /**
     * Jolts needed, each within WINDOW_MILLIS of the previous one.
     */
    public static final int JOLTS = 3;

    public static final long WINDOW_MILLIS = 500L;

    public final Listener listener;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final HandlerThread sensorThread = new HandlerThread("ShakeDetector");

    /**
     * Handler on the background thread's looper; it can be made only after the thread has started.
     */
    public final Handler sensorHandler;

    public final int maxReportLatencyUs = 100_000;

    public Sensor sensor;

    public SensorManager sensorManager;

    /**
     * Jolts in the current run; set back to 0 by resetRunnable or when a shake fires.
     */
    public volatile int jolts;

    /**
     * uptimeMillis of the last jolt; it starts at 0, so the first jolt normally starts a new run.
     */
    public volatile long lastJolt;

    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            jolts = 0;
        }
    };

    public final Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            listener.performDefaultCustomAction();
        }
    };

    public ShakeDetector(Listener listener, Context context) {
        this.listener = listener;
        // The thread has to be started before getLooper returns its looper.
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Length of the acceleration vector minus standard gravity; a device at rest gives about
        // 0.
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (acceleration < THRESHOLD) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example: jolts at 0, 300 and 700 ms count 1, 2 and 3 and fire; any gap over 500 ms
        // starts again at 1.
        jolts = now - lastJolt > WINDOW_MILLIS ? 1 : jolts + 1;
        lastJolt = now;
        // Each jolt cancels the pending reset, so the count clears only after a quiet
        // WINDOW_MILLIS.
        handler.removeCallbacks(resetRunnable);
        if (jolts >= JOLTS) {
            jolts = 0;
            handler.post(shakeRunnable);
        } else {
            handler.postDelayed(resetRunnable, WINDOW_MILLIS);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Ends the background thread and waits for it.
     */
    public void release() throws InterruptedException {
        handler.removeCallbacks(resetRunnable);
        handler.removeCallbacks(shakeRunnable);
        // quitSafely lets messages already due finish, then join waits for the thread to end.
        sensorThread.quitSafely();
        sensorThread.join();
    }
}
