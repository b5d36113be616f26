/*
 * Manages one EC P-256 signing key in the Android Keystore under a fixed alias, for device-backed
 * proofs. createChain generates the key once, binding the server challenge into its attestation.
 * It returns the certificate chain as Base64 DER strings in a JSONArray, and only if the key sits
 * in a TEE or StrongBox. sign and keyHash use the existing key, so they expect createChain to have
 * succeeded first. Every keystore method is synchronized, so calls on one instance never overlap.
 */
package com.selroro.game;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;

final class HardwareAttestor implements StatsReporter.Attestor {
    private static final String ALIAS = "selroro.player.install.v1";

    /**
     * The Keystore attestation used here is only offered from API 24 (N); createChain refuses
     * below that.
     */
    @Override public boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }
    @Override public synchronized boolean hasKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        return store.containsAlias(ALIAS);
    }

    static byte[] proofMessage(byte[] challenge) {
        // Only exactly 32-byte challenges are accepted. The fixed text prefix is prepended, making
        // the signed bytes 23 + 32 = 55, so these signatures cannot be reused as a signature over
        // bare challenge bytes.
        if (challenge.length != 32) throw new IllegalArgumentException("Challenge must be 32 bytes");
        byte[] prefix = "SelroRo visit proof v1\n".getBytes(StandardCharsets.UTF_8);
        byte[] message = Arrays.copyOf(prefix, prefix.length + challenge.length);
        System.arraycopy(challenge, 0, message, prefix.length, challenge.length);
        return message;
    }

    /**
     * The argument is the raw 32-byte challenge, not the final message; it is wrapped by
     * proofMessage before signing, and the result is the DER-encoded ECDSA signature.
     */
    @Override public synchronized byte[] sign(byte[] message) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) store.getKey(ALIAS, null));
        signature.update(proofMessage(message)); return signature.sign();
    }

    @Override public synchronized String keyHash() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // The hash covers the public key's X.509 SubjectPublicKeyInfo encoding. The & 0xff keeps
        // negative bytes to two hex digits, giving 64 lowercase characters.
        byte[] encoded = store.getCertificate(ALIAS).getPublicKey().getEncoded();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(encoded);
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    @Override public synchronized JSONArray createChain(byte[] challenge) throws Exception {
        if (!supported()) throw new StatsReporter.Unavailable();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        boolean created = false;
        // An existing key is reused as is, so the challenge passed on later calls is not bound
        // into its attestation.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .setUserAuthenticationRequired(false).build());
            generator.generateKeyPair(); created = true;
        }
        try {
            PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo info = factory.getKeySpec(key, KeyInfo.class);
            boolean strong;
            // From API 31, the security level separates TEE and StrongBox from software. Earlier
            // releases only report whether the key is inside secure hardware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int level = info.getSecurityLevel();
                strong = level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                        || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
            } else {
                strong = info.isInsideSecureHardware();
            }
            if (!strong) throw new StatsReporter.Unavailable();
            Certificate[] certificates = store.getCertificateChain(ALIAS);
            // A chain shorter than two certificates has no attesting issuer above the key, so it
            // is treated as unavailable.
            if (certificates == null || certificates.length < 2) throw new StatsReporter.Unavailable();
            JSONArray output = new JSONArray();
            for (Certificate certificate : certificates)
                output.put(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
            return output;
        } catch (StatsReporter.Unavailable exception) {
            // Only remove a key that this call generated.
            if (created) store.deleteEntry(ALIAS);
            // Other exceptions skip this catch, so they leave any newly generated key in place.
            throw exception;
        }
    }
}
