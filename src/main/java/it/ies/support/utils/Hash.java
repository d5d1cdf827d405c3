/*
 * Static helpers that turn bytes into strings: MD5, salted SHA-1 and SHA-256 digests, AES
 * encryption and decryption with a caller's key and optional IV, AES with a key derived inside the
 * method, and DES with a key generated on each call. The digest and AES methods format output as
 * lowercase hex through byteArrayToHexString, while the DES methods return Arrays.toString text
 * such as [12, -5, ...]. Most methods print the stack trace and return an empty string or null on
 * failure; toAES and fromDES throw instead.
 */
package it.ies.support.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class  Hash {

    public static final String TAG = "Hash";

    /**
     * Returns 32 hex characters for the 16-byte digest, or an empty string if MD5 is unavailable.
     */
    public static String toMd5(byte[] bytes){

        MessageDigest md;

        try {

            md = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

            return "";
        }

        md.update(bytes);

        byte[] digest = md.digest();

        return byteArrayToHexString(digest);
    }

    public static String toAES(byte[] bytes) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

        String key = "";
        byte[] keyb = key.getBytes(StandardCharsets.UTF_8);
        // The key string's UTF-8 bytes are hashed with MD5, which yields 16 bytes whatever the
        // string's length, so the key always fits AES-128.
        MessageDigest sha = MessageDigest.getInstance("MD5");
        keyb = sha.digest(keyb);
        SecretKeySpec skey = new SecretKeySpec(keyb, "AES");

        // PKCS5 padding fills the input up to the next multiple of 16 bytes, so any length works;
        // for example, 20 bytes give 32 bytes of ciphertext, or 64 hex characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

        cipher.init(Cipher.ENCRYPT_MODE, skey);

        byte[] ciphertext1=cipher.doFinal(bytes);

        return byteArrayToHexString(ciphertext1);
    }

    public static String  toDES(){

        String ciphertext = "No body can see me";

        try {

            // A new random key is generated on every call and the fixed message is encrypted with
            // it; the key itself is not returned.
            SecretKey key = KeyGenerator.getInstance("DES").generateKey();

            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");

            c.init(Cipher.ENCRYPT_MODE, key);

            byte[] plaintext = ciphertext.getBytes();

            byte[] ciphertext1=c.doFinal(plaintext);

            return Arrays.toString(ciphertext1);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {

            e.printStackTrace();
        }

        return null;
    }

    public static String aesEncrypt(byte[] buffer, byte[] aesKey, byte[] iv) {

        if (aesKey == null) {
            return null;
        }

        // AES takes only 16, 24 or 32 byte keys, and CBC needs a 16-byte IV; other sizes give null
        // before any cipher is built.
        if ( !(aesKey.length == 16 || aesKey.length == 24 || aesKey.length == 32) ) {
            return null;
        }

        if (iv != null) {
            if (iv.length != 16) {
                return null;
            }
        }

        try {
            Cipher cipher;
            SecretKeySpec keySpec;
            // With an IV, the buffer is padded in CBC mode. Without one, ECB runs unpadded, so the
            // buffer must be a multiple of 16 bytes; otherwise doFinal throws
            // IllegalBlockSizeException, which is caught and yields null.
            if (iv != null) {
                keySpec = new SecretKeySpec(aesKey, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            } else {
                keySpec = new SecretKeySpec(aesKey, "AES/ECB/NoPadding");
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            }
            byte[] cipher_text = cipher.doFinal(buffer);
            return byteArrayToHexString(cipher_text);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                 InvalidKeyException  | InvalidAlgorithmParameterException |
                 IllegalBlockSizeException | BadPaddingException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Mirrors aesEncrypt with the same key and IV checks; the decrypted bytes come back as hex,
     * not as text.
     */
    public static String aesDecrypt(byte[] buffer, byte[] aesKey, byte[] iv) {
        if (aesKey == null) {
            return null;
        }

        if ( !(aesKey.length == 16 || aesKey.length == 24 || aesKey.length == 32) ) {
            return null;
        }

        if (iv != null) {
            if (iv.length != (16)) {
                return null;
            }
        }

        try {
            Cipher cipher;
            SecretKeySpec keySpec;

            if (iv != null) {
                keySpec = new SecretKeySpec(aesKey, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

            } else {
                keySpec = new SecretKeySpec(aesKey, "AES/ECB/NoPadding");
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
            byte[] cipher_text = cipher.doFinal(buffer);
            return byteArrayToHexString(cipher_text);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                 InvalidKeyException | InvalidAlgorithmParameterException |
                 IllegalBlockSizeException | BadPaddingException e) {

            e.printStackTrace();
        }

        return null;
    }

    public static String  fromDES(String cyphertext) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

        // The input's bytes in the platform default charset are decrypted under a freshly
        // generated key. A length that is not a multiple of 8 makes doFinal throw
        // IllegalBlockSizeException, which propagates to the caller.
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();

        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");

        c.init(Cipher.DECRYPT_MODE, key);

        byte[] plaintext = cyphertext.getBytes();

        byte[] ciphertext1=c.doFinal(plaintext);

        return Arrays.toString(ciphertext1);

    }

    public static String toSHA1(byte[] input,byte[] sal ){

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
            // The salt is fed to the digest before the input, so the hash covers salt followed by
            // input; swapping the arguments changes the result.
            md.update(sal);
            md.update(input);
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
            return "";
        }

        byte[] digest = md.digest();

        return byteArrayToHexString(digest);
    }

    public static String toSHA3(byte[] input){

        MessageDigest md;

        try {
            // The algorithm requested is SHA-256, giving 64 hex characters.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
            return "";
        }

        byte[] digest = md.digest(input);

        return byteArrayToHexString(digest);
    }

    public static String byteArrayToHexString(byte[] b) {

        StringBuilder result = new StringBuilder();

        for (byte value : b) {

            // Adding 0x100 puts every value between 256 and 511, which is three hex digits, and
            // substring(1) drops the leading 1 to leave a two-digit, zero-padded byte. For
            // example, 0x0A gives 266, then "10a", then "0a"; -1 gives 511, then "1ff", then "ff".
            result.append(Integer.toString(((value) & 0xff) + 0x100, 16).substring(1));
        }

        return result.toString();
    }

    private Hash() {

        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("Utility class should not be instantiated.");
    }
}
