/*
 * Stand-in for the outside Triple-DES library the SSO helpers call (not available here).
 * A small replacement over javax.crypto DESede: deterministic (ECB, PKCS5 padding), hex text,
 * null for a null or bad input. The 24-byte key is taken from the SHA-256 digest of the key text.
 */
package Nets.Security.TripleDes;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TripleDESCrypt {

    private final SecretKeySpec key;

    public TripleDESCrypt(String keyText, String charset) {
        SecretKeySpec k = null;
        try {
            if (keyText != null) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(charset));
                byte[] raw = new byte[24];
                System.arraycopy(digest, 0, raw, 0, 24);
                k = new SecretKeySpec(raw, "DESede");
            }
        } catch (Exception e) {
            k = null;
        }
        this.key = k;
    }

    public String hexEncrypt(String plain, String charset) {
        if (plain == null || key == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] out = cipher.doFinal(plain.getBytes(charset));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < out.length; i++) {
                hex.append(Character.forDigit((out[i] >> 4) & 0xF, 16)).append(Character.forDigit(out[i] & 0xF, 16));
            }
            return hex.toString().toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }

    public String hexDecrypt(String hex, String charset) {
        if (hex == null || key == null || hex.length() % 2 != 0) return null;
        try {
            byte[] in = new byte[hex.length() / 2];
            for (int i = 0; i < in.length; i++) {
                int hi = Character.digit(hex.charAt(2 * i), 16);
                int lo = Character.digit(hex.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0) return null;
                in[i] = (byte) ((hi << 4) | lo);
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(in), charset);
        } catch (Exception e) {
            return null;
        }
    }
}
