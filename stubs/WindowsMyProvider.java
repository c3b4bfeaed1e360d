/*
 * Stand-in for the Windows certificate store (key store type WINDOWS-MY), which only the JDK on
 * Windows has. It is not the Windows store: load(null, null) opens the PKCS#12 file named by the
 * system property windows.my.file with the password in windows.my.password, and keys come out
 * without asking the caller for a password, as the Windows store does. Bouncy Castle's PKCS#12 key
 * store does the work. Register it with Security.addProvider(new WindowsMyProvider()), or in the
 * JDK's provider list (security.provider.N=WindowsMyProvider).
 */

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStub", "1.0", "Stand-in for the Windows certificate store (WINDOWS-MY)");
        put("KeyStore.WINDOWS-MY", WindowsMyKeyStore.class.getName());
    }

    public static class WindowsMyKeyStore extends PKCS12KeyStoreSpi.DefPKCS12KeyStore {

        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            password = System.getProperty("windows.my.password", "").toCharArray();
            // Without windows.my.file this throws NullPointerException, unlike the Windows store,
            // which needs no setting.
            try (InputStream file = new FileInputStream(System.getProperty("windows.my.file"))) {
                super.engineLoad(file, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return super.engineGetKey(alias, password);
        }
    }
}
