/*
 * Encrypts short secret strings with AES-GCM under a 256-bit key held in the Android key store,
 * and turns them back into text. Both encrypt and decrypt get the key from key(), which loads it
 * by its alias or creates it on first use. The stored form is Base64 of the iv followed by the
 * ciphertext with its tag, so decrypt must split the bytes where encrypt joined them. Encryption
 * failures throw, while any decryption failure comes back as an empty string.
 */
package com.midedex.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 令牌等敏感值的加解密：AES/GCM，密钥存在 AndroidKeyStore，
 * 保存 Base64(iv + 密文)。"" 和 null 都得到 ""。
 */
public final class SecurePrefs {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "midedex_prefs";
    private static final String MODE = "AES/GCM/NoPadding";
    private static final int IV_LEN = 12;      // GCM iv
    private static final int TAG_BITS = 128;

    private SecurePrefs() {}

    /** 加密；密钥库不可用时抛 IllegalStateException，不落明文。 */
    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance(MODE);
            // The key store picks a random iv; it is stored in front of the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            // The GCM doFinal appends the 16-byte tag to the ciphertext, so body is 16 bytes
            // longer than the UTF-8 input.
            byte[] body = c.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            // NO_WRAP keeps the text on one line, and decrypt decodes with the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("加密失败：" + e, e);
        }
    }

    /** 解密；读不出来（格式错、密钥换了、被改过）一律返回 ""。 */
    public static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
            // 12 iv bytes plus 16 tag bytes is 28, the shortest valid value; anything shorter is
            // rejected before the key store is touched.
            if (raw.length < IV_LEN + TAG_BITS / 8) return "";
            Cipher c = Cipher.getInstance(MODE);
            // The first IV_LEN bytes are taken as the iv, and the 128-bit tag length must match
            // the one used by encrypt.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, raw, 0, IV_LEN));
            // doFinal checks the tag, so a changed byte or a different key throws, and the catch
            // below turns that into "".
            return new String(c.doFinal(raw, IV_LEN, raw.length - IV_LEN), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The key under ALIAS, generated on first use. */
    private static synchronized SecretKey key() throws Exception {
        // Synchronized so two threads cannot both find the alias missing and each generate a key.
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            SecretKey k = (SecretKey) ks.getKey(ALIAS, null);
            // If the alias exists but yields no key, a new key is generated under the same alias,
            // and earlier values then decrypt to "".
            if (k != null) return k;
        }
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        // The key is limited to GCM without padding, which matches MODE; any other transform would
        // fail at init.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }
}
