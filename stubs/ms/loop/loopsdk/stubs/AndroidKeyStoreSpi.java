/*
 * Stand-in for Android's default keystore (BKS), for running the library under Robolectric.
 * Robolectric runs on the JDK's java.security, where the default type is PKCS12 and a SecretKeyEntry
 * is neither set nor read without a password; on Android such an entry is set and read with none, and
 * EncryptionUtil.getSymmetricKey relies on that to keep the device key in the file "store".
 * Installer, a JUnit listener that surefire starts before the tests and the example, registers this
 * class first as "KeyStore.BKS" and makes BKS the default keystore type.
 */
package ms.loop.loopsdk.stubs;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class AndroidKeyStoreSpi extends BcKeyStoreSpi.Std {

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException {
        // For secret keys the protection parameter is ignored and the key is stored with a null
        // password. Other entries go to the superclass.
        if (entry instanceof KeyStore.SecretKeyEntry)
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        else
            super.engineSetEntry(alias, entry, protParam);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        Key key = engineIsKeyEntry(alias) ? engineGetKey(alias, null) : null;
        if (key instanceof SecretKey)
            return new KeyStore.SecretKeyEntry((SecretKey) key);
        return super.engineGetEntry(alias, protParam);
    }

    public static class Installer extends RunListener {
        @Override
        public void testRunStarted(Description description) {
            Provider provider = new Provider("BKSStandIn", "1.0", "Android's BKS keystore on the JDK") {};
            provider.put("KeyStore.BKS", AndroidKeyStoreSpi.class.getName());
            Security.insertProviderAt(provider, 1);
            Security.setProperty("keystore.type", "BKS");
        }
    }
}
