/*
 * Robolectric tests for PrimitiveSetBuilder, whose fields take different roles in each method. For
 * build they carry AES-CTR-HMAC AEAD settings, for addPrimitive they are a map and a list that
 * collect entries, and for getPublicKeyInfo they are a KeyStore and an alias. Each test sets only
 * the fields its method reads.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.crypto.tink.aead.AesCtrHmacAeadParameters;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.util.Bytes;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import keystore.DeviceKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrimitiveSetBuilderTest {

    @Test
    public void buildsAesCtrHmacAeadParametersWithinTheTagLimit() throws Exception {
        PrimitiveSetBuilder builder = new PrimitiveSetBuilder();
        // The test expects aesKeySize to act as the AES key size, primitives as the HMAC key size,
        // tagSize as the tag size, alias as the hash type and keyStore as the variant, with the IV
        // fixed at 16 bytes.
        builder.aesKeySize = 16;
        builder.primitives = 32;
        builder.tagSize = 32;
        builder.alias = AesCtrHmacAeadParameters.HashType.SHA256;
        builder.keyStore = AesCtrHmacAeadParameters.Variant.TINK;
        assertEquals(AesCtrHmacAeadParameters.builder().setAesKeySizeBytes(16).setHmacKeySizeBytes(32).setIvSizeBytes(16)
                .setTagSizeBytes(32).setHashType(AesCtrHmacAeadParameters.HashType.SHA256)
                .setVariant(AesCtrHmacAeadParameters.Variant.TINK).build(), builder.build());
        // SHA1 allows at most a 20-byte tag, so Tink's parameter builder rejects 32.
        builder.alias = AesCtrHmacAeadParameters.HashType.SHA1;
        try {
            builder.build();
            fail();
        } catch (GeneralSecurityException e) {
            assertEquals("Invalid tag size in bytes 32; can be at most 20 bytes for SHA1", e.getMessage());
        }
        // An alias that is not a HashType, or a null keyStore, yields null rather than an
        // exception.
        builder.alias = "MD5";
        assertNull(builder.build());
        builder.alias = AesCtrHmacAeadParameters.HashType.SHA256;
        builder.keyStore = null;
        assertNull(builder.build());
    }

    private static Keyset.Key key(int id, KeyStatusType status, OutputPrefixType prefix) {
        // A key of an unregistered type with one byte of symmetric key material; only id, status
        // and prefix vary between calls.
        return Keyset.Key.newBuilder().setKeyId(id).setStatus(status).setOutputPrefixType(prefix)
                .setKeyData(KeyData.newBuilder().setTypeUrl("type.googleapis.com/test.Unregistered")
                        .setValue(ByteString.copyFrom(new byte[] {7})).setKeyMaterialType(KeyData.KeyMaterialType.SYMMETRIC))
                .build();
    }

    @Test
    public void addPrimitiveGroupsEnabledKeysByOutputPrefix() throws Exception {
        PrimitiveSetBuilder builder = new PrimitiveSetBuilder();
        ConcurrentHashMap<Bytes, List<PrimitiveSetBuilder.Entry>> byId = new ConcurrentHashMap<>();
        List<PrimitiveSetBuilder.Entry> all = new ArrayList<>();
        // byId should end up grouping entries by output prefix, and all should list them in the
        // order they were added.
        builder.primitives = byId;
        builder.tagSize = all;
        builder.addPrimitive("full", null, key(0x0A0B0C0D, KeyStatusType.ENABLED, OutputPrefixType.TINK), true);
        // Same id and prefix as full, so both land in one group.
        builder.addPrimitive("full2", null, key(0x0A0B0C0D, KeyStatusType.ENABLED, OutputPrefixType.TINK), true);
        builder.addPrimitive("raw", null, key(5, KeyStatusType.ENABLED, OutputPrefixType.RAW), false);
        builder.addPrimitive("legacy", null, key(5, KeyStatusType.ENABLED, OutputPrefixType.LEGACY), false);
        builder.addPrimitive("off", null, key(6, KeyStatusType.DISABLED, OutputPrefixType.TINK), false);
        PrimitiveSetBuilder.Entry first = all.get(0);
        // A TINK prefix is 0x01 followed by the 4-byte big-endian key id.
        assertArrayEquals(new byte[] {1, 0x0a, 0x0b, 0x0c, 0x0d}, first.getIdentifier());
        // alias holds the first entry added as primary, even though full2 was also passed true.
        assertSame(first, builder.alias);
        assertEquals(Arrays.asList(first, all.get(1)), byId.get(Bytes.copyFrom(first.getIdentifier())));
        // RAW keys have an empty prefix; LEGACY uses 0x00 and then the id, so key 5 gives
        // 0,0,0,0,5.
        assertEquals(0, byId.get(Bytes.copyFrom(new byte[0])).get(0).getIdentifier().length);
        assertSame(all.get(3), byId.get(Bytes.copyFrom(new byte[] {0, 0, 0, 0, 5})).get(0));
        // The disabled key is skipped, which leaves three prefix groups and four entries.
        assertEquals(3, byId.size());
        assertEquals(4, all.size());
    }

    @Test
    public void publicKeyInfoCreatesTheDeviceKeyOnce() throws Exception {
        // Installed so that KeyStore.getInstance("AndroidKeyStore") succeeds under Robolectric.
        DeviceKeyStoreProvider.install();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        PrimitiveSetBuilder builder = new PrimitiveSetBuilder();
        builder.keyStore = store;
        builder.alias = "release_key";
        Map info = builder.getPublicKeyInfo();
        // The key order is fixed: public_key, android_chain, platform.
        assertEquals(Arrays.asList("public_key", "android_chain", "platform"), new ArrayList<>(info.keySet()));
        assertEquals(124, ((String) info.get("public_key")).length());
        assertEquals(1, ((List) info.get("android_chain")).size());
        assertEquals("android", info.get("platform"));
        // A second call reports the same public key, so the alias's key is made once and then
        // reused.
        assertEquals(info.get("public_key"), builder.getPublicKeyInfo().get("public_key"));
    }
}
