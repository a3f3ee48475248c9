package com.calvodex.eum.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Keys and ciphers for real-browser scripts and their results. The key of a monitor is derived
 * from its id (0 on a probe), the time its configuration was last updated, the host info and the
 * probe flag, so the agent and the browser agent derive the same key.
 */
public class EncryptionUtil {

    // 16 hex characters, i.e. a 128-bit AES key as text
    public static String generateRBMKey(long monitorId, Long lastUpdatedTime, String hostInfo, boolean isProbe) {
        try {
            MessageDigest digest = MessageDigest.getInstance(Constants.CHECK_SUM_ENCRYPTION_ALGORITHM);
            byte[] hash = digest.digest((monitorId + "_" + lastUpdatedTime + "_" + hostInfo + "_" + isProbe).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                key.append(String.format("%02x", hash[i]));
            }
            return key.toString();
        } catch (Exception e) {
            EUMLog.log("EncryptionUtil - unable to generate the key for " + monitorId + " : " + e);
            return null;
        }
    }

    public static AESEumEncrypter getAESEncrypter(long monitorId, Long lastUpdatedTime, String hostInfo, boolean isProbe) {
        return new AESEumEncrypter(generateRBMKey(monitorId, lastUpdatedTime, hostInfo, isProbe));
    }

    // null when the value cannot be encrypted
    public static String getAESEncryptedValue(String value, AESEumEncrypter encrypter) {
        try {
            return encrypter.encrypt(value);
        } catch (Exception e) {
            EUMLog.log("EncryptionUtil - encryption failed : " + e);
            return null;
        }
    }

    // null when the value cannot be decrypted
    public static String getAESDecryptedValue(String value, AESEumEncrypter encrypter) {
        try {
            return encrypter.decrypt(value);
        } catch (Exception e) {
            EUMLog.log("EncryptionUtil - decryption failed : " + e);
            return null;
        }
    }
}
