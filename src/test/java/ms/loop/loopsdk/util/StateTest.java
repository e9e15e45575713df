/*
 * Checks that State keeps typed values in the SharedPreferences file named preferences of the test
 * application set in setUp. It covers round trips for int, float, long, String and boolean, and
 * the defaults read for missing keys. It also covers remove and clear, and the ClassCastException
 * thrown when a key is read as another type.
 */
package ms.loop.loopsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ms.loop.loopsdk.core.LoopSDK;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    @Before
    public void setUp() {
        LoopSDK.applicationContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesAreKeptInPreferencesFile() {
        State.set("count", 3);
        State.set("ratio", 0.5f);
        State.set("since", 1765526013365L);
        State.set("user", "ana");
        State.set("enabled", true);

        assertEquals(3, State.getInt("count"));
        // A stored value wins over the given default.
        assertEquals(3, State.getInt("count", 7));
        assertEquals(0.5f, State.getFloat("ratio"), 0);
        assertEquals(1765526013365L, State.getLong("since"));
        assertEquals("ana", State.getString("user"));
        assertEquals("ana", State.getStringEmpty("user"));
        assertTrue(State.getBoolean("enabled"));
        // Reads the file directly, showing that State writes to preferences in private mode.
        assertEquals("ana", LoopSDK.applicationContext
                .getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("user", null));
    }

    @Test
    public void missingKeysReadDefaults() {
        assertEquals(0, State.getInt("missing"));
        assertEquals(7, State.getInt("missing", 7));
        assertEquals(0f, State.getFloat("missing"), 0);
        assertEquals(0L, State.getLong("missing"));
        // getStringEmpty gives an empty string where getString gives null.
        assertEquals("", State.getStringEmpty("missing"));
        assertNull(State.getString("missing"));
        assertFalse(State.getBoolean("missing"));
    }

    @Test
    public void removeDropsOneKeyAndClearDropsAll() {
        State.set("count", 3);
        State.set("user", "ana");

        State.remove("count");
        assertEquals(0, State.getInt("count"));
        assertEquals("ana", State.getString("user"));

        State.clear();
        // After clear, a key that remove left alone is gone too.
        assertNull(State.getString("user"));
    }

    /**
     * The int is kept as an Integer, so reading it as a String throws ClassCastException rather
     * than falling back to a default.
     */
    @Test(expected = ClassCastException.class)
    public void keyReadUnderAnotherTypeThrows() {
        State.set("count", 3);
        State.getString("count");
    }
}
