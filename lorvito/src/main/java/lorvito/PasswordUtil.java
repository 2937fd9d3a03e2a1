/*
 * Encrypts a password with AES-GCM under a key hashed from the user name. A fresh random 12-byte
 * IV is put in front of the ciphertext and the whole is Base64 encoded; decryption splits that
 * prefix off again.
 */
package lorvito;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// 設定ファイルにパスワードを平文で置かないための暗号化 (鍵はユーザ名から作る)
public class PasswordUtil {

    private static Cipher GetCipher(int mode, String user, byte[] iv) throws Exception {
        // SHA-256 gives 32 bytes, so the cipher is AES-256, and the same user name always yields
        // the same key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("lorvito:" + user).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is appended on encryption and checked on decryption, so a different key
        // fails in doFinal.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String EncryptPassword(String user, String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] enc = GetCipher(Cipher.ENCRYPT_MODE, user, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The layout is IV then ciphertext plus tag; for "secret" this is 12 + 6 + 16 = 34 bytes
        // before Base64.
        byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String DecryptPassword(String user, String stored) throws Exception {
        // 新規設定は空
        if (stored.isEmpty())
            return "";
        try {
            byte[] in = Base64.getDecoder().decode(stored);
            // The first 12 bytes are the IV and the rest is decrypted; a wrong user, bad Base64 or
            // short input all end in the catch below.
            return new String(GetCipher(Cipher.DECRYPT_MODE, user, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Exception("Stored password is not for user [" + user + "].");
        }
    }

}
