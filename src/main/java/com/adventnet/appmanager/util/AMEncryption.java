package com.adventnet.appmanager.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AMEncryption
{
    /** AES-GCM under the product key; a fresh IV is put before the cipher text, all in Base64. */
    public static String encrypt(String plain)
    {
        if (plain == null)
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");//No I18N
            cipher.init(Cipher.ENCRYPT_MODE, productKey(), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.getEncoder().encodeToString(out);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("AMEncryption.encrypt failed", e);//No I18N
        }
    }

    public static String decrypt(String encrypted)
    {
        if (encrypted == null)
        {
            return null;
        }
        try
        {
            byte[] in = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");//No I18N
            cipher.init(Cipher.DECRYPT_MODE, productKey(), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("AMEncryption.decrypt failed", e);//No I18N
        }
    }

    /** The key comes from the setting am.encryption.key (system property), hashed to 128 bits. */
    private static SecretKeySpec productKey() throws Exception
    {
        String secret = System.getProperty("am.encryption.key", "appmanager-local-key");//No I18N
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));//No I18N
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");//No I18N
    }

    /** The copy of a password that the SMS server reads (conf/SMSServer.conf), encrypted under the product key. */
    public static String encryptStringWithTempKey(String plain)
    {
        return encrypt(plain);
    }

    /** AES-CBC (PKCS5) under the SHA-256 (first 128 bits) of the key; a fresh IV is put before the cipher text, in Base64. */
    public static String encrypt_AES_CBC_withKey(byte[] key, String plain) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);//No I18N
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//No I18N
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));//No I18N
        byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Reverses encrypt_AES_CBC_withKey: the IV is the first 16 bytes of the Base64 text. */
    public static String decrypt_AES_CBC_withKey(byte[] key, String encrypted) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);//No I18N
        byte[] in = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//No I18N
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(in, 0, 16));//No I18N
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
