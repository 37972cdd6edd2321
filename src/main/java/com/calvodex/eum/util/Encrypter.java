/*
 * Builds one cipher in encrypt mode from an algorithm name and a key text, then returns each text
 * as Base64 of that cipher's output.
 */
package com.calvodex.eum.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Encrypts text with a named JCE algorithm and a key text; the result is Base64. */
public class Encrypter
{
    private final Cipher cipher;

    public Encrypter(String algorithm, String key) throws Exception
    {
        // The key text's UTF-8 bytes go through DESKeySpec, which takes their first eight bytes
        // and throws when there are fewer than eight.
        SecretKey secret = SecretKeyFactory.getInstance(algorithm).generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
        cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secret);
    }

    public String encrypt(String text) throws Exception
    {
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
