package com.bravano.vvportal.alipay;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signing of the Alipay order string (SHA1withRSA, the "RSA" sign_type of the
 * mobile.securitypay.pay interface).
 */
public final class SignUtils {

    private static final String ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private SignUtils() {
    }

    /**
     * Signs the UTF-8 bytes of content.
     *
     * @param content    the order string
     * @param privateKey the RSA private key as Base64 of its PKCS8 encoding
     * @return the signature in Base64, on one line
     * @throws GeneralSecurityException when the key cannot be read or signing fails
     */
    public static String sign(String content, String privateKey) throws GeneralSecurityException {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(priKey);
            signature.update(content.getBytes(DEFAULT_CHARSET));

            byte[] signed = signature.sign();
            return Base64.encodeToString(signed, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // bad Base64 in the key
            throw new GeneralSecurityException("invalid private key", e);
        }
    }
}
