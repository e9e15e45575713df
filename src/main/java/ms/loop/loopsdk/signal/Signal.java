/*
 * Builds one event record for the SDK: an identity made of a random entity id and a creation-time
 * string, a path made of namespace, name and method, and two payload maps. Callers construct a
 * signal, optionally call initialize, put or addLocation, and then pack it into a flat string map.
 * In that map the data object is passed through LoopSDK.encryptData and the kValues entries are
 * copied as they are. The static isPathMatch compares signature-style paths against patterns that
 * may contain "*" parts.
 */
package ms.loop.loopsdk.signal;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.providers.LoopLocationListener;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONException;
import org.json.JSONObject;

public class Signal {

    private static final String TAG = Signal.class.getSimpleName();
    /**
     * Joins namespace, name and method in signatures; isPathMatch splits on this character and on
     * '/' alike.
     */
    private static final String SIGNAL_SEPARATOR_CHARACTER = "|";

    public String entityId;
    public boolean historical = false;
    public String createdAt;
    public String name;
    /**
     * Default namespace for the first two constructors and for the public initialize overloads,
     * which pass this.namespace back in unchanged.
     */
    public String namespace = "/loop/runtime";
    public String method;

    /**
     * Unencrypted extras keyed by string; pack copies them after the fixed fields, so a key such
     * as "name" here replaces the name field in the packed map.
     */
    public HashMap kValues;
    /**
     * Fields meant for encryption; pack serializes the whole object to text and passes it through
     * LoopSDK.encryptData.
     */
    public JSONObject data;

    /**
     * Leaves name and method null until initialize runs; String.format then prints them as "null",
     * so getSignature gives "/loop/runtime|null|null".
     */
    public Signal() {
        data = new JSONObject();
        kValues = new HashMap();
        this.createdAt = LoopDate.getCurrentDateString();
        this.entityId = this.generateEntityId();
    }

    public Signal(String name, String method) {
        data = new JSONObject();
        kValues = new HashMap();
        this.createdAt = LoopDate.getCurrentDateString();
        this.entityId = this.generateEntityId();
        initialize(name, method);
    }

    public Signal(String namespace, String name, String method) {
        data = new JSONObject();
        kValues = new HashMap();
        this.createdAt = LoopDate.getCurrentDateString();
        this.entityId = this.generateEntityId();
        this.namespace = namespace;
        initialize(name, method);
    }

    public Date getCreatedAt() {
        return LoopDate.parseDateFrom8601(this.createdAt);
    }

    public void initialize(String name, String method) {
        this.initialize(this.namespace, name, null, method);
    }

    public void initialize(String name, String action, String method) {
        this.initialize(this.namespace, name, action, method);
    }

    /**
     * With a null or empty action the name is the entity name as given; otherwise the action
     * follows a '/', so entity "trip" with action "start" gives the name "trip/start".
     */
    protected void initialize(String namespace, String entityName, String action, String method) {
        this.namespace = namespace;
        this.method = method;

        if (TextUtils.isEmpty(action))
            this.name = entityName;
        else
            this.name = entityName + '/' + action;
    }

    protected String generateEntityId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds the same string as getSignature from loose values: namespace "/loop/runtime", name
     * "trip/start" and method "post" give "/loop/runtime|trip/start|post".
     */
    public static String createSignature(String namespace, String name, String method) {
        return String.format("%s%s%s%s%s", namespace, SIGNAL_SEPARATOR_CHARACTER, name, SIGNAL_SEPARATOR_CHARACTER, method);
    }

    public String getSignature() {
        return String.format("%s%s%s%s%s", namespace, SIGNAL_SEPARATOR_CHARACTER, name, SIGNAL_SEPARATOR_CHARACTER, method);
    }

    public String getSignatureWithoutMethod() {
        return String.format("%s%s%s", namespace, SIGNAL_SEPARATOR_CHARACTER, name);
    }

