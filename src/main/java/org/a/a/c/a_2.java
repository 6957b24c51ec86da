package org.a.a.c;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.a.a.c_2;
import org.a.a.e_2;

/**
 * HMAC over the given digest, computed by javax.crypto.Mac ("HmacSHA256" for "SHA-256").
 */
public class a_2 implements e_2 {
    private final Mac mac;

    public a_2(c_2 digest) {
        try {
            mac = Mac.getInstance("Hmac" + digest.a().replace("-", ""));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void a(org.a.a.a_2 params) {
        try {
            mac.init(new SecretKeySpec(((org.a.a.d.a_2) params).a(), mac.getAlgorithm()));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int a() {
        return mac.getMacLength();
    }

    @Override
    public void a(byte[] in, int off, int len) {
        mac.update(in, off, len);
    }

    @Override
    public int a(byte[] out, int off) {
        try {
            mac.doFinal(out, off);
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e);
        }
        return mac.getMacLength();
    }
}
