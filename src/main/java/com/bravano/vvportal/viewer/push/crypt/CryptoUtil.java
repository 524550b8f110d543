package com.bravano.vvportal.viewer.push.crypt;

import java.util.HashMap;

/**
 * Hands out the AESEncrypter for a key string, one instance per key (an encrypter holds no
 * per-file state, so it is shared between threads).
 */
public final class CryptoUtil {

    private static final HashMap<String, AESEncrypter> sEncrypters = new HashMap<String, AESEncrypter>();

    private CryptoUtil() {
    }

    public static synchronized AESEncrypter getEncrypterInstance(String key) {
        String k = key == null ? "" : key;
        AESEncrypter encrypter = sEncrypters.get(k);
        if (encrypter == null) {
            encrypter = new AESEncrypter(k);
            sEncrypters.put(k, encrypter);
        }
        return encrypter;
    }
}
