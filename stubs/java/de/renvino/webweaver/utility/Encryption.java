/*
 * Stand-in for the Encryption builder library that StringCrypto uses, written for this project
 * from its callers, because no reachable registry serves that library.
 */
package de.renvino.webweaver.utility;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric string encryption configured by a Builder. The key is derived from the builder's key,
 * salt and settings on every call; the fixed iv makes equal inputs give equal outputs, which
 * LoginStore relies on for its encrypted preference keys.
 */
public class Encryption {

    private final Builder builder;
    private final SecureRandom secureRandom;

    private Encryption(Builder builder, SecureRandom secureRandom) {
        this.builder = builder;
        this.secureRandom = secureRandom;
    }

    /**
     * Encrypts the text and returns it as Base64 in the builder's mode, or null on any failure.
     */
    public String encryptOrNull(String data) {
        try {
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(builder.charsetName));
            return Base64.encodeToString(encrypted, builder.base64Mode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts Base64 text made by encryptOrNull, or returns null on any failure.
     */
    public String decryptOrNull(String data) {
        try {
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, builder.base64Mode));
            return new String(decrypted, builder.charsetName);
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher getCipher(int mode) throws Exception {
        // password: digest of the key, Base64 without padding
        MessageDigest digest = MessageDigest.getInstance(builder.digestAlgorithm);
        char[] password = Base64.encodeToString(digest.digest(builder.key.getBytes(builder.charsetName)),
                Base64.NO_PADDING).toCharArray();

        PBEKeySpec keySpec = new PBEKeySpec(password, builder.salt.getBytes(builder.charsetName),
                builder.iterationCount, builder.keyLength);
        byte[] encoded = SecretKeyFactory.getInstance(builder.secretKeyType).generateSecret(keySpec).getEncoded();
        SecretKeySpec secretKey = new SecretKeySpec(encoded, builder.keyAlgorithm);

        // GCM takes its iv as a GCMParameterSpec (128-bit tag); desktop providers refuse an IvParameterSpec there
        AlgorithmParameterSpec parameterSpec = builder.algorithm.toUpperCase().contains("/GCM/")
                ? new GCMParameterSpec(128, builder.iv)
                : new IvParameterSpec(builder.iv);

        Cipher cipher = Cipher.getInstance(builder.algorithm);
        cipher.init(mode, secretKey, parameterSpec, secureRandom);
        return cipher;
    }

    public static class Builder {
        private int keyLength;
        private String key;
        private String salt;
        private byte[] iv;
        private String charsetName;
        private int iterationCount;
        private String digestAlgorithm;
        private int base64Mode;
        private String algorithm;
        private String secureRandomAlgorithm;
        private String secretKeyType;
        private String keyAlgorithm;

        public Builder() {
        }

        public Builder setKeyLength(int keyLength) {
            this.keyLength = keyLength;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setSalt(String salt) {
            this.salt = salt;
            return this;
        }

        public Builder setIv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public Builder setCharsetName(String charsetName) {
            this.charsetName = charsetName;
            return this;
        }

        public Builder setIterationCount(int iterationCount) {
            this.iterationCount = iterationCount;
            return this;
        }

        public Builder setDigestAlgorithm(String digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        public Builder setBase64Mode(int base64Mode) {
            this.base64Mode = base64Mode;
            return this;
        }

        public Builder setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Builder setSecureRandomAlgorithm(String secureRandomAlgorithm) {
            this.secureRandomAlgorithm = secureRandomAlgorithm;
            return this;
        }

        public Builder setSecretKeyType(String secretKeyType) {
            this.secretKeyType = secretKeyType;
            return this;
        }

        public Builder setKeyAlgorithm(String keyAlgorithm) {
            this.keyAlgorithm = keyAlgorithm;
            return this;
        }

        /**
         * Throws when the secure random algorithm is unknown; the other settings are checked on use.
         */
        public Encryption build() throws NoSuchAlgorithmException {
            return new Encryption(this, SecureRandom.getInstance(secureRandomAlgorithm));
        }
    }
}
