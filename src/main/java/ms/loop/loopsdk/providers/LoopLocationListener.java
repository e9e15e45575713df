package ms.loop.loopsdk.providers;

import android.location.Location;
import android.location.LocationListener;

/**
 * The app registers it with LocationManager.requestLocationUpdates; it keeps the last fix.
 */
public class LoopLocationListener implements LocationListener {
    /**
     * The field is static, so one fix is shared by all listeners and outlives a test. SignalTest
     * resets it by reflection.
     */
    private static Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    /**
     * Returns null before any fix.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }
}
