package com.google.android.apps.authenticator;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Google Authenticator's OtpProvider: a time-based one-time code (RFC 6238) with
 * HMAC-SHA1 over 30-second steps of System.currentTimeMillis(), 6 digits zero-padded, the key
 * being the secret's UTF-8 bytes.
 */
public class OtpProvider {
    private static final long STEP_MILLIS = 30 * 1000L;
    private static final int DIGITS = 6;

    public OtpProvider(Context context) { }

    /** Throws OtpSourceException on a null or empty secret. */
    public String generateOTP(String secret) throws OtpSourceException {
        if (secret == null || secret.isEmpty()) {
            throw new OtpSourceException("No secret");
        }
        long counter = System.currentTimeMillis() / STEP_MILLIS;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new OtpSourceException("HMAC-SHA1 failed", e);
        }

        // Dynamic truncation (RFC 4226, section 5.3).
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        int code = binary % 1000000;
        return String.format("%0" + DIGITS + "d", code);
    }
}
