/*
 * A process-wide singleton that turns raw sensor angles into the nearest quarter turn and notifies
 * listeners only when that quarter changes. The sensor listener is enabled while at least one
 * listener is registered and disabled when the last one leaves.
 */
package util;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

/**
 * Reports the device orientation, snapped to 0/90/180/270 degrees, to registered listeners.
 */
public class OrientationManager {
    public interface OrientationListener {
        void onOrientationChange(int degrees);
    }

    private static OrientationManager instance;

    private final ArrayList<OrientationListener> listeners = new ArrayList<>();
    private final OrientationEventListener eventListener;
    private int lastDegrees = -1;

    private OrientationManager() {
        eventListener = new OrientationEventListener(RadioTelveniaApplication.getAppContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                // Adding 45 before dividing rounds to the nearest quarter: 350 gives 395 / 90 = 4,
                // and 4 % 4 = 0, so 0 degrees; 100 gives 145 / 90 = 1, so 90.
                int degrees = (orientation + 45) / 90 % 4 * 90;
                if (degrees != lastDegrees) {
                    lastDegrees = degrees;
                    // Iterates over a copy so a listener may remove itself during the callback
                    // without a ConcurrentModificationException.
                    for (OrientationListener listener : new ArrayList<>(listeners)) {
                        listener.onOrientationChange(degrees);
                    }
                }
            }
        };
    }

    public static synchronized OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    public void addListener(OrientationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        eventListener.enable();
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            eventListener.disable();
            // Reset so the first reading after the next enable is reported even when it equals the
            // last one.
            lastDegrees = -1;
        }
    }
}
