/*
 * Covers the plugin's shared-preference helper, which depends on ApexAdxApp holding a context, and
 * the rounding done by BigDecimalUtil.
 */
package com.evvirio.apex_adx_plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evvirio.adx.utils.BigDecimalUtil;
import com.evvirio.apex_adx_plugin.ApexAdxApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    @Test
    public void pluginPreferencesNeedTheAppContext() {
        Application app = RuntimeEnvironment.getApplication();
        // With the context cleared, reading throws NullPointerException, and only after a line
        // starting "getSP error" has been logged.
        ApexAdxApp.getInstance().setsContext(null);
        assertThrows(NullPointerException.class, () -> TestSpUtil.getString("k"));
        assertTrue(ShadowLog.getLogsForTag("ApexAdx").stream().anyMatch(l -> l.msg.startsWith("getSP error")));

        ApexAdxApp.getInstance().setsContext(app);
        TestSpUtil.savaString("k", "v");
        // A missing string reads as an empty string, and a missing boolean returns the caller's
        // default.
        assertEquals(List.of("v", ""), List.of(TestSpUtil.getString("k"), TestSpUtil.getString("none")));
        assertTrue(TestSpUtil.getBoolean("none", true));
        // setInt takes its context explicitly. The value lands in the "apexadx_sdk_plugin"
        // preferences file, which getInt reads as well.
        TestSpUtil.setInt(app, "n", 3);
        assertEquals(3, TestSpUtil.getInt("n", 0));
        assertEquals(3, app.getSharedPreferences("apexadx_sdk_plugin", Context.MODE_PRIVATE).getInt("n", 0));
    }

    @Test
    public void decimalArithmeticRoundsWhereAsked() {
        // Worked values: 2.5×0.333=0.8325 gives 0.83, and 7/2=3.5 gives 4.0. With scale 2, 10/3
        // gives 3.33, and scale -1 turns 0.333… into 0.0. add and sub return plain double results,
        // with no exact rounding.
        assertEquals(List.of(0.83, 4.0, 3.33, 0.0, 0.30000000000000004, 0.09999999999999998),
                List.of(BigDecimalUtil.mul(2.5, 0.333), BigDecimalUtil.div(7, 2), BigDecimalUtil.div(10, 3, 2),
                        BigDecimalUtil.div(1, 3, -1), BigDecimalUtil.add(0.1, 0.2), BigDecimalUtil.sub(1.0, 0.9)));
        // Dividing by zero with a scale throws ArithmeticException instead of returning a value.
        assertThrows(ArithmeticException.class, () -> BigDecimalUtil.div(1, 0, 2));
    }
}
