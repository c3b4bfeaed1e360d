/*
 * Holds the key store settings and signing options shared by ObsaRex, KeyStoreUtils and
 * SignPDFFile: store type, alias, certificate file, password and certificate level.
 */
package obsarex;

import java.net.Proxy;

import javax.swing.JLabel;

public class StoreBasicInfo {

    private String keyStoreType;
    private String keyAlias;
    private String certificateLevel;
    JLabel statusLabel;
    private String inputCertificateFile;
    private char[] certificatePasswd;

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getInputCertificateFile() {
        return inputCertificateFile;
    }

    public void setInputCertificateFile(String inputCertificateFile) {
        this.inputCertificateFile = inputCertificateFile;
    }

    public char[] getCertificatePasswd() {
        return certificatePasswd;
    }

    public void setCertificatePasswd(char[] certificatePasswd) {
        // Keeps the array it is given, so later changes to that array are seen here.
        this.certificatePasswd = certificatePasswd;
    }

    public String getCertificateLevel() {
        return certificateLevel;
    }

    public void setCertificateLevel(String certificateLevel) {
        this.certificateLevel = certificateLevel;
    }

    public static Proxy createProxy() {
        // Proxy.NO_PROXY means a direct connection with no proxy.
        return Proxy.NO_PROXY;
    }
}
