/*
 * Checks Signal's naming, signatures, packing, location and path matching under Robolectric. setUp
 * points LoopSDK at the test application and empties LoopLocationListener's static last fix, so
 * every test begins with no fix. The packing test opens the encrypted part with
 * EncryptionUtilTest.open. The location test sends a fix through the shadowed LocationManager
 * before calling addLocation again.
 */
package ms.loop.loopsdk.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.providers.LoopLocationListener;
import ms.loop.loopsdk.util.EncryptionUtilTest;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    @Before
    public void setUp() throws Exception {
        LoopSDK.applicationContext = RuntimeEnvironment.getApplication();
        LoopSDK.applicationId = "com.example.trips";
        // Each test starts as a fresh app, before any fix: the listener's static outlives a test here.
        Field lastLocation = LoopLocationListener.class.getDeclaredField("lastLocation");
        lastLocation.setAccessible(true);
        // A static field takes null as its target object; storing null makes getLastLocation
        // return null again.
        lastLocation.set(null, null);
    }

    @Test
    public void nameNamespaceAndSignatures() {
        long before = System.currentTimeMillis();
        Signal signal = new Signal();
        signal.initialize("trip", "start", "POST");

        assertEquals("trip/start", signal.name);
        // The name joins the first two arguments with '/'; the signature joins the default
        // namespace, the name and the method with '|'.
        assertEquals("/loop/runtime|trip/start|POST", signal.getSignature());
        assertEquals(signal.getSignature(), Signal.createSignature("/loop/runtime", "trip/start", "POST"));
        assertEquals(signal.getSignature(), signal.getDebugString());
        assertEquals("/loop/runtime|trip/start", signal.getSignatureWithoutMethod());
        long createdAt = signal.getCreatedAt().getTime();
        // createdAt must lie between the clock reads taken around construction.
        assertTrue(before <= createdAt && createdAt <= System.currentTimeMillis());

        Signal ping = new Signal("/app", "ping", "GET");
        assertEquals("/app|ping|GET", ping.getSignature());
        // Each signal gets its own entityId.
        assertNotEquals(signal.entityId, ping.entityId);
        assertEquals("trip", new Signal("trip", "POST").name);
    }

    @Test
    public void packGivesHeaderClearValuesAndEncryptedData() throws Exception {
        Signal signal = new Signal("trip", "POST");
        // True puts the value into the encrypted data entry; false keeps it as a clear entry of
        // the packed map.
        signal.put("speed", 12, true);
        signal.put("mode", "walk", false);
        signal.put("method", "PUT", false);

        HashMap<String, String> packed = signal.pack();
        assertEquals(signal.entityId, packed.get("entityId"));
        assertEquals("trip", packed.get("name"));
        assertEquals(signal.createdAt, packed.get("createdAt"));
        assertEquals("/loop/runtime", packed.get("namespace"));
        // The clear value put under method replaces POST, so clear values are laid over the header
        // fields.
        assertEquals("PUT", packed.get("method"));
        assertEquals("walk", packed.get("mode"));
        assertFalse(packed.containsKey("speed"));
        // data holds only the values put with true, as JSON.
        assertEquals("{\"speed\":12}", EncryptionUtilTest.open(packed.get("data")));
    }

    @Test
    public void addLocationUsesLastFixFromLocationManager() throws Exception {
        Signal signal = new Signal();
        signal.addLocation();
        // With no fix yet, addLocation leaves data without a location key.
        assertFalse(signal.data.has("location"));

        LocationManager locationManager = (LocationManager) LoopSDK.applicationContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                new LoopLocationListener(), Looper.getMainLooper());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        // 1765526013365 ms is 2025-12-12T07:53:33.365Z in UTC, the createdAt checked below.
        fix.setTime(1765526013365L);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        signal.addLocation();
        // The location is kept in data as a JSON string, so it is parsed a second time here.
        JSONObject location = new JSONObject(signal.data.getString("location"));
        assertEquals(47.5, location.getDouble("latDegrees"), 0);
        assertEquals(-122.25, location.getDouble("longDegrees"), 0);
        assertEquals("2025-12-12T07:53:33.365Z", location.getString("createdAt"));
    }

    @Test
    public void isPathMatch() {
        String path = "/loop/runtime|trip/start|POST";
        assertTrue(Signal.isPathMatch(path, path));
        // The pattern has to reach the end of the path: dropping the method fails.
        assertFalse(Signal.isPathMatch(path, "/loop/runtime|trip/start"));
        assertTrue(Signal.isPathMatch(path, "*"));
        // A trailing * matches the rest of the path, across the '|' separators too.
        assertTrue(Signal.isPathMatch(path, "/loop/*"));
        assertTrue(Signal.isPathMatch(path, "/loop/*|trip/start|POST"));
        assertFalse(Signal.isPathMatch(path, "/loop/*|trip/start|GET"));
        // The '*' before '|' does not absorb the trip/ prefix, so start alone fails against
        // trip/start.
        assertFalse(Signal.isPathMatch(path, "/loop/*|start|POST"));
        // A pattern longer than the path fails even where its start matches.
        assertFalse(Signal.isPathMatch("/loop/runtime", "/loop/runtime/trip/*"));
        // An empty path matches nothing, not even *, and an empty pattern matches nothing either.
        assertFalse(Signal.isPathMatch("", "*"));
        assertFalse(Signal.isPathMatch(path, ""));
    }
}
