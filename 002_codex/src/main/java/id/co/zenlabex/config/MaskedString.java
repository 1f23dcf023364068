package id.co.zenlabex.config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * A String value that must not be shown in clear. encrypt() gives it encrypted with
 * Util.cryptKey (AES/CBC, the IV the database node uses for passwords) in base64.
 */
public class MaskedString {

    private final String value;

    public MaskedString(String value) {
        this.value = value;
    }

    public String encrypt() throws Exception {
        byte[] iv = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
        for (int i = 0; i < iv.length; i++) {
            iv[i] ^= 27;
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, Util.cryptKey, new IvParameterSpec(iv));
        return Util.base64Encode(c.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String toString() {
        return "*****";
    }
}
