package ms.loop.loopsdk.core;

import android.content.Context;

import ms.loop.loopsdk.util.EncryptionUtil;

/**
 * The app sets applicationContext and applicationId before any call into the library.
 */
public class LoopSDK {
    /**
     * These are plain static fields with no check. Each test's setUp assigns them again.
     */
    public static Context applicationContext;
    public static String applicationId;

    private static EncryptionUtil encryptionUtil;

    /**
     * Encrypts with one EncryptionUtil, created on first use. Returns null when encryption fails.
     */
    public static String encryptData(String clearText) {
        // Creation is lazy, so an exception from the constructor surfaces on the first encryptData
        // call, not when the class loads.
        if (encryptionUtil == null)
            encryptionUtil = new EncryptionUtil();
        return encryptionUtil.encrypt(clearText);
    }
}
