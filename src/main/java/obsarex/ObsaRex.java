/*
 * Command-line entry point that checks an API key with a remote service and, if the key is
 * accepted, signs one PDF with a PKCS12 certificate. main stores the arguments in static fields,
 * installs the JVM's default trust managers for HTTPS and calls CallSignPDF. CallSignPDF fills the
 * shared StoreBasicInfo and validates the inputs and certificate through isCheckedField and
 * KeyStoreUtils. It then passes the key store, alias and certificate location to SignPDFFile. main
 * prints what CallSignPDF returns: "Signed" after the signed file's name, an error message, or
 * null when validation has already printed its own reason. storeBasicInformation must run before
 * isCheckedField, because the key store is loaded from the store object it fills.
 */
package obsarex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ObsaRex {

    /**
     * Created empty by the constructor, filled by storeBasicInformation, then read by
     * isCheckedField, KeyStoreUtils and the signer.
     */
    private StoreBasicInfo store;
    private File destPDFfile;
    private static String PDFFileDir = "";
    private static String PDFfilename = "";
    private static String certFile = "";
    private static String certPass = "";
    private static String reason = "";
    /**
     * Not changed by main or the other methods here, so the signature is not made a certifying
     * one; SignPDFFile sets no-changes-allowed only for "1".
     */
    private static String CertificateLevel = "0";
    private String SignedFileName = "";
    private static String destination = "";
    private static String prefix = "";

    public ObsaRex() {
        store = new StoreBasicInfo(); 
    }

    /**
     * Expects eight arguments in order: API key, PDF file name, PDF directory, certificate path,
     * certificate password, reason, destination path prefix and file-name prefix; the last seven
     * are read only after the key is accepted.
     */
    public static void main(String[] args) {
        //Take argument from command line.
        String API = args[0];
        
        String processAPI = "http://api.signing.example/CheckValidityOfApplet/CheckKeyValidity.php";
        
        // A rejected key and a network failure both print this same message and end without
        // signing.
        boolean is_validAPI = VerifyAPI(processAPI, API);
        if(!is_validAPI){
            System.out.println("Your API Key is not valid.");
        }else{
            PDFfilename = args[1];
            // Joined to the file name by plain concatenation, so it needs its trailing separator:
            // "docs/" plus "a.pdf" gives "docs/a.pdf".
            PDFFileDir = args[2]; //PDF file location.
            certFile = args[3]; 
            certPass = args[4];
            reason = args[5];
            destination = args[6];
            prefix = args[7];
            
            //Sign PDF
            ObsaRex tmp = new ObsaRex();
            // Installed before signing so that HTTPS connections opened afterwards in this JVM
            // validate server certificate chains against the default trust store.
            tmp.UseDefaultTrustManagers();
            System.out.println(tmp.CallSignPDF()); //PDF Signing through jar. 
                       
        }
    }    
    
    /**
     * Verify the API key for this module.
     */
    private static boolean VerifyAPI(final String ServerUrl, final String Odata) {
        
        // Under a security manager the network access runs with this class's permissions rather
        // than its callers'.
        boolean is_posted = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

            @Override
            public Boolean run() {
                URLConnection conn = null;
                OutputStream os = null;
                InputStream is = null;

                String CrLf = "\r\n";

                // A null key skips the request and reports false.
                if (Odata != null) {

                    try {

                        URL url = CRLCheck.CovertURLToURIToURL(ServerUrl); //Post to this URL for checking API Key.
                        conn = url.openConnection();
                        conn.setDoOutput(true);                        

                        // Builds a multipart/form-data body by hand: the header lines of one text
                        // file part, then the key as its content, then the closing delimiter
                        // ending in two dashes.
                        String message1 = "";
                        message1 += "-----------------------------4664151417711" + CrLf;
                        message1 += "Content-Disposition: form-data; name=\"APIfile\"; filename=\"sign090.txt\"" + CrLf;
                        message1 += "Content-Type: text/plain; charset: UTF-8" + CrLf;
                        message1 += CrLf;

                        // the API key is sent between the messages in the multipart message.
                        String message2 = "";
                        message2 += CrLf + "-----------------------------4664151417711--" + CrLf;

                        // The body's delimiter lines must equal "--" followed by this boundary, so
                        // both strings must change together.
                        conn.setRequestProperty("Content-Type", "multipart/form-data; charset: UTF-8; boundary=" + "---------------------------4664151417711");
                        // Counts characters, which equal the bytes written by getBytes only when
                        // the key and headers are single-byte in the platform default charset.
                        conn.setRequestProperty("Content-Length", String.valueOf((message1.length() + message2.length()) + Odata.length()));

                        //Write all the data to the output stream.
                        os = conn.getOutputStream();
                        os.write(message1.getBytes());
                        os.write(Odata.getBytes());
                        os.write(message2.getBytes());
                        
                        // Flush and close output stream.
                        os.flush();
                        // The request body must be complete before getInputStream sends it and
                        // reads the reply.
                        os.close();

                        is = conn.getInputStream();
                        
                        int len;
                        int buff = 512;
                        byte[] data = new byte[buff];
                        do {

                            // Only the first non-empty read decides, and the key is accepted only
                            // if that chunk is exactly "true"; "true\n" or a reply split across
                            // reads gives false, and an empty reply ends the loop.
                            len = is.read(data);
                            if (len > 0) {
                                String s = new String(data, 0, len);
                                if (s.matches("true")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        } while (len > 0);

                    } catch (MalformedURLException ex) {
                        System.out.println(ex);

                    } catch (IOException ex) {
                        System.out.println(ex);
                    }
                }
                // Reached on a null key, an empty reply or any I/O error.
                return false;
            }
        });

        return is_posted;
    }
    
    // Prepare the store credentials information.
    private void storeBasicInformation(String certFile, String certPass, String CertificateLevel) {
        // Forces PKCS12 so that getMangoKeyStore reads the given file with this password.
        store.setKeyStoreType("PKCS12");
        store.setInputCertificateFile(certFile);
        store.setCertificatePasswd(certPass.toCharArray());        
        store.setCertificateLevel(CertificateLevel);   
    }
    
    /**
     * Sign the PDF file from here
     */
    private String CallSignPDF() {
        
        if (certFile != null) {
            storeBasicInformation(certFile, certPass, CertificateLevel);//store basic info.
           
            
            // When a check fails, control falls through to return null; isCheckedField has already
            // printed why.
            if(isCheckedField(certFile, certPass)){ //if certificate is valid selected.
                
                String PDFFileToSign = PDFFileDir + PDFfilename;                
                
                if (PDFFileToSign != null) {
                    // getCertificate and getKeyAliasInternal both pick the last enumerated alias,
                    // so the certificate and the signing key come from the same entry.
                    KeyStore keyStore = KeyStoreUtils.getMangoKeyStore(store);
                    X509Certificate certificate = KeyStoreUtils.getCertificate(store, keyStore);
                    String alias = KeyStoreUtils.getKeyAliasInternal(store, keyStore);
                    // The location text shown in the signature is derived from the signer's
                    // certificate.
                    String location = CertificateInfo.getLocation(certificate);           
  
                    SignPDFFile signPDF = new SignPDFFile(store, keyStore, alias, PDFFileToSign, PDFfilename, reason, location, destination, prefix); 
                    // Returns the written file, or null when any signing step fails.
                    destPDFfile = signPDF.pdfReady();//Signed PDF ready now.
                    
                    Boolean is_exist = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

                        @Override
                        public Boolean run() {
                            // Looks at the file on disk rather than relying only on the returned
                            // object.
                            return destPDFfile != null && destPDFfile.exists();
                        }
                    });
                    
                    if(is_exist){
                        // Printed on its own line before main prints the returned "Signed".
                        System.out.println(destPDFfile.getName());
                        return "Signed";
                    }else{
                        return "A problem occured during signing.";
                    }
                    
                }else{
                    return "A problem occured during opening the PDF URL.";
                }
            }
        }else{
            return "A problem occured during opening the certificate URL.";
        }
        return null;
    
    }
    
    /**
     * Verifying if selected field are correct or not.
     *
     */
    private boolean isCheckedField(String certFile, String certPass) {

        // Checks run cheapest first: presence, extension and password come before loading and
        // validating the store.
        if (certFile == null || certFile.equals("")) {
            System.out.println("Please provide a certificate to sign the pdf.");
            return false;
        }
        
        // The test ignores case, so "ID.PFX" and "id.p12" both pass.
        if (certFile.toLowerCase().endsWith(".p12") ||
        certFile.toLowerCase().endsWith(".pfx")) {
            
        }else{
            System.out.println("Please provide a certificate with extension p12 or pfx");
            return false;
        }

        char[] password = certPass.toCharArray();

        // An empty password string gives a zero-length array and is rejected.
        if (password == null || password.length == 0) {
            System.out.println("Please provide certificate password.");
            return false;
        }        
        
        //Check certificate valid and whether a certificate revoked or not.
        KeyStore tmpKs = KeyStoreUtils.getMangoKeyStore(store);
        
        // Null means the file was missing, the password was wrong or the data was unreadable;
        // getMangoKeyStore has already printed a message.
        if (tmpKs == null) {
            return false;
        }
        
        // Loads the store again and returns "valid" or a reason such as expiry or revocation.
        String tmpValid = KeyStoreUtils.CheckValidity(store);
        if (!"valid".equals(tmpValid) && tmpValid != null) {
            System.out.println(tmpValid + ". Please choose another certificate.");
            return false;
        }
        return true;
    }
    

    
    private void UseDefaultTrustManagers() {
        try {
            // Use the default trust managers, which validate certificate chains
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore selects the JVM's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            // Affects every HttpsURLConnection created afterwards in this JVM, not only those made
            // by this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException ex) {
            // Failures are only printed, and the previous default socket factory stays in place.
            System.out.println("A problem occured during signing.");
        } catch (KeyManagementException ex) {
            System.out.println("A problem occured during signing.");
        } catch (KeyStoreException ex) {
            System.out.println("A problem occured during signing.");
        }
    }
}
