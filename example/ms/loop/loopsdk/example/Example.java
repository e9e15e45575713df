/*
 * Runs the library the way an app would, inside Robolectric. It points LoopSDK at the test
 * application, registers LoopLocationListener with the shadowed LocationManager and feeds it one
 * GPS fix. It then bumps a counter kept by State and builds a trip/start signal, which it packs
 * and whose signature it tests against two path patterns. The fix has to arrive before
 * addLocation, which otherwise adds no location.
 */
package ms.loop.loopsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.providers.LoopLocationListener;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.State;

/**
 * What an app does with the library, run under Robolectric, which stands in for Android:
 * mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        LoopSDK.applicationContext = app;
        LoopSDK.applicationId = "com.example.trips";

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                new LoopLocationListener(), Looper.getMainLooper());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6205);
        fix.setLongitude(-122.3493);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // simulateLocation queues the update on the main looper given above; idling that looper
        // runs onLocationChanged, so the listener holds the fix from here on.
        shadowOf(Looper.getMainLooper()).idle();

        // A missing key reads as 0, so on a fresh app this stores and prints 1.
        State.set("tripsStarted", State.getInt("tripsStarted") + 1);
        System.out.println("tripsStarted: " + State.getInt("tripsStarted"));

        Signal signal = new Signal();
        signal.initialize("trip", "start", "POST");
        signal.put("mode", "driving", false);
        // True sends passengers into the encrypted data entry of pack; mode, put with false, stays
        // a clear entry.
        signal.put("passengers", 2, true);
        signal.addLocation();
        System.out.println("packed: " + signal.pack());

        String signature = signal.getSignature();
        System.out.println(signature + " matches /loop/runtime|trip/*: "
                + Signal.isPathMatch(signature, "/loop/runtime|trip/*"));
        // This prints false: the signature ends in POST, not GET.
        System.out.println(signature + " matches /loop/*|trip/start|GET: "
                + Signal.isPathMatch(signature, "/loop/*|trip/start|GET"));
    }
}
