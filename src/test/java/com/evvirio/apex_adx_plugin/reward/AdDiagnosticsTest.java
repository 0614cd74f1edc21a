/*
 * Checks that SafeAdDiagnostics turns raw SDK error text into a fixed set of labels and error
 * codes into either the code itself or a placeholder word.
 */
package com.evvirio.apex_adx_plugin.reward;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdDiagnosticsTest {
    @Test
    public void sdkTextIsReducedToLabels() {
        // Some cases are worth noting: "http 4041" is redacted rather than read as HTTP 404, and
        // one text can match two labels, which are joined with "; ".
        List<String> in = Arrays.asList(null, "connection refused", "HTTP/1.1 503 Unavailable", "http 4041", "xyz",
                "SSL handshake timed out", "广告无填充");
        List<String> out = Arrays.asList("SDK error (no description)", "Connection refused; Network error",
                "HTTP 503", "SDK error (details redacted)", "SDK error (details redacted)",
                "Timeout; TLS/certificate error", "No fill");
        for (int i = 0; i < in.size(); i++) {
            assertEquals(in.get(i), out.get(i), SafeAdDiagnostics.message(in.get(i)));
        }
        // For codes, null gives "none" and "-1234" is kept, while a letter-prefixed code and a
        // nine-digit number are both redacted.
        assertEquals(Arrays.asList("none", "-1234", "redacted", "redacted"), Arrays.asList(
                SafeAdDiagnostics.externalCode(null), SafeAdDiagnostics.externalCode("-1234"), SafeAdDiagnostics.externalCode("e123"),
                SafeAdDiagnostics.externalCode("123456789")));
    }
}
