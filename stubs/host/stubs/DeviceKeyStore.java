// Stand-in for the phone's hardware keystore (provider "AndroidKeyStore"), which Robolectric lacks.
// It keeps keys in memory: real P-256 keys from the JDK, reported as held in a trusted
// environment, each with a two-certificate chain (the key's certificate, carrying the attestation
// challenge, signed by a stand-in root). The start and the tests register it, as a phone's system
// would.
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class DeviceKeyStore extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /** Android's key attestation extension, which carries the challenge. */
    private static final ASN1ObjectIdentifier ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair root;

    private static final class Entry {
        final PrivateKey key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(PrivateKey key, Certificate[] chain) { this.key = key; this.chain = chain; }
    }

    public DeviceKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Registers the provider once, as the phone's system does. */
    public static void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new DeviceKeyStore());
    }

    /** Forgets every key, as a new install of the app on a new phone. */
    public static void forget() { ENTRIES.clear(); }

    /** A P-256 key pair from the first other provider whose generator works here. */
    static KeyPair generate() throws Exception {
        Exception last = null;
        for (Provider provider : Security.getProviders("KeyPairGenerator.EC")) {
            if (provider.getName().equals(NAME)) continue;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                return generator.generateKeyPair();
            } catch (Exception failed) {
                last = failed;
            }
        }
        throw last == null ? new IllegalStateException("no EC generator") : last;
    }

    private static synchronized X509Certificate certificate(String subject, PublicKey key, byte[] challenge) throws Exception {
        if (root == null) root = generate();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Principal("CN=Stand-in attestation root"), new BigInteger(64, new SecureRandom()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3650L * 86_400_000),
                new X500Principal("CN=" + subject), key);
        if (challenge != null) builder.addExtension(ATTESTATION, false, new DEROctetString(challenge));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(root.getPrivate())));
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // A spec of another type fails here with ClassCastException, where Android's keystore
            // throws InvalidAlgorithmParameterException.
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Always makes a P-256 key, reading only the alias and challenge from the spec, where
         * Android's keystore honours the spec's key size, curve and purposes.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPair pair = generate();
                Certificate[] chain = {certificate(spec.getKeystoreAlias(), pair.getPublic(), spec.getAttestationChallenge()),
                        certificate("Stand-in attestation root", root.getPublic(), null)};
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), chain));
                return pair;
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the generator");
        }

        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the generator");
        }

        @SuppressWarnings("unchecked")
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(type)) throw new InvalidKeySpecException("only KeyInfo");
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (!entry.getValue().key.equals(key)) continue;
                // Every key gets the same KeyInfo (secure hardware, sign and verify, SHA-256,
                // trusted environment), where Android reports what the stored key actually has.
                return (T) new KeyInfo(entry.getKey(), true, KeyProperties.ORIGIN_GENERATED, 256,
                        null, null, null, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY,
                        new String[0], new String[0], new String[]{KeyProperties.DIGEST_SHA256}, new String[0],
                        false, 0, 0, false, false, false, false, false, false,
                        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1);
            }
            throw new InvalidKeySpecException("not a keystore key");
        }

        @Override protected Key engineTranslateKey(Key key) { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        /**
         * Android's keystore accepts imported keys and trusted certificate entries; this stub
         * refuses every write but generation.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the generator");
        }

        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }

        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

        @Override public int engineSize() { return ENTRIES.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) if (entry.getValue().chain[0].equals(cert)) return entry.getKey();
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("kept in memory");
        }

        /**
         * Ignores its stream, where Android's keystore refuses a non-null one.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
