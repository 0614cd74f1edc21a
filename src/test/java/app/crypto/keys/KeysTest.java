/*
 * Checks that KeyFormat reads and writes the same bytes as Tink's AesGcmKeyFormat, and that
 * KeyStatus refuses to give a number for UNRECOGNIZED.
 */
package app.crypto.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.crypto.tink.proto.AesGcmKeyFormat;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import org.junit.Test;

public class KeysTest {

    @Test
    public void keyFormatReadsAndWritesTinksAesGcmKeyFormatBytes() throws Exception {
        ByteString bytes = AesGcmKeyFormat.newBuilder().setKeySize(32).build().toByteString();
        // The expected bytes pin Tink's own encoding of a 32-byte key size, so KeyFormat is tested
        // against Tink's output rather than against its own.
        assertArrayEquals(new byte[] {0x10, 0x20}, bytes.toByteArray());
        KeyFormat format = KeyFormat.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry());
        assertEquals(32, format.getKeySize());
        assertEquals(32, format.getParserForType().parseFrom(bytes).getKeySize());
        assertEquals(0, KeyFormat.newBuilder().build().getKeySize());
        // setKeySize is called statically on the parsed instance, and the re-serialized bytes show
        // that it changed that same instance from 32 to 16.
        KeyFormat.setKeySize(format, 16);
        assertArrayEquals(new byte[] {0x10, 0x10}, format.toByteArray());
    }

    @Test
    public void keyStatusNumbersRefuseUnrecognized() {
        assertEquals(1, KeyStatus.ENABLED.getNumber());
        try {
            KeyStatus.UNRECOGNIZED.getNumber();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Can't get the number of an unknown enum value.", e.getMessage());
        }
    }
}
