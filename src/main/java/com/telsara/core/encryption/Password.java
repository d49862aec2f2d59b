/*
 * Stores and checks user passwords in two hashed forms, and turns passwords into and out of an AES
 * text form. encryptPassword picks a form by type name: salted MD5 (prefix "C") for both the MD5
 * and Finance names, or the reversible StringEncrypt encoding. comparePassword reads the first
 * character of a stored value to pick a check. It then recomputes either FinancePassword's "B"
 * form or the salted MD5 form and compares the strings. encryptDotNet and decryptDotNet both get
 * their key from generateKey, so both need the same user name, in any letter case.
 */
package com.telsara.core.encryption;

import com.telsara.core.ReasonException;
import com.telsara.core.encryption.bitencode.StringEncrypt;
import com.telsara.core.encryption.hashing.MD5;
import com.telsara.core.io.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Password {
    private static final String DOT_NET_CIPHER = "AES/CBC/PKCS5Padding";
    private static final String UTF8 = "UTF8";

    public final static String MD5_PASSWORD_ENCRYPTION = "MD5";
    public final static String FINANCE_PASSWORD_ENCRYPTION = "Finance";
    public final static String TWOWAY_PASSWORD_ENCRYPTION = "TwoWay";

    private final static String PREFIX_FINANCE = "B";
    public final static String PREFIX_MD5 = "C";

    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom SALT_RANDOM = new SecureRandom();

    /**
     * Builds two characters, each drawn from the 62 letters and digits by SALT_RANDOM;
     * comparePassword depends on this fixed length when it reads the salt back from positions 1
     * and 2 of a stored value.
     */
    private static String generateSalt() {
        char[] salt = new char[2];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = SALT_CHARS.charAt(SALT_RANDOM.nextInt(SALT_CHARS.length()));
        }
        return new String(salt);
    }

    public static String encryptPassword(String userName, String password) {
        return encryptPassword(userName, password, MD5_PASSWORD_ENCRYPTION, null);
    }

    /**
     * Returns null for an unknown type or when the two-way character encoding is not supported;
     * Finance requests get the same salted MD5 form as MD5 requests, not FinancePassword's "B"
     * form.
     */
    public static String encryptPassword(String userName, String password, String type, String characterEncoding) {
        try {
            if (type.equals(MD5_PASSWORD_ENCRYPTION)) {
                return encryptPasswordMD5(userName, password, generateSalt());
            } else if (type.equals(FINANCE_PASSWORD_ENCRYPTION)) {
                return encryptPasswordMD5(userName, password, generateSalt());
            } else if (type.equals(TWOWAY_PASSWORD_ENCRYPTION)) {
                return encryptTwoWay(userName, password, characterEncoding);
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException uee) {
            ReasonException.dumpException(uee);
            return null;
        }
    }

    /**
     * The hash input is salt, then password, then user name, and the result is "C" plus the two
     * salt characters plus the digest; e.g. salt "xY", password "pw" and user "ann" hash "xYpwann"
     * and return "CxY" followed by that digest.
     */
    private static String encryptPasswordMD5(String userName, String password, String salt) {
        String pass = salt.substring(0, 2) + password;
        pass = pass + userName;
        return (PREFIX_MD5 + salt + MD5.encryptMD5(pass));
    }

    /**
     * The user name does not enter the result; only the password and character encoding decide it.
     */
    private static String encryptTwoWay(String userName, String password, String characterEncoding) throws UnsupportedEncodingException {
        return StringEncrypt.encrypt(password, characterEncoding);
    }

    /**
     * The argument order differs from encryptPassword: plain password, then user name, then stored
     * value. A null or empty stored value, or an unknown prefix, gives false.
     */
    public static boolean comparePassword(String password, String userName, String userPassword) {
        if ((userPassword == null) || (userPassword.length() == 0)) {
            return false;
        }
        String prefix = userPassword.substring(0, 1);
        if (prefix.equals(PREFIX_FINANCE)) {
            String encrypt = FinancePassword.encrypt(password, userName);
            return encrypt.equals(userPassword);
        } else if (prefix.equals(PREFIX_MD5)) {
            // Hashing again with the salt read from the stored value gives the same string only
            // when both password and user name match.
            String salt = userPassword.substring(1, 3);
            String encrypt = encryptPasswordMD5(userName, password, salt);
            return encrypt.equals(userPassword);
        } else {
            return false;
        }
    }

    /**
     * Expects Base64 of a 16-byte IV followed by AES/CBC ciphertext, as built by encryptDotNet.
     * Returns null for null or empty input or for fewer than 16 decoded bytes, and rethrows any
     * decode, key or padding failure wrapped in ReasonException.
     */
    public static String decryptDotNet(String password, String userName) throws ReasonException {
        if ((password == null) || (password.length() == 0)) {
            return null;
        }
        try {
            byte[] ivAndPasswordBytes = Base64.decode(password.getBytes(UTF8));
            Cipher aesCipher = Cipher.getInstance(DOT_NET_CIPHER);
            SecretKeySpec keySpec = generateKey(userName);
            final int ivBytesLength = 16;
            if (ivAndPasswordBytes.length < ivBytesLength) {
                return null;
            }
            byte[] initializationVector = new byte[ivBytesLength];
            for (int i = 0; i < ivBytesLength; i++) {
                initializationVector[i] = ivAndPasswordBytes[i];
            }
            int passwordBytesLength = ivAndPasswordBytes.length - ivBytesLength;
            byte[] passwordBytes = new byte[passwordBytesLength];
            for (int i = 0; i < passwordBytesLength; i++) {
                passwordBytes[i] = ivAndPasswordBytes[i + ivBytesLength];
            }
            IvParameterSpec ivSpec = new IvParameterSpec(initializationVector);
            aesCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return new String(aesCipher.doFinal(passwordBytes), UTF8);

        } catch (Exception e) {
            throw ReasonException.wrapException(e);
        }
    }

    /**
     * The key is the UTF-8 bytes of the lowercased user name, cut to 16 bytes or padded with zero
     * bytes to 16, which gives an AES-128 key; e.g. "Ann" gives bytes 61 6E 6E then 13 zeros. A
     * null name is treated as empty.
     */
    private static SecretKeySpec generateKey(String userName)
            throws UnsupportedEncodingException {
        if (userName == null)
            userName = "";
        String key = userName.toLowerCase();
        byte[] keyBytes = new byte[16];
        byte[] b = key.getBytes(UTF8);
        int len = b.length;
        if (len > keyBytes.length) {
            len = keyBytes.length;
        }
        System.arraycopy(b, 0, keyBytes, 0, len);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        return keySpec;
    }

    public static String encryptDotNet(String password, String userName) throws ReasonException {
        if (password == null) {
            return null;
        }
        try {
            Cipher aesCipher = Cipher.getInstance(DOT_NET_CIPHER);
            SecretKeySpec keySpec = generateKey(userName);
            // With no IV given, the provider picks a random one in CBC encrypt mode, and getIV
            // reads it back, so encrypting the same password twice gives different text.
            aesCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] ivBytes = aesCipher.getIV();
            byte[] plainText = password.getBytes(UTF8);
            byte[] cipherText = aesCipher.doFinal(plainText);
            // IV first, then ciphertext, which matches the 16-byte split in decryptDotNet.
            byte[] base64Bytes = new byte[cipherText.length + ivBytes.length];
            System.arraycopy(ivBytes, 0, base64Bytes, 0, ivBytes.length);
            System.arraycopy(cipherText, 0, base64Bytes, ivBytes.length, cipherText.length);
            byte[] output = Base64.encode(base64Bytes,0, base64Bytes.length);
            return new String(output, UTF8);

        } catch (Exception e) {
            throw ReasonException.wrapException(e);
        }
    }
}
