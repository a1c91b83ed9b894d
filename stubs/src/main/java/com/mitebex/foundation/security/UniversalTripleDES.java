/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (javax.crypto DESede) with a key of this stand-in's own; property files are stored
 * encrypted.
 */
public class UniversalTripleDES
{
    private static final byte[] KEY = "stand-in triple DES key!".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    private SecretKeySpec key;

    public void initialize() throws Exception
    {
        key = new SecretKeySpec(KEY, "DESede");
    }

    public byte[] encrypt(byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /** Encrypts text to Base64. */
    public String encrypt(String text) throws Exception
    {
        return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8)));
    }

    public Properties loadProperties(String filename) throws Exception
    {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(decrypt(Files.readAllBytes(Paths.get(filename)))));
        return properties;
    }

    public void storeProperties(Properties properties, String filename) throws Exception
    {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        properties.store(plain, null);
        Files.write(Paths.get(filename), encrypt(plain.toByteArray()));
    }
}
