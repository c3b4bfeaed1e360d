/*
 * Drives ObsaRex on a PDF and a PKCS#12 signer written fresh for each test. It runs main against a
 * local HTTP server that refuses every API key, and calls the private CallSignPDF directly after
 * setting its static argument fields by reflection. Each run captures what was printed and what
 * was returned, and the tests check the messages, whether a signed file appeared and, for a good
 * run, the signature itself.
 */
package obsarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObsaRexTest {

    @TempDir
    File dir;
    String cert;
    String pdfDir;
    String destDir;

    @BeforeEach
    void certificateAndPdf() throws Exception {
        // The subject's L=Berlin is what the signature's location is expected to show.
        cert = TestPki.p12(new File(dir, "signer.p12"), "secret", "signer", TestPki.issue(
                "CN=Signer, L=Berlin, C=DE", 365, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, false));
        // Both directories end in a slash; the tests expect the signed file at destination plus
        // prefix plus file name.
        pdfDir = dir.getPath() + "/";
        destDir = new File(dir, "signed").getPath() + "/";
        new File(destDir).mkdir();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(new File(dir, "doc.pdf")));
        document.open();
        document.add(new Paragraph("To be signed"));
        document.close();
    }

    /** Run the call and give what it printed, then what it returned. */
    static String[] printed(Callable<Object> call) throws Exception {
        // System.out is swapped for a buffer and put back in finally, so a throwing call does not
        // leave output captured. Autoflush makes each println reach the buffer at once.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Object result = call.call();
            // A null return stays null rather than becoming the text "null", which
            // fieldChecksSignNothing relies on.
            return new String[]{buffer.toString(), result == null ? null : result.toString()};
        } finally {
            System.setOut(out);
        }
    }

    /** CallSignPDF as main calls it once the API key is accepted, with main's arguments. */
    static String[] sign(String... args) throws Exception {
        // The order matches main's arguments after the first. args[0], the API key, is skipped,
        // hence args[i + 1]. The fields are static, so set(null, ...) is used.
        String[] names = {"PDFfilename", "PDFFileDir", "certFile", "certPass", "reason", "destination", "prefix"};
        for (int i = 0; i < names.length; i++) {
            Field field = ObsaRex.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            field.set(null, args[i + 1]);
        }
        Method call = ObsaRex.class.getDeclaredMethod("CallSignPDF");
        call.setAccessible(true);
        return printed(() -> call.invoke(new ObsaRex()));
    }

    @Test
    void startRefusesAKeyThatTheServerRefuses() throws Exception {
        // A free port is found by opening and closing a socket on port 0, and ApiKeyServer is then
        // started on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // ApiKeyServer has no package, so it is reached by reflection. It runs in this JVM, so its
        // own println lands in the captured output too.
        Class.forName("ApiKeyServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{"" + port});
        // With the HTTP proxy pointed at that server, ObsaRex's API-key request is answered there
        // with false.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        try {
            String[] run = printed(() -> {
                ObsaRex.main(new String[]{"some-key", "doc.pdf", pdfDir, cert, "secret", "Approval", destDir, "signed_"});
                return null;
            });
            // endsWith rather than equals, because the server's line and anything main prints
            // first come before the refusal.
            assertTrue(run[0].endsWith("Your API Key is not valid." + System.lineSeparator()), run[0]);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertFalse(new File(destDir + "signed_doc.pdf").exists());
    }

    @Test
    void signsBehindTheLicenceCheck() throws Exception {
        // The file name holds a literal %20, and the output name must keep it unchanged, giving
        // signed_my%20doc.pdf.
        new File(dir, "doc.pdf").renameTo(new File(dir, "my%20doc.pdf")); // a name as a URL gives it
        String[] run = sign("key", "my%20doc.pdf", pdfDir, cert, "secret", "Approval", destDir, "signed_");
        assertEquals("signed_my%20doc.pdf", run[0].trim());
        assertEquals("Signed", run[1]);

        Security.addProvider(new BouncyCastleProvider()); // iText 5 reads the signature's key through it
        AcroFields fields = new PdfReader(destDir + "signed_my%20doc.pdf").getAcroFields();
        String name = fields.getSignatureNames().get(0);
        assertTrue(fields.signatureCoversWholeDocument(name));
        PdfPKCS7 signature = fields.verifySignature(name);
        assertTrue(signature.verify());
        assertEquals("Approval", signature.getReason());
        assertEquals("Berlin", signature.getLocation());
        // One CRL is embedded: the one TestPki serves and names in the signer's certificate.
        assertEquals(1, signature.getCRLs().size());
    }

    @Test
    void signingFailuresAreReported() throws Exception {
        // A missing input gives only the returned message; no printed text is checked.
        String[] run = sign("key", "missing.pdf", pdfDir, cert, "secret", "Approval", destDir, "signed_");
        assertEquals("A problem occured during signing.", run[1]);
        assertFalse(new File(destDir + "signed_missing.pdf").exists());

        // A directory already at the output path makes opening the output fail.
        new File(destDir + "taken_doc.pdf").mkdir();
        run = sign("key", "doc.pdf", pdfDir, cert, "secret", "Approval", destDir, "taken_");
        assertEquals("A problem occured during opening the PDF doc.pdf.", run[0].trim());
        assertEquals("A problem occured during signing.", run[1]);

        KeyStore ks = KeyStore.getInstance("PKCS12"); // the key under a password other than the file's
        ks.load(new FileInputStream(cert), "secret".toCharArray());
        // The file still opens with secret, but the key needs other, so only the signing step
        // fails.
        ks.setKeyEntry("signer", ks.getKey("signer", "secret".toCharArray()), "other".toCharArray(),
                ks.getCertificateChain("signer"));
        try (FileOutputStream os = new FileOutputStream(cert)) {
            ks.store(os, "secret".toCharArray());
        }
        run = sign("key", "doc.pdf", pdfDir, cert, "secret", "Approval", destDir, "signed_");
        assertEquals("A problem occured during signing the PDF doc.pdf.", run[0].trim());
        assertEquals("A problem occured during signing.", run[1]);
        assertFalse(new File(destDir + "signed_doc.pdf").exists());
    }

    @Test
    void fieldChecksSignNothing() throws Exception {
        String expired = TestPki.p12(new File(dir, "expired.pfx"), "secret", "old",
                TestPki.issue("CN=Old", -1, KeyUsage.digitalSignature, null, false));
        // Each row is certificate path, password and expected message. signer.pem does not exist,
        // so its message shows the extension is checked before the file is read; a wrong password
        // and a missing file give the same message.
        String[][] cases = {
            {"", "secret", "Please provide a certificate to sign the pdf."},
            {dir + "/signer.pem", "secret", "Please provide a certificate with extension p12 or pfx"},
            {cert, "", "Please provide certificate password."},
            {cert, "wrong", "Certificate File not found or pin error"},
            {dir + "/absent.p12", "secret", "Certificate File not found or pin error"},
            {expired, "secret", "Certificate file got expired. Please choose another certificate."},
        };
        for (String[] c : cases) {
            String[] run = sign("key", "doc.pdf", pdfDir, c[0], c[1], "Approval", destDir, "signed_");
            assertEquals(c[2], run[0].trim(), c[0]);
            // A null return marks a check that stopped before signing.
            assertNull(run[1]);
        }
        // No row left any file in the signed directory.
        assertEquals(0, new File(destDir).list().length);
    }
}
