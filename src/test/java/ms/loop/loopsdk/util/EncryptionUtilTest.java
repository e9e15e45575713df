/*
 * Takes EncryptionUtil packets apart and checks their layout and key handling. After Base64, a
 * packet is "1.0" plus applicationId, a 256-byte RSA block holding the AES key, a 16-byte IV, the
 * AES-CBC ciphertext, and 64 hex characters of SHA-256 over every byte before them. open is also
 * called by SignalTest. openKey decrypts the RSA block with the key in the resource
 * private_key.pk8.
 */
package ms.loop.loopsdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ms.loop.loopsdk.core.LoopSDK;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {
    /**
     * RSA output is one block the size of the modulus: 256 bytes for a 2048-bit key.
     */
    private static final int RSA_BLOCK = 256;
    private static final int IV_LENGTH = 16;
    /**
     * SHA-256 gives 32 bytes, written as 64 hex characters.
     */
    private static final int HASH_LENGTH = 64;

    @Before
    public void setUp() {
        LoopSDK.applicationContext = RuntimeEnvironment.getApplication();
        LoopSDK.applicationId = "com.example.trips";
    }

    /**
     * Opens a packet as the server does, with the test private key, checking its layout; returns the clear text.
     */
    public static String open(String packet) throws Exception {
        byte[] bytes = Base64.decode(packet, Base64.DEFAULT);
        // The offset comes from the prefix's char count, which equals its byte count for ASCII
        // ids: com.example.trips gives 3 + 17 = 20, so the IV starts at 276.
        int keyStart = ("1.0" + LoopSDK.applicationId).length();
        int ivStart = keyStart + RSA_BLOCK;
        // The hash is counted back from the end, so the ciphertext is whatever lies between IV and
        // hash.
        int hashStart = bytes.length - HASH_LENGTH;
        assertEquals("1.0" + LoopSDK.applicationId, new String(bytes, 0, keyStart, "UTF-8"));
        // The hash covers everything before it, prefix and key block included.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(bytes, hashStart))),
                new String(bytes, hashStart, HASH_LENGTH, "UTF-8"));

        byte[] key = openKey(Arrays.copyOfRange(bytes, keyStart, ivStart));
        // 32 bytes: an AES-256 key.
        assertEquals(32, key.length);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, ivStart, IV_LENGTH));
        // The ciphertext runs from just after the IV up to the hash.
        return new String(aes.doFinal(bytes, ivStart + IV_LENGTH, hashStart - ivStart - IV_LENGTH), "UTF-8");
    }

    private static byte[] openKey(byte[] encryptedKey) throws Exception {
        // The resource holds Base64 text of a PKCS#8 key, hence the decode before KeyFactory.
        byte[] pkcs8 = Base64.decode(EncryptionUtilTest.class.getResourceAsStream("/private_key.pk8").readAllBytes(), Base64.DEFAULT);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
        return rsa.doFinal(encryptedKey);
    }

    @Test
    public void encryptGivesPacketThatPrivateKeyOpens() throws Exception {
        EncryptionUtil encryptionUtil = new EncryptionUtil();
        String first = encryptionUtil.encrypt("{\"speed\":12}");
        String second = encryptionUtil.encrypt("{\"speed\":12}");

        assertEquals("{\"speed\":12}", open(first));
        assertEquals("{\"speed\":12}", open(second));
        int ivStart = ("1.0" + LoopSDK.applicationId).length() + RSA_BLOCK;
        // Two encryptions of the same text must carry different IVs.
        assertFalse(Arrays.equals(Arrays.copyOfRange(Base64.decode(first, Base64.DEFAULT), ivStart, ivStart + IV_LENGTH),
                Arrays.copyOfRange(Base64.decode(second, Base64.DEFAULT), ivStart, ivStart + IV_LENGTH)));
    }

    @Test
    public void deviceKeySurvivesRestart() throws Exception {
        // Two fresh EncryptionUtil instances must yield the same AES key, kept in the file store,
        // with nothing logged under EncryptionUtil.
        byte[] first = openKey(new EncryptionUtil().encryptKey());
        byte[] afterRestart = openKey(new EncryptionUtil().encryptKey());

        assertArrayEquals(first, afterRestart);
        assertTrue(new File(LoopSDK.applicationContext.getFilesDir(), "store").exists());
        assertTrue(ShadowLog.getLogsForTag("EncryptionUtil").isEmpty());
    }
}
