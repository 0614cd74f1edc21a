/*
 * Checks OaidHelper's static state. initialize sets the private initialized flag only for a real
 * Application, the Android ID is read once and then cached, and the OAID getters return what
 * setOaid stored. The flag is reset by reflection first, so the test always starts from the
 * uninitialized state.
 */
package com.obbezo.devicehelper.cnoaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {

    @Test
    public void initWaitsForAnApplicationAndIdentifiersAreCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field initialized = OaidHelper.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // A null application leaves the flag false, so a later call with a real one still
        // initializes.
        OaidHelper.initialize(null);
        assertFalse(initialized.getBoolean(null));
        OaidHelper.initialize(app);
        assertTrue(initialized.getBoolean(null));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "oaidTestA");
        String androidId = OaidHelper.getAndroidIdValue(app);
        // Changing the system value afterwards does not change the result, because the first read
        // is cached.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "oaidTestB");
        assertEquals(androidId, OaidHelper.getAndroidIdValue(app));

        assertEquals("", OaidHelper.getDeviceIdentifier(app));
        // setOaid stores the value exactly as given, including an empty one, and getOaid returns
        // it.
        OaidHelper.setOaid("");
        assertEquals("", OaidHelper.getOaid(app));
        OaidHelper.setOaid("X");
        assertEquals("X", OaidHelper.getOaid(app));

        // getOaidPrimary returns the same non-empty value whether its flag is false or true.
        String pseudo = OaidHelper.getOaidPrimary(false);
        assertFalse(pseudo.isEmpty());
        assertEquals(pseudo, OaidHelper.getOaidPrimary(true));
    }
}
