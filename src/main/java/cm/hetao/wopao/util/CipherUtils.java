/*
 * Provides AES encryption and decryption with one built-in key, SHA-256 hashing and lowercase hex
 * conversion, all over UTF-8 text. decrypt expects the hex text that encode produces from
 * encrypt's bytes, so the two calls pair up as encode(encrypt(text)) and decrypt(hex). The hex
 * decoder serves only that decrypt path.
 */
package cm.hetao.wopao.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密工具：签名标签、二维码内容
 */
public class CipherUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * ECB mode needs no IV, so encrypting the same text always gives the same bytes. PKCS5 padding
     * rounds the output up to the next multiple of 16 bytes, so 5 bytes become 16 and 16 bytes
     * become 32.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY = "WoPaoSignKey2018".getBytes(UTF_8);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * AES 加密（UTF-8 字节）
     */
    public static byte[] encrypt(String text) {
        try {
            // A new Cipher per call means no cipher state is shared between threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            // Failures here come from the crypto environment, not the input, so they are raised as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密 encode(encrypt(text)) 得到的十六进制文本
     */
    public static String decrypt(String hexText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(decode(hexText)), UTF_8);
        } catch (GeneralSecurityException e) {
            // Bad input, such as a wrong length or padding, surfaces here, so decrypt reports it
            // as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * SHA-256 摘要（UTF-8 字节）
     */
    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 字节转小写十六进制
     */
    public static String encode(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes, and the mask keeps only the high nibble; for
            // example, byte 0xAB (-85) becomes 'a' then 'b'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    private static byte[] decode(String hexText) {
        // Two hex characters make one byte.
        byte[] bytes = new byte[hexText.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hexText.charAt(i * 2), 16);
            int low = Character.digit(hexText.charAt(i * 2 + 1), 16);
            // For example, "7f" gives 7 << 4 | 15 = 127.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
