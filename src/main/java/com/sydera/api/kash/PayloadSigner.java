/*
 * Computes a Base64 HMAC-SHA256 of the payload, using the UTF-8 bytes of the key string as the
 * secret key and the UTF-8 bytes of the payload as the message. A null key or payload throws
 * NullPointerException.
 */
package com.sydera.api.kash;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Base64;

public class PayloadSigner {

    public static String getPayloadSignature(String payload, String key) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        Mac mac = Mac.getInstance("HmacSHA256");

        byte[] keyBytes = key.getBytes("UTF-8");
        String algName = mac.getAlgorithm();
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, algName);

        mac.init(signingKey);
        byte[] byteBuffer = mac.doFinal(payload.getBytes("UTF-8"));

        return new String(Base64.encode(byteBuffer));
    }
}
