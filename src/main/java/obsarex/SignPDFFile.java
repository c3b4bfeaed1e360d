/*
 * Produces a signed copy of one PDF, using the private key and certificate chain of one key-store
 * alias. pdfReady fetches the key and chain, builds an online CRL client for the chain, computes
 * the output path and calls SignPdf. SignPdf opens the source and creates the output file, then
 * adds the signature as an incremental update and writes a detached CMS signature. It stores the
 * output in the shared file field, which pdfReady returns, so pdfReady is the entry point. A
 * failure prints a message and yields null, and the output file is deleted after reader, stamper
 * or signing failures.
 */
package obsarex;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SignPDFFile {

    StoreBasicInfo store;
    KeyStore ks;
    String alias;
    String PDFInputFile;
    File file;
    String PDFfilename;
    /**
     * Kept as fields so the anonymous privileged actions in SignPdf can reach them; both are set
     * during SignPdf.
     */
    PdfReader reader = null;
    FileOutputStream os = null;
    // Information that has to be shown in the signature.

    String reason = null;
    String location = null;
    String destination = null;
    String prefix = null;

    /**
     * Only stores the values; nothing is read or checked until pdfReady runs.
     */
    public SignPDFFile(StoreBasicInfo store, KeyStore ks, String alias, String PDFInputFile, String PDFfilename, String reason, String location, String destination, String prefix) {
        this.store = store;
        this.ks = ks;
        this.alias = alias;
        this.PDFInputFile = PDFInputFile;
        this.PDFfilename = PDFfilename;
        this.reason = reason;
        this.location = location;
        this.destination = destination;
        this.prefix = prefix;
    }

    /**
     * Sign PDF into the destination file.
     *
     * @param chain
     * @param dest
     * @param pk
     * @param provider
     * @param digestAlgorithm
     * @param subfilter
     * @param crlList
     * @return - The destination, or null when the PDF is not signed.
     */
    private String SignPdf(Certificate[] chain, String dest,
            PrivateKey pk,
            String provider, String digestAlgorithm,
            MakeSignature.CryptoStandard subfilter,
            Collection<CrlClient> crlList) {

        // Set before anything else, so each failure path deletes the same file and pdfReady can
        // return it.
        file = new File(dest);

        try {
            reader = new PdfReader(PDFInputFile); //Load PDF file.

        } catch (IOException ex) {
            System.out.println("A problem occured during opening the PDF " + PDFfilename + ".");
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    file.delete();
                    return null;
                }

            });

            return null;
        }

        // Creates or truncates the destination; a failure yields null and ends signing without
        // deleting anything.
        os = AccessController.doPrivileged(new PrivilegedAction<FileOutputStream>() {
            @Override
            public FileOutputStream run() {
                // This local shadows the field; the outer assignment copies its value into the
                // field.
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                } catch (FileNotFoundException ex) {
                    System.out.println("A problem occured during opening the PDF " + PDFfilename + ".");
                }
                return os;
            }
        });

        if (os == null) {
            return null;
        }

        PdfStamper stamper = AccessController.doPrivileged(new PrivilegedAction<PdfStamper>() {
            @Override
            public PdfStamper run() {
                PdfStamper stamper = null;
                try {
                    // '\0' keeps the source PDF version, null keeps temporary data in memory, and
                    // true appends the signature as an incremental update so earlier content and
                    // signatures stay intact.
                    stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
                } catch (FileNotFoundException ex) {

                } catch (DocumentException ex) {
                    System.out.println("A problem occured during signing the PDF " + PDFfilename + ".");
                    file.delete();
                } catch (IOException ex) {
                    System.out.println("A problem occured during signing the PDF " + PDFfilename + ".");
                    file.delete();
                }
                return stamper;
            }

        });

        if (stamper == null) {
            return null;
        }

        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason(reason);
        appearance.setLocation(location);

        // Certificate level set here.
        if ("1".equals(store.getCertificateLevel())) {
            // Any other level, including "0", leaves an ordinary signature that does not certify
            // the document.
            appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        }

        /*
         ** Set the actual signature/
         */
        // Digst or external signing...provide digest.
        ExternalDigest digest = new BouncyCastleDigest();
        // Signing with the private key.
        ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, provider);
        // Lastly sign

        try {
            // No OCSP client and no timestamp authority are used; an estimated size of 0 lets
            // iText size the signature space from the chain and the CRLs.
            MakeSignature.signDetached(appearance, digest, signature, chain, crlList, null, null, 0, subfilter);
            // The caller only tests for null; the file itself is read from the field.
            return dest;
        } catch (IOException ex) {
            System.out.println("A problem occured during signing the PDF " + PDFfilename + ".");
            file.delete();
        } catch (DocumentException ex) {
            System.out.println("A problem occured during signing the PDF " + PDFfilename + ".");
            file.delete();
        } catch (GeneralSecurityException ex) {
            System.out.println("A problem occured during signing the PDF " + PDFfilename + ".");
            file.delete();
        }
        return null;
    }

    /**
     * Sign File with certificate and return backt File.
     *
     * @return - Signed File, or null when it is not signed.
     */
    public File pdfReady() {
        PrivateKey pk = null;
        try {
            try {
                // The key is recovered with the same password that opened the store, as in a
                // PKCS12 file written with one password; any lookup error leaves pk null.
                pk = (PrivateKey) ks.getKey(alias, store.getCertificatePasswd());
            } catch (NoSuchAlgorithmException ex) {

            }
        } catch (KeyStoreException ex) {

        } catch (UnrecoverableKeyException ex) {

        }
        if (pk == null) {
            System.out.println("A problem occured during signing the PDF " + PDFfilename + ".");
            return null;
        }

        Certificate[] chain = null;

        try {
            // On failure the chain stays null and is passed on unchanged.
            chain = ks.getCertificateChain(alias);
        } catch (KeyStoreException ex) {

        }

        /*
         ** Crl client for the certificate chain, so that revocation information
         ** is embedded in the signature.
         */
        List<CrlClient> crlList = new ArrayList<CrlClient>();
        // CRLs for the chain's certificates are fetched online at signing time and embedded in the
        // signature.
        crlList.add(new CrlClientOnline(chain));

        String destFile = AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                // Plain concatenation: destination "out/", prefix "signed_" and file "a.pdf" give
                // "out/signed_a.pdf".
                return destination + prefix + PDFfilename;
            }

        });
        // Signing the PDF with this information
        if (SignPdf(chain, destFile, pk, null, "SHA-1", MakeSignature.CryptoStandard.CMS, crlList) == null) {
            return null;
        }
        // SignPdf set this field to the destination it has just written.
        return file;
    }

}
