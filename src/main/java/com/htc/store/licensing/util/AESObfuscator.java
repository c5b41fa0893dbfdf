package com.htc.store.licensing.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the licence cache with AES. The key is derived from the package name and the device id,
 * so a cache copied to another device or app does not read back. Each value is stored with a
 * header and its preference key, which are checked when it is read back.
 */
public class AESObfuscator {

    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String HEADER = AESObfuscator.class.getName() + "-1|";
    private static final byte[] IV = new byte[16];

    private final SecretKeySpec mSecret;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            // The password is the package name followed by the device id. With 1024 iterations and
            // a 256-bit length, the key is 32 bytes, which gives AES-256.
            PBEKeySpec keySpec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            mSecret = new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            // This can't happen on an Android compatible device.
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, mSecret, new IvParameterSpec(IV));
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * @throws GeneralSecurityException if the value was not written by obfuscate for this key,
     *                                  package and device.
     */
    public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, mSecret, new IvParameterSpec(IV));
            // Bad Base64 raises Base64DecoderException, which is turned into a
            // GeneralSecurityException below. A wrong AES key usually fails here at the padding.
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated)), StandardCharsets.UTF_8);
            // The header check catches what decrypts but was written for another preference key,
            // package or device.
            if (!plain.startsWith(HEADER + key)) {
                throw new GeneralSecurityException("Header not found (invalid data or key): " + obfuscated);
            }
            // Strips the header and the key, leaving only the stored value.
            return plain.substring(HEADER.length() + key.length());
        } catch (Base64DecoderException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }
}
