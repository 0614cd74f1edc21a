package com.obbezo.devicehelper.cnoaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {

    @Test
    public void initAndIdentifiersAreCachedAndNeverNull() {
        Application app = RuntimeEnvironment.getApplication();
        OaidHelper.initialize(null);
        OaidHelper.initialize(app);
        OaidHelper.initialize(app);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("abc", OaidHelper.getAndroidIdValue(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "def");
        assertEquals("abc", OaidHelper.getAndroidIdValue(app));

        assertEquals("unknown", OaidHelper.getSerialNumber());
        assertEquals("", OaidHelper.getDeviceIdentifier(app));
        assertEquals("", OaidHelper.getOaid(app));
        OaidHelper.setOaid("X");
        assertEquals("X", OaidHelper.getOaid(app));

        String pseudo = OaidHelper.getOaidPrimary(false);
        assertFalse(pseudo.isEmpty());
        assertEquals(pseudo, OaidHelper.getOaidPrimary(true));
        assertEquals(pseudo, OaidHelper.getOaidDefault());
        assertEquals(pseudo, OaidHelper.getPseudoId());
    }
}
