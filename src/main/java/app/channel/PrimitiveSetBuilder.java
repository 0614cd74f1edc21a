/*
 * Holds key-related state for two separate jobs. The first is an EC signing key in
 * AndroidKeyStore, whose public key and certificate chain are exported as Base64. The second is
 * building Tink AES-CTR-HMAC AEAD parameters and gathering keyset entries by output prefix. The
 * same untyped fields take different meanings in each job, so callers must fill them with the
 * types the chosen method casts them to. ensureKey and getPublicKeyInfo need a KeyStore and a
 * String alias. build needs Integer sizes, a variant and a hash type. addPrimitive needs a
 * ConcurrentHashMap in primitives and a List in tagSize.
 */
package app.channel;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.logging.Logger;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.util.Bytes;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class PrimitiveSetBuilder {

    // The fields are shared by several roles: keyStore/alias back the attestation key pair;
    // when building parameters alias holds the hash type and keyStore the variant;
    // when adding primitives tagSize holds the entry list and alias the primary entry.
    public Object keyStore;

    public Object alias;

    /**
     * Read only by build, as the AES key size in bytes.
     */
    public Object aesKeySize;

    /**
     * build reads this as the HMAC key size in bytes. addPrimitive reads it as the
     * ConcurrentHashMap of entry lists keyed by prefix bytes, and when it is null adds nothing.
     */
    public Object primitives;

    public Object tagSize;

    /**
     * Generates a P-256 key pair in AndroidKeyStore under the alias, for SHA-256 signing without
     * user authentication.
     */
    public static final void createKeyPair(PrimitiveSetBuilder state, boolean withAttestationChallenge)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        // The alias field must hold a String here; the key can both sign and verify.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder((String) state.alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
        builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        builder.setDigests(KeyProperties.DIGEST_SHA256);
        builder.setUserAuthenticationRequired(false);

        // When an attestation challenge is requested, 32 fresh random bytes are set as the
        // challenge, so the generated certificate chain embeds a value unique to this key.
        if (withAttestationChallenge) {
            byte[] attestationChallenge = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(attestationChallenge);
            builder.setAttestationChallenge(attestationChallenge);
        }

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        keyPairGenerator.initialize(builder.build());
        // The key pair is stored by AndroidKeyStore under the alias; the returned pair is not
        // needed because later calls read it back from the store.
        keyPairGenerator.generateKeyPair();
    }

    /**
     * Returns null with a warning on the first unset field, checked in this order: AES size, HMAC
     * size, tag size, hash type, variant. The IV size is always 16 bytes.
     */
    public AesCtrHmacAeadParameters build() throws GeneralSecurityException {
        if (aesKeySize == null) {
            Logger.warn("AES key size is not set");
            return null;
        }
        if (primitives == null) {
            Logger.warn("HMAC key size is not set");
            return null;
        }
        if (tagSize == null) {
            Logger.warn("tag size is not set");
            return null;
        }
        if (alias == null) {
            Logger.warn("hash type is not set");
            return null;
        }
        if (keyStore == null) {
            Logger.warn("variant is not set");
            return null;
        }
        // The tag may not exceed the hash output length. For example, SHA256 with a tag of 33
        // bytes throws, while 32 passes; SHA1 allows at most 20.
        int tagSize = (Integer) this.tagSize;

        if (alias == AesCtrHmacAeadParameters.HashType.SHA1 && tagSize > 20)
            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize));
        if (alias == AesCtrHmacAeadParameters.HashType.SHA224 && tagSize > 28)
            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize));
        if (alias == AesCtrHmacAeadParameters.HashType.SHA256 && tagSize > 32)
            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize));
        if (alias == AesCtrHmacAeadParameters.HashType.SHA384 && tagSize > 48)
            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize));
        if (alias == AesCtrHmacAeadParameters.HashType.SHA512 && tagSize > 64)
            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize));
        // Any hash type other than the five listed gives null rather than an exception, and the
        // size checks above do not apply to it.
        if (alias != AesCtrHmacAeadParameters.HashType.SHA1 && alias != AesCtrHmacAeadParameters.HashType.SHA224 && alias != AesCtrHmacAeadParameters.HashType.SHA256 && alias != AesCtrHmacAeadParameters.HashType.SHA384 && alias != AesCtrHmacAeadParameters.HashType.SHA512) {
            Logger.warn("unknown hash type; must be SHA1, SHA224, SHA256, SHA384 or SHA512");
            return null;
        }

        return AesCtrHmacAeadParameters.builder().setAesKeySizeBytes((Integer) aesKeySize).setHmacKeySizeBytes((Integer) primitives).setIvSizeBytes(16).setTagSizeBytes((Integer) this.tagSize).setVariant((AesCtrHmacAeadParameters.Variant) keyStore).setHashType((AesCtrHmacAeadParameters.HashType) alias).build();
    }

    /**
     * Makes sure an EC key exists under the alias, trying first with an attestation challenge and
     * then without one.
     */
    public void ensureKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyStore store = (KeyStore) keyStore;
        String keyAlias = (String) alias;

        // An existing key is kept as is, so repeated calls reuse one key pair and its public key
        // stays the same.
        if (store.containsAlias(keyAlias)) {
            return;
        }

        // Generating with attestation can fail on some devices; any exception leads to a second
        // attempt without a challenge.
        try {
            createKeyPair(this, true);
        } catch (Exception e) {
            // A failed first attempt may leave a partial entry under the alias, so it is removed
            // before generating again. If the retry fails as well, its exception propagates to the
            // caller.
            if (store.containsAlias(keyAlias)) {
                store.deleteEntry(keyAlias);
            }
            createKeyPair(this, false);
        }
    }

    /**
     * Returns a map with the Base64 public key, the Base64 certificate chain and the platform name
     * "android". It calls ensureKey first, so a key is created on first use.
     */
    public Map getPublicKeyInfo() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException {
        ensureKey();
        KeyStore store = (KeyStore) keyStore;
        String keyAlias = (String) alias;

        java.security.cert.Certificate[] certs = store.getCertificateChain(keyAlias);
        Object androidChain;
        // getCertificateChain returns null when the alias has no chain, and an empty list is used
        // instead.
        if (certs != null) {
            List<String> encodedCerts = new ArrayList<>(certs.length);
            androidChain = encodedCerts;
            for (java.security.cert.Certificate cert : certs) {
                // NO_WRAP keeps each DER certificate on one Base64 line without line breaks.
                encodedCerts.add(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            }
        } else {
            androidChain = CollectionsKt.emptyList();
        }

        // The public key is taken from the leaf certificate stored under the alias and encoded as
        // Base64 of its encoded form.
        String encodedPublicKey = Base64.encodeToString(store.getCertificate(keyAlias).getPublicKey().getEncoded(), Base64.NO_WRAP);
        return MapsKt.mapOf(new Pair[] {
                new Pair("public_key", encodedPublicKey),
                new Pair("android_chain", androidChain),
                new Pair("platform", "android")});
    }

    /**
     * Adds one keyset key's primitives to the set, keyed by the prefix its outputs carry, and
     * records it as primary if requested. It returns with a log message and no change when the map
     * is missing, when neither primitive is given, when the key is not ENABLED, or when the prefix
     * type is unknown.
     */
    public void addPrimitive(Object fullPrimitive, Object primitive, Keyset.Key key, boolean isPrimary) throws GeneralSecurityException {
        if (primitives == null) {
            Logger.error("addPrimitive cannot be called after build");
            return;
        }

        if (fullPrimitive == null && primitive == null) {
            Logger.warn("at least one of the `fullPrimitive` or `primitive` must be set");
            return;
        }
        if (key.getStatus() != KeyStatusType.ENABLED) {
            Logger.warn("only ENABLED key is allowed");
            return;
        }

        // RAW keys carry no ID in their output, so they are parsed with no ID requirement.
        Integer idRequirement = key.getKeyId();
        if (key.getOutputPrefixType() == OutputPrefixType.RAW) {
            idRequirement = null;
        }
        // The key data is parsed into a Tink Key object, with legacy fallback, so each entry also
        // holds the parsed key next to its primitives.
        Key keyHandle = MutableSerializationRegistry.globalInstance().parseKeyWithLegacyFallback(
                ProtoKeySerialization.create(
                        key.getKeyData().getTypeUrl(),
                        key.getKeyData().getValue(),
                        key.getKeyData().getKeyMaterialType(),
                        key.getOutputPrefixType(),
                        idRequirement), InsecureSecretKeyAccess.get());

        // The prefix depends on the output prefix type's ordinal: 1 uses a 0x01 byte, 2 and 4 a 0x00 byte, 3 none.
        byte[] identifier;
        switch (key.getOutputPrefixType().ordinal()) {
            case 1:
                // ByteBuffer writes the key ID big-endian after the marker byte. For example, ID
                // 0x01020304 with marker 1 gives the bytes 01 01 02 03 04.
                identifier = ByteBuffer.allocate(1 + 4)
                        .put((byte) 1)
                        .putInt(key.getKeyId())
                        .array();
                break;
            case 2:
            case 4:
                identifier = ByteBuffer.allocate(1 + 4)
                        .put((byte) 0)
                        .putInt(key.getKeyId())
                        .array();
                break;
            case 3:
                // RAW keys share the empty raw prefix, so all of them fall into one list in the
                // map.
                identifier = CryptoFormat.RAW_PREFIX;
                break;
            default:
                Logger.warn("unknown output prefix type");
                return;
        }

        Entry entry = new Entry(fullPrimitive, primitive,
                identifier, key.getStatus(), key.getOutputPrefixType(),
                key.getKeyId(), key.getKeyData().getTypeUrl(),
                keyHandle
        );

        ConcurrentHashMap entriesById = (ConcurrentHashMap) primitives;
        List entryList = new ArrayList<>();
        entryList.add(entry);
        // Bytes.copyFrom wraps the identifier so that map keys compare by content rather than by
        // array identity.
        Bytes primitiveIdentifier = Bytes.copyFrom(entry.getIdentifier());
        // Putting a one-item list first and then merging with any previous value keeps every entry
        // for a shared prefix. For example, two RAW keys end up as a list of two, in the order
        // they were added. Each stored list is unmodifiable, so readers must not change it.
        List oldValue = (List) entriesById.put(primitiveIdentifier, Collections.unmodifiableList(entryList));
        if (oldValue != null) {
            List newList = new ArrayList<>();
            newList.addAll(oldValue);
            newList.add(entry);
            entriesById.put(primitiveIdentifier, Collections.unmodifiableList(newList));
        }

        ((List) tagSize).add(entry);
        // Only the first primary is kept; a second primary is logged and ignored, and the first
        // stays in alias.
        if (isPrimary) {
            if (alias == null) {
                alias = entry;
            } else {
                Logger.error("you cannot set two primary primitives");
            }
        }
    }

    /**
     * One key's primitives in the set, found by the identifier that prefixes its output.
     */
    public static final class Entry {
        /**
         * Only the identifier is kept; the constructor accepts the other arguments but does not
         * store them.
         */
        private final byte[] identifier;

        public Entry(Object fullPrimitive, Object primitive, byte[] identifier, KeyStatusType status,
                OutputPrefixType outputPrefixType, int keyId, String keyTypeUrl, Key key) {
            this.identifier = identifier;
        }

        public byte[] getIdentifier() {
            return identifier;
        }
    }
}
