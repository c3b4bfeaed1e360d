/*
 * Builds a small PKI for the tests at class load: an RSA CA, one leaf key pair, and a CRL signed
 * by the CA and served over HTTP on a free localhost port. issue makes certificates for the leaf
 * key with a chosen lifetime, key usage, optional extra critical extension and revocation state,
 * each naming that CRL. p12 writes them with the leaf private key into PKCS#12 files, and
 * pkcs12Store wraps such a file for KeyStoreUtils.
 */
package obsarex;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test CA on this machine: it issues certificates that name its CRL, served over HTTP on
 * localhost, in which the certificates issued with revoked set are listed.
 */
final class TestPki {

    /**
     * Milliseconds in a day, as a long, so days * DAY in issue is long too: 365 days gives
     * 31,536,000,000, past int's limit of 2,147,483,647.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    static final X500Name CA_NAME = new X500Name("CN=Test Signing CA, O=Obsarex, C=DE");
    /**
     * Static fields initialize in order, so CA_KEYS must come before CRL_URL, whose serveCrl signs
     * with it.
     */
    static final KeyPair CA_KEYS = keys();
    /**
     * Every certificate issued shares this key pair, so p12 can pair any of them with the one
     * private key.
     */
    static final KeyPair LEAF_KEYS = keys();
    /**
     * Each certificate issued with revoked set gets this serial, so the one CRL entry covers all
     * of them.
     */
    static final BigInteger REVOKED_SERIAL = BigInteger.valueOf(666);
    static final String CRL_URL = serveCrl();
    /**
     * Unrevoked serials start at 1001, from incrementAndGet, so they never meet 666.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1000);

    private TestPki() {
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate());
    }

    /**
     * The CRL is built once, valid for a day, and the same bytes are sent on every request to
     * /ca.crl. The server binds port 0, so the returned URL carries the port picked.
     */
    private static String serveCrl() {
        try {
            Date now = new Date();
            X509v2CRLBuilder builder = new X509v2CRLBuilder(CA_NAME, now);
            builder.setNextUpdate(new Date(now.getTime() + DAY));
            builder.addCRLEntry(REVOKED_SERIAL, now, CRLReason.keyCompromise);
            byte[] crl = builder.build(caSigner()).getEncoded();
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/ca.crl", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "application/pkix-crl");
                exchange.sendResponseHeaders(200, crl.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(crl);
                }
            });
            server.start();
            return "http://localhost:" + server.getAddress().getPort() + "/ca.crl";
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A certificate of LEAF_KEYS that names the CRL.
     *
     * @param subject - The subject name.
     * @param days - Days of validity from now; negative for an expired one.
     * @param keyUsage - KeyUsage bits.
     * @param criticalOid - An extension to mark critical, or null.
     * @param revoked - Whether the CRL lists it.
     */
    static X509Certificate issue(String subject, int days, int keyUsage, String criticalOid, boolean revoked)
            throws Exception {
        // notBefore is always 30 days back; days of -1 puts notAfter one day before now, so the
        // certificate is expired but was once valid.
        long now = System.currentTimeMillis();
        BigInteger serial = revoked ? REVOKED_SERIAL : BigInteger.valueOf(SERIAL.incrementAndGet());
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, serial,
                new Date(now - 30 * DAY), new Date(now + days * DAY), new X500Name(subject),
                SubjectPublicKeyInfo.getInstance(LEAF_KEYS.getPublic().getEncoded()));
        // Key usage is marked critical, so every certificate has a critical extension; its OID is
        // in SUPPORTED_CRITICAL_EXTENSION_OIDS.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        // The URL goes in a CRL distribution point as a URI, where CRLCheck's
        // CertificateUtil.getCRLURL looks for it.
        GeneralName crlName = new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL);
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
            new DistributionPoint(new DistributionPointName(new GeneralNames(crlName)), null, null)}));
        if (criticalOid != null) {
            // The value is arbitrary; what counts is that the OID is marked critical.
            builder.addExtension(new ASN1ObjectIdentifier(criticalOid), true, new DERUTF8String("unknown"));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(caSigner()));
    }

    /**
     * Write a PKCS#12 file with a key entry for each alias and certificate pair given.
     */
    static String p12(File file, String password, Object... aliasesAndCerts) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store. Arguments come in alias, certificate pairs: an
        // odd count throws at the missing certificate, and a wrong type throws ClassCastException.
        ks.load(null, null);
        PrivateKey key = LEAF_KEYS.getPrivate();
        for (int i = 0; i < aliasesAndCerts.length; i += 2) {
            ks.setKeyEntry((String) aliasesAndCerts[i], key, password.toCharArray(),
                    new Certificate[]{(X509Certificate) aliasesAndCerts[i + 1]});
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Key entries and the file share the one password.
            ks.store(os, password.toCharArray());
        }
        return file.getPath();
    }

    /**
     * Only type, file and password are set; no alias is.
     */
    static StoreBasicInfo pkcs12Store(String file, String password) {
        StoreBasicInfo store = new StoreBasicInfo();
        store.setKeyStoreType("PKCS12");
        store.setInputCertificateFile(file);
        store.setCertificatePasswd(password.toCharArray());
        return store;
    }
}
