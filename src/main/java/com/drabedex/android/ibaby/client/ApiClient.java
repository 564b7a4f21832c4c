/*
 * Fetches the song API's answer with one GET, optionally decrypts it, and hands the UTF-8 text to
 * a SongResponseParser. execute opens the connection, rejects any status but 200 and reads the
 * whole body into memory. When the client was built with encrypted true, it decrypts the body with
 * key and iv before parsing. The connection is disconnected on every path out, including
 * exceptions.
 */
package com.drabedex.android.ibaby.client;

import android.content.Context;
import android.util.Base64;

import com.drabedex.android.ibaby.parser.SongResponseParser;
import com.drabedex.android.ibaby.response.SongResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted body is Base64 of AES/CBC/PKCS5Padding cipher text, keyed by the MD5s of key and iv.
 */
public class ApiClient {

    private final String url;
    private final String key;
    private final String iv;
    private final boolean encrypted;

    public ApiClient(String url, String key, String iv, Context context, boolean encrypted) {
        this.url = url;
        this.key = key;
        this.iv = iv;
        this.encrypted = encrypted;
    }

    public SongResponse execute(SongResponseParser parser) throws IOException, GeneralSecurityException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, ends the call with an
            // IOException that carries the code and the URL, before any of the body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB blocks until read returns -1 at end of stream; the whole body is
                // kept in memory before decoding.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            byte[] text = body.toByteArray();
            if (encrypted) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Both key and IV are 16-byte MD5 digests, so AES runs with a 128-bit key whatever
                // the length of the two strings.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"), new IvParameterSpec(md5(iv)));
                // The body is Base64 text, so it is decoded before decryption; doFinal also strips
                // the PKCS5 padding.
                text = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
            }
            return parser.parse(new String(text, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A 16-byte digest of the string's UTF-8 bytes, which matches the AES-128 key and block size.
     */
    private static byte[] md5(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