    /**
     * When encrypted is true the value goes into data, which pack encrypts; otherwise it goes into
     * kValues and is sent as is. JSONObject.put rejects NaN or infinite numbers with a
     * JSONException, which is only logged here, so such a value is dropped.
     */
    public void put(@NonNull String key, @NonNull Object obj, boolean encrypted) {
        try {
            if (encrypted)
                data.put(key, obj);
            else
                kValues.put(key, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the fix as a JSON string, not as a nested object, under "location" in data. It is
     * therefore encrypted with the rest of data and replaces any earlier location. A null location
     * leaves the signal unchanged.
     */
    public void addLocation(Location loc) {
        if (loc != null) {
            JSONObject locJSON = new JSONObject();
            try {
                locJSON.put("latDegrees", loc.getLatitude());
                locJSON.put("longDegrees", loc.getLongitude());
                locJSON.put("accuracyMeters", loc.getAccuracy());
                locJSON.put("altitudeMeters", loc.getAltitude());
                locJSON.put("speedMetersPerSecond", loc.getSpeed());
                locJSON.put("createdAt", LoopDate.dateToString(loc.getTime()));
                data.put("location", locJSON.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the last fix held by LoopLocationListener; when there is none, the signal is left
     * unchanged.
     */
    public void addLocation() {
        Location lastLoc = LoopLocationListener.getLastLocation();

        if (lastLoc != null) {
            this.addLocation(lastLoc);
        }
    }

    /**
     * Fixed fields go in first, then the encrypted data string, then kValues, so later entries win
     * on equal keys.
     */
    public HashMap<String, String> pack() {
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("entityId", this.entityId);
        hashMap.put("name", this.name);
        hashMap.put("createdAt", this.createdAt);
        hashMap.put("namespace", this.namespace);
        hashMap.put("method", this.method);

        // With nothing put into data, this still encrypts the text "{}".
        String payload = LoopSDK.encryptData(data.toString());
        hashMap.put("data", payload);

        hashMap.putAll(kValues);
        return hashMap;
    }

    public String getDebugString() {
        return this.getSignature();
    }

    /**
     * Returns false when either argument is null or empty. A pattern without "*" must equal the
     * path exactly, separators included. A pattern with "*" is compared part by part, with '|' and
     * '/' treated alike.
     */
    public static boolean isPathMatch(String signalPath, String pathMatcher) {
        if (TextUtils.isEmpty(signalPath) || TextUtils.isEmpty(pathMatcher))
            return false;

        // All entries with wildcards
        if (pathMatcher.contains("*")) {
            // Everything
            if (pathMatcher.equals("*"))
                return true;

            // A trailing "*" matches any remaining parts; otherwise the part counts must be equal
            String[] signalParts = signalPath.split("[|/]");
            // Only a whole part equal to "*" is a wildcard, so a part like "loc*" must match
            // literally. split drops trailing empty parts, so "a|b|" splits the same way as "a|b".
            String[] pathParts = pathMatcher.split("[|/]");

            // Without a trailing "*", "a|*|c" matches "a|x|c", but "a|x|c|d" has a different part
            // count and fails here.
            if (    (!pathParts[pathParts.length - 1].equals("*")) &&
                    (signalParts.length != pathParts.length)) {
                return false;
            }

            for (int x = 0; x < signalParts.length; x++) {
                if (signalParts[x].equals(pathParts[x]) || pathParts[x].equals("*")) {
                    if ((pathParts[x].equals("*")) && (pathParts.length - 1 == x))
                        return true;
                } else {
                    return false;
                }
            }
            // Every part matched, unless the matcher has parts left before its trailing "*"
            return signalParts.length == pathParts.length;
        } else {
            // Without a wildcard the comparison is exact, so "/loop/runtime|trip" does not match
            // "/loop/runtime/trip".
            if (signalPath.equals(pathMatcher))
                return true;
        }

        return false;
    }
}
