package obsarex;

import java.security.cert.X509Certificate;
import java.util.Date;

public class CertificateInfo {

    /**
     * Get the end of the certificate's validity.
     *
     * @param cert - The certificate.
     * @return - The date after which the certificate is expired.
     */
    public static Date getValidTo(X509Certificate cert) {
        // The certificate is still valid at this instant; it expires only after it.
        return cert.getNotAfter();
    }

    /**
     * Get the location shown in the signature: the locality (L) of the
     * certificate's subject.
     *
     * @param cert - The certificate.
     * @return - The locality, or null when the subject has none.
     */
    public static String getLocation(X509Certificate cert) {
        // When the subject has several L values, iText gives the first.
        return com.itextpdf.text.pdf.security.CertificateInfo.getSubjectFields(cert).getField("L");
    }
}
