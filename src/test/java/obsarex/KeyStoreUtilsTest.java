/*
 * Tests KeyStoreUtils against PKCS#12 files written by TestPki. Each validity rule is hit by one
 * certificate built to break just that rule, and the WINDOWS-MY store type is tried through a
 * provider that reads a PKCS#12 file named by system properties.
 */
package obsarex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreUtilsTest {

    /**
     * The usual signing bits, yet the good case below passes with nonRepudiation alone.
     */
    static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

    @TempDir
    File dir;

    /**
     * Writes one certificate under the alias equal to name and returns CheckValidity's message for
     * a store built with no alias set.
     */
    private String validity(String name, int days, int keyUsage, String criticalOid, boolean revoked) throws Exception {
        String file = TestPki.p12(new File(dir, name + ".p12"), "secret", name,
                TestPki.issue("CN=" + name, days, keyUsage, criticalOid, revoked));
        return KeyStoreUtils.CheckValidity(TestPki.pkcs12Store(file, "secret"));
    }

    @Test
    void checkValidityGivesTheMessageOfEachRule() throws Exception {
        assertEquals("valid", validity("good", 365, KeyUsage.nonRepudiation, null, false));
        assertEquals("Certificate file got expired", validity("expired", -1, SIGNING, null, false));
        assertEquals("Certificate is revoked", validity("revoked", 365, SIGNING, null, true));
        // keyCertSign carries neither digitalSignature nor nonRepudiation.
        assertEquals("Selected certificate is not for signature", validity("usage", 365, KeyUsage.keyCertSign, null, false));
        // This OID is marked critical and is not in SUPPORTED_CRITICAL_EXTENSION_OIDS.
        assertEquals("Critical extension is not supported", validity("critical", 365, SIGNING, "1.2.3.4.5", false));
    }

    @Test
    void certificateTypeIsTheIssuerFromItsCn() throws Exception {
        String file = TestPki.p12(new File(dir, "type.p12"), "secret", "mine",
                TestPki.issue("CN=Type", 365, SIGNING, null, false));
        StoreBasicInfo store = TestPki.pkcs12Store(file, "secret");
        assertArrayEquals(new String[]{"mine"}, KeyStoreUtils.getKeyAliases(KeyStoreUtils.getMangoKeyStore(store)));
        // The type given is the CN of the issuer, TestPki's CA, not the subject CN=Type.
        assertEquals("CN=Test Signing CA", KeyStoreUtils.getCertificateType(store));
    }

    @Test
    void windowsStoreListsOnlyAliasesFitToSign() throws Exception {
        String file = TestPki.p12(new File(dir, "windows.p12"), "store",
                "good", TestPki.issue("CN=Good", 365, SIGNING, null, false),
                "expired", TestPki.issue("CN=Expired", -1, SIGNING, null, false));
        System.setProperty("windows.my.file", file);
        System.setProperty("windows.my.password", "store");
        // WindowsMyProvider has no package, which a packaged class can't import, so it is loaded
        // by name. Its engineLoad reads the two properties above when the store is loaded.
        Security.addProvider((Provider) Class.forName("WindowsMyProvider").getDeclaredConstructor().newInstance());

        StoreBasicInfo store = new StoreBasicInfo();
        // A fresh String instance rather than the literal, so the test passes only if the type is
        // matched by its contents.
        store.setKeyStoreType(new String("WINDOWS-MY")); // as a caller reads it from its settings
        // expired is left out of the alias list, while CheckValidity on it below still gives the
        // expiry message.
        assertArrayEquals(new String[]{"good"}, KeyStoreUtils.getKeyAliases(store));
        store.setKeyAlias("good");
        assertEquals("valid", KeyStoreUtils.CheckValidity(store));
        store.setKeyAlias("expired");
        assertEquals("Certificate file got expired", KeyStoreUtils.CheckValidity(store));
    }
}
