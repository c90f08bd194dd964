/*
 * Encrypts and decrypts strings in two ways. encrypt and decrypt use an Encryption object that
 * getEncryption builds afresh on every call from a fixed builder configuration with AES/GCM and a
 * PBKDF2 key. encryptOld and decryptOld use the platform Cipher in AES/ECB mode with the key from
 * generateKey and produce Base64 text. Both schemes depend on the static salt array, so values can
 * only be read back with the same configuration that wrote them.
 */
package de.renvino.webweaver.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class StringCrypto {
    /**
     * Used as the raw AES key by generateKey and as the IV of getEncryption; changing its contents
     * makes values written by either scheme fail to decrypt.
     */
    private static byte[] salt = new byte[16];

    public static SecretKey generateKey() { // Wesentlicher Bestandteil der Verschlüsselung, welcher auch zur Entschlüsselung notwendig ist
        return new SecretKeySpec(salt, "AES");
    }

    public static Encryption getEncryption() { // Variable, um eine einheitliche Verschlüsselungsart zu handhaben
        Encryption enc = null;
        try {
            enc = new Encryption.Builder()
                    .setKeyLength(128) // Schlüssellänge
                    .setKey("ENCRYPTION_KEY_PLACEHOLDER")
                    .setSalt("ENCRYPTION_SALT_PLACEHOLDER")
                    .setIv(salt)
                    .setCharsetName("UTF8")
                    .setIterationCount(128)
                    .setDigestAlgorithm("SHA256")
                    .setBase64Mode(Base64.DEFAULT)
                    .setAlgorithm("AES/GCM/NoPadding")
                    .setSecureRandomAlgorithm("SHA1PRNG")
                    .setSecretKeyType("PBKDF2WithHmacSHA1")
                    .setKeyAlgorithm("AES")
                    .build();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is only logged, and null is returned, which encrypt and decrypt
            // pass on as null.
            e.printStackTrace();
        }

        return enc;
    }

    public static String encrypt(String string) {
        String encryptedString = null;

        // getEncryption is called twice here, building two Encryption objects. A null result from
        // encryptOrNull counts as failure and the plain input is returned, so the result alone
        // does not show whether encryption happened.
        if(getEncryption() != null) {
            encryptedString = getEncryption().encryptOrNull(string);
            if(encryptedString != null) {
                return encryptedString; // Gebe verschlüsselten String zurück
            }
            return string; // Verschlüsselung fehlgeschlagen -> unveränderten String zurückgeben
        } else {
            return null;
        }
    }

    public static String encryptOld(String string) {
        try {
            // Get a Cipher instance configured with the AES algorithm.
            Cipher aesCipherForEncryption = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, generateKey()); // Initialize the Cipher for Encryption

            // Encode the string into bytes using utf-8
            byte[] utf8EncryptedData = aesCipherForEncryption.doFinal(string.getBytes(StandardCharsets.UTF_8));

            // Encode bytes to base64 to get a string. Zeilenumbrüche werden entfernt
            String base64EncryptedString = Base64.encodeToString(utf8EncryptedData, Base64.DEFAULT).trim().replace("\n", "");
            // Base64.DEFAULT wraps lines and ends with a newline; the trim and replace above leave
            // a single-line string, which Base64.decode in decryptOld still accepts.
            return base64EncryptedString;
        }
        // Exception handling
        catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException ex) {
            ex.printStackTrace();
        }
        // Reached only after a caught exception, so an empty string means failure.
        return "";
    }

    public static String decrypt(String string) {                   // zum Entschlüsseln
        if(getEncryption() != null) {
            String decryptedString = getEncryption().decryptOrNull(string);
            if(decryptedString != null) {
                return decryptedString;
            } else { // Entschlüsselung fehlgeschlagen -> unveränderten String zurückgeben
                return string;
            }
        } else {
            return null;
        }
    }

    public static String decryptOld(String string) {
        try {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // among the caught types and reaches the caller.
            byte[] encryptedData = Base64.decode(string, Base64.DEFAULT);

            Cipher aesCipherForDecryption = Cipher.getInstance("AES/ECB/PKCS5Padding"); // Initialize the same Cipher for Decryption
            aesCipherForDecryption.init(Cipher.DECRYPT_MODE, generateKey());

            // Decrypt the message
            byte[] decryptedMessage = aesCipherForDecryption.doFinal(encryptedData);
            String decryptedString = new String(decryptedMessage, StandardCharsets.UTF_8); // This is the decrypted string.
            return decryptedString;
        }
        // Exception handling
        catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
