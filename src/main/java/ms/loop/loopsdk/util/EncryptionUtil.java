/*
 * Encrypts SDK payloads with two keys: an AES key kept in a key store file in app storage encrypts
 * the text, and an RSA public key read from the publickey string resource encrypts that AES key.
 * The constructor loads or creates the AES key and prepares both ciphers. Each encrypt call then
 * re-initializes the shared aesCipher with a fresh IV. It builds one Base64 packet from the
 * version, the application id, the wrapped key, the IV, the ciphertext and a SHA-256 hex digest of
 * those bytes.
 */
package ms.loop.loopsdk.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ms.loop.loopsdk.R;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;

public class EncryptionUtil {
    /**
     * Loaded from or created in the "store" file; null when getSymmetricKey caught an exception.
     */
    private SecretKey secretKey;
    private PublicKey publicKey;
    /**
     * Set to true only after every step of the constructor has succeeded.
     */
    private boolean encryptionSupported = false;
    private Cipher aesCipher;
    private Cipher rsaCipher;
    /**
     * Written as its three ASCII bytes at the head of every packet.
     */
    private static final String EncryptionVersion = "1.0";
    private static final String TAG = EncryptionUtil.class.getSimpleName();

    /**
     * An empty key string returns before the AES key is loaded. Any of the four caught exceptions
     * leaves encryptionSupported false and the later fields null. A malformed Base64 string makes
     * Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public EncryptionUtil() {
        try {
            String publicKeyBase64 = LoopSDK.applicationContext.getResources().getString(R.string.publickey);

            if (publicKeyBase64.isEmpty())
                return; // No public key configured: encryption stays unsupported

            this.secretKey = this.getSymmetricKey();

            // Create the cipher for the payload
            this.aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The resource holds a Base64 X.509 SubjectPublicKeyInfo encoding of an RSA key.
            byte[] publicKeyData = Base64.decode(publicKeyBase64, Base64.DEFAULT);

            KeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            this.publicKey = keyFactory.generatePublic(publicKeySpec);

            // Create the cipher to encrypt the keyData
            this.rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Initialized once here; encryptKey reuses it on every call, since doFinal leaves the
            // cipher ready for the next operation.
            this.rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            encryptionSupported = true;

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when any step throws, including when the constructor stopped before creating
     * the ciphers.
     */
    public String encrypt(String clearText) {
        try {
            SecureRandom prng = new SecureRandom();
            // A new random 16-byte IV, one AES block, makes equal texts encrypt differently; it
            // travels unencrypted in the packet.
            byte[] iv = new byte[16];
            prng.nextBytes(iv);
            this.aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] plainText = clearText.getBytes("UTF8");
            // PKCS5 padding adds 1 to 16 bytes, so a 20-byte text needs 32 bytes and a 32-byte
            // text needs 48. update fills the first ctLength bytes and doFinal writes the rest
            // starting at that offset.
            byte[] cipherText = new byte[this.aesCipher.getOutputSize(plainText.length)];
            int ctLength = this.aesCipher.update(plainText, 0, plainText.length, cipherText, 0);
            this.aesCipher.doFinal(cipherText, ctLength);

            ByteArrayOutputStream b_out = new ByteArrayOutputStream();

            // The order is version, application id, RSA-wrapped key, IV and ciphertext, with no
            // lengths or separators written between them.
            b_out.write(EncryptionUtil.EncryptionVersion.getBytes());
            b_out.write(LoopSDK.applicationId.getBytes());
            b_out.write(this.encryptKey());
            b_out.write(iv);
            b_out.write(cipherText);

            byte[] packet = b_out.toByteArray();
            // The digest covers every byte written so far; its 64 hex characters are then appended
            // to the same stream, so the final bytes are the packet followed by its hash.
            String signature = computeHash(packet);
            b_out.write(signature.getBytes());

            return Base64.encodeToString(b_out.toByteArray(), Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * RSA with PKCS#1 v1.5 padding wraps the encoded AES key bytes. The output is as long as the
     * key modulus in bytes, for example 256 for a 2048-bit key. On failure, a one-byte zero array
     * takes its place in the packet.
     */
    public byte[] encryptKey() {
        try {
            return this.rsaCipher.doFinal(this.secretKey.getEncoded());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return new byte[1];
    }

    /**
     * Hex-encodes the SHA-256 digest. "%02x" formats each Byte as unsigned, so a byte of -1 gives
     * "ff" and the result is always 64 characters.
     */
    public String computeHash(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        byte[] byteData = digest.digest(data);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            sb.append(String.format("%02x", byteData[i]));
        }

        return sb.toString();
    }


    /**
     * Reads the app-private file "store" into a key store of the platform's default type, with no
     * password. An existing "key" entry is reused; otherwise a new key is made, stored and written
     * back to the file. Returns null if a key store or I/O exception is caught.
     */
    private SecretKey getSymmetricKey() {
        KeyStore ks;

        SecretKey skey = null;

        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());

            FileInputStream fis = null;

            try {
                fis = LoopSDK.applicationContext.openFileInput("store");
                ks.load(fis, null);
            } catch (IOException ex) {
                // Starts an empty store when the file cannot be opened, as on first use.
                ks.load(null);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (ks.isKeyEntry("key")) {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry("key", null);
                skey = entry.getSecretKey();
            } else {
                SecureRandom prng = new SecureRandom();
                // 32 random bytes give an AES-256 key.
                byte[] key = new byte[32];
                prng.nextBytes(key);
                skey = new SecretKeySpec(key, "AES");

                KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(skey);
                ks.setEntry("key", entry, null);

                FileOutputStream fos = null;

                try {
                    fos = LoopSDK.applicationContext.openFileOutput("store", Context.MODE_PRIVATE);
                    ks.store(fos, null);
                } catch (IOException ex) {
                    // When the write fails the in-memory store is reset, but the new key is still
                    // returned. This object uses it, and a later call finds no entry and makes
                    // another key.
                    ks.load(null);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException ex) {
            Logger.event(TAG, "Exception in getSymmetricKey", ex);
        } catch (UnrecoverableEntryException | IOException ex) {
            Logger.event(TAG, "Exception in getSymmetricKey", ex);
        }

        return skey;
    }
}
