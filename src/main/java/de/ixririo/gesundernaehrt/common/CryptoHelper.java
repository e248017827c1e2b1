package de.ixririo.gesundernaehrt.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import de.ixririo.gesundernaehrt.MainApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Random strings, hashes and the encryption of diary data at rest.
 * <p/>
 * The AES key is made once per install from a secure random source and kept Base64-encoded in
 * the prefs under IConstants.PREFS_MASTER, so stored data stays readable across restarts and in
 * background receivers without any user input. Losing the key (app data cleared) makes old
 * ciphertext unreadable.
 */
public class CryptoHelper {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();
    private static SecretKey key;

    /**
     * Random string of length characters from [A-Za-z0-9], safe inside file names.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * SHA-512 of the UTF-8 bytes of input as 128 lower-case hex digits.
     */
    public static String calculateSha512(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-512 and UTF-8 are always available on Android.
            throw new RuntimeException(e);
        }
    }

    /**
     * AES-CBC with a fresh random IV; returns Base64 (no line breaks) of IV followed by the
     * ciphertext.
     */
    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Exact inverse of encrypt. Throws for text that encrypt did not produce with this key.
     */
    public static String decrypt(String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, "UTF-8");
    }

    /**
     * Loads the key from the prefs, or creates and stores it on first use. Synchronized so that
     * concurrent first calls (UI and receiver threads) cannot create two keys.
     */
    private static synchronized SecretKey getKey() throws NoSuchAlgorithmException {
        if (key == null) {
            SharedPreferences prefs = MainApplication.getAppContext()
                    .getSharedPreferences(IConstants.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            String stored = prefs.getString(IConstants.PREFS_MASTER, null);
            if (stored != null) {
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, random);
                key = generator.generateKey();
                // commit() so the key is on disk before any data encrypted with it is saved.
                prefs.edit()
                        .putString(IConstants.PREFS_MASTER, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP))
                        .commit();
            }
        }
        return key;
    }
}
