package com.calvodex.eum.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Symmetric cipher for short values such as passwords, e.g. new Encrypter("DES", key). The text
 * form of an encrypted value is Base64. encrypt and decrypt return null when the value cannot be
 * processed, so callers can fall back to the value they were given.
 */
public class Encrypter {

    private final String algorithm;
    private final SecretKey key;

    public Encrypter(String algorithm, String key) {
        this.algorithm = algorithm;
        SecretKey secretKey = null;
        try {
            // A DES key is the first 8 bytes of the key text.
            secretKey = SecretKeyFactory.getInstance(algorithm).generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            EUMLog.log("Encrypter - unable to build the " + algorithm + " key : " + e);
        }
        this.key = secretKey;
    }

    public String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            EUMLog.log("Encrypter - encrypt failed : " + e);
            return null;
        }
    }

    public String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            EUMLog.log("Encrypter - decrypt failed : " + e);
            return null;
        }
    }
}
