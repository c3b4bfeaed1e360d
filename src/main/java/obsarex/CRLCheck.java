package obsarex;

import com.itextpdf.text.pdf.security.CertificateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Revocation check against the CRL named in the certificate; the store argument is not read here.
 */
public class CRLCheck {

    /**
     * Turn the string into a URL by way of a URI, so that characters such as
     * spaces come out escaped.
     *
     * @param url - The URL string.
     * @return - The escaped URL.
     * @throws MalformedURLException
     */
    public static URL CovertURLToURIToURL(String url) throws MalformedURLException {
        URL tmpUrl = new URL(url);
        try {
            URI uri = new URI(tmpUrl.getProtocol(), tmpUrl.getUserInfo(), tmpUrl.getHost(), tmpUrl.getPort(),
                    tmpUrl.getPath(), tmpUrl.getQuery(), tmpUrl.getRef());
            return uri.toURL();
        } catch (URISyntaxException ex) {
            // Callers then handle only MalformedURLException.
            throw new MalformedURLException(ex.getMessage());
        }
    }

    /**
     * Check the alias's certificate against the CRL that its distribution
     * point names.
     *
     * @param keyStore - The key store.
     * @param alias - The alias of the certificate.
     * @param store - The store options.
     * @return - Null when the certificate is not revoked, else the message.
     */
    public String getCRLs(KeyStore keyStore, String alias, StoreBasicInfo store) {
        try {
            // A certificate that is not X.509 throws ClassCastException, which neither catch
            // takes.
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            String crlUrl = CertificateUtil.getCRLURL(cert);
            // No distribution point counts as not revoked.
            if (crlUrl == null) {
                return null;
            }
            InputStream is = CovertURLToURIToURL(crlUrl).openConnection(StoreBasicInfo.createProxy()).getInputStream();
            try {
                CRL crl = CertificateFactory.getInstance("X.509").generateCRL(is);
                if (crl.isRevoked(cert)) {
                    return "Certificate is revoked";
                }
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            System.out.println("Certificate revocation list could not be read");
        } catch (GeneralSecurityException ex) {
            System.out.println("Certificate revocation list could not be read");
        }
        return null;
    }
}
