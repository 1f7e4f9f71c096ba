// Stands in for Android's "AndroidKeyStore" provider, which Robolectric (and a plain JVM) lacks.
// install() registers a plain software provider of that name: KeyStore.AndroidKeyStore keeps secret
// keys in memory, KeyGenerator.AES (init with a KeyGenParameterSpec) makes an AES key under the
// spec's alias. Ciphers stay the JDK's. Nothing is hardware-backed or persisted.
package com.midedex.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gen and Store share the static KEYS and DATES maps through put, so a key generated under an
 * alias is visible to every KeyStore instance of this provider in the JVM until it is deleted.
 */
public final class KeyStoreStub {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Date> DATES = new ConcurrentHashMap<>();

    private KeyStoreStub() {}

    /** Registers the provider once per JVM; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new Prov());
    }

    @SuppressWarnings("deprecation")
    private static final class Prov extends Provider {
        Prov() {
            super(NAME, 1.0, "software AndroidKeyStore stand-in");
            putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Store(); }
            });
            putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new Gen(); }
            });
        }
    }

    private static void put(String alias, SecretKey key) { KEYS.put(alias, key); DATES.put(alias, new Date()); }

    private static final class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        @Override protected void engineInit(int keysize, SecureRandom r) { bits = keysize; engineInit(r); }

        // Read by reflection, so a KeyGenParameterSpec of any class loader (Robolectric sandbox) works.
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            try {
                // Only the alias and key size are read from the spec; purposes, block modes,
                // paddings and other settings are ignored, whereas AndroidKeyStore limits later
                // cipher use to what the spec allows.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                bits = size > 0 ? size : 256;
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("need a KeyGenParameterSpec, got " + spec);
            }
            if (alias == null || alias.isEmpty()) throw new InvalidAlgorithmParameterException("empty alias");
            engineInit(r);
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("init with a KeyGenParameterSpec first");
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            // Unlike an AndroidKeyStore key, whose getEncoded gives null, this key carries its raw
            // bytes, so getEncoded returns them.
            SecretKey key = new SecretKeySpec(b, "AES");
            put(alias, key);
            return key;
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return DATES.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey)) throw new UnsupportedOperationException("secret keys only");
            put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); DATES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) {}
        @Override public void engineLoad(InputStream in, char[] password) {}

        // As in AndroidKeyStore, entries need no password.
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry e, KeyStore.ProtectionParameter p) throws KeyStoreException {
            if (!(e instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("secret keys only");
            put(alias, ((KeyStore.SecretKeyEntry) e).getSecretKey());
        }
    }
}
