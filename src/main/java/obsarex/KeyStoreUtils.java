/*
 * Loads a key store described by a StoreBasicInfo, picks a key alias from it, and judges whether
 * that alias's certificate can sign. A PKCS12 store is read from the configured file with the
 * configured password. Other types such as WINDOWS-MY are loaded with no stream and no password.
 * CheckValidity chains getMangoKeyStore, getKeyAliasInternal and AliasesValidation, and returns
 * the text "valid" or a reason. getAliasesList applies the same expiry, revocation, key-usage and
 * critical-extension checks, but as a filter over aliases instead of a message. Failures are
 * mostly printed or logged and turned into null or an empty result rather than thrown.
 */
package obsarex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class KeyStoreUtils {

    private static JOptionPane checkOption;

    /**
     * Loads the store afresh on each call, so the StoreBasicInfo must already hold the type, file
     * and password; the reason text comes straight from AliasesValidation.
     */
    public static String CheckValidity(StoreBasicInfo store) {

        KeyStore tmpKs = getMangoKeyStore(store);        
        String tmpAlias = getKeyAliasInternal(store, tmpKs);
        return AliasesValidation(store, tmpKs, tmpAlias);
    }

    /**
     * The callers treat a non-null result as the revocation message to show and null as not
     * revoked.
     */
    private static String getRevokeCert(KeyStore keyStore, String alias, StoreBasicInfo store) {
        return new CRLCheck().getCRLs(keyStore, alias, store);
    }

    /**
     * The functution get key alias.
     *
     * @param options - The store options.
     * @param aKs - The key store.
     * @return - The key alias.
     */
    public static String getKeyAliasInternal(StoreBasicInfo options, KeyStore aKs) {
        // For WINDOWS-MY the alias must be named in the options; for any other type the result is
        // the last alias the store enumerates, or null when it has none.
        String tmpResult = null;
        if (aKs == null) {
            throw new NullPointerException("Null pointer Exceptions");
        }
        
        // The configured alias is returned only if it names a private-key entry; a
        // certificate-only entry, or a lookup error, gives null.
        if ("WINDOWS-MY".equals(options.getKeyStoreType())) {
            try {
                if (!aKs.isKeyEntry(options.getKeyAlias())) {
                    return tmpResult;
                }
                return options.getKeyAlias();
            } catch (KeyStoreException e) {

            }
            return tmpResult;
        }

        Enumeration<String> aliasList = null;
        try {
            aliasList = aKs.aliases();
        } catch (KeyStoreException ex) {
        }
        // Each pass overwrites tmpResult, so with aliases a, b, c enumerated in that order the
        // result is c; a PKCS12 file holding one key gives its only alias.
        while (aliasList.hasMoreElements()) {
            tmpResult = aliasList.nextElement();
        }
        return tmpResult;
    }

    /**
     * Check whether the certificate is expired, revoked, not for signature or
     * has an unsupported critical extension.
     *
     * @param store
     * @param aKs
     * @param alias
     * @return
     */
    public static String AliasesValidation(StoreBasicInfo store, KeyStore aKs, String alias) {
        // The result starts as "valid" and is replaced by the failing checks in this order:
        // expiry, then revocation, then key usage and critical extensions, where an unsupported
        // critical extension overwrites the key-usage message. A certificate that is not X.509
        // keeps "valid".
        String tmpValid = "valid";

        try {
            Certificate tmpCert = aKs.getCertificate(alias);
            if (tmpCert instanceof X509Certificate) {
                X509Certificate tmpX509 = (X509Certificate) tmpCert;
                // The revocation lookup runs before the expiry test, but its result is used only
                // when the certificate has not expired.
                String CheckIsRevoke = getRevokeCert(aKs, alias, store);
                // The fixed-width, zero-padded pattern makes text order match time order: the year
                // comes first, and month 09 sorts before 10 both as text and as numbers, so
                // compareTo works as a time comparison at one-second precision in the default time
                // zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                String currentDate = dateFormat.format(date);
                String validDate = dateFormat.format(CertificateInfo.getValidTo(tmpX509));

                // Positive only when now is strictly after the end of validity; a certificate
                // whose end falls in the current second still passes.
                if (currentDate.compareTo(validDate) > 0) {
                    tmpValid = "Certificate file got expired";
                } else {
                    if (CheckIsRevoke != null) {
                        tmpValid = CheckIsRevoke;
                    } else {
                        boolean[] keyUsage = tmpX509.getKeyUsage();
                        if (keyUsage != null && keyUsage.length > 0) {
                            // In the X.509 key usage bits, index 0 is digitalSignature and index 1
                            // is nonRepudiation; the certificate fails only when both are clear,
                            // and a null or empty array skips the test.
                            if (!keyUsage[0] && !keyUsage[1]) {
                                tmpValid = "Selected certificate is not for signature";
                            }
                        }
                        Set<String> criticalExtensionOIDs = tmpX509.getCriticalExtensionOIDs();
                        if (criticalExtensionOIDs != null) {
                            // Every critical extension must be in the supported set; one unknown
                            // OID is enough to fail.
                            for (String oid : criticalExtensionOIDs) {
                                if (!Constants.SUPPORTED_CRITICAL_EXTENSION_OIDS.contains(oid)) {
                                    tmpValid = "Critical extension is not supported";
                                }
                            }
                        }
                    }
                }
            }

        } catch (KeyStoreException ex) {
            // A store error is only printed, and the result stays at "valid".
            System.out.println("Certificate exception occurs during key alias is get");
        }
        return tmpValid;
    }

    /**
     * Get key aliases list from the given key store.
     *
     * @param aKs - The key store.
     * @param options - The store options.
     * @return - The list of aliases.
     */
    private static List<String> getAliasesList(KeyStore aKs, StoreBasicInfo options) {
        // Only private-key entries are considered; an entry whose certificate is not X.509 is kept
        // without any checks.
        List<String> tmpResult = new ArrayList<String>();
        try {
            Enumeration<String> tmpAliases = aKs.aliases();
            while (tmpAliases.hasMoreElements()) {
                String tmpAlias = tmpAliases.nextElement();
                if (aKs.isKeyEntry(tmpAlias)) {
                    Certificate tmpCert = aKs.getCertificate(tmpAlias);                    
                    boolean tmpAddAlias = true;
                    if (tmpCert instanceof X509Certificate) {
                        X509Certificate tmpX509 = (X509Certificate) tmpCert;                        
                        String CheckIsRevoke = getRevokeCert(aKs, tmpAlias, options);
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Date date = new Date();
                        String currentDate = dateFormat.format(date);
                        String validDate = dateFormat.format(CertificateInfo.getValidTo(tmpX509));

                        // Same rejection rules as AliasesValidation, here producing a keep-or-drop
                        // flag instead of a reason.
                        if (currentDate.compareTo(validDate) > 0) {
                            tmpAddAlias = false;
                        } else {
                            if (CheckIsRevoke != null) {
                                tmpAddAlias = false;
                            } else {
                                boolean[] keyUsage = tmpX509.getKeyUsage();
                                if (keyUsage != null && keyUsage.length > 0) {
                                    if (!keyUsage[0] && !keyUsage[1]) {
                                        tmpAddAlias = false;
                                    }
                                }
                                Set<String> criticalExtensionOIDs = tmpX509.getCriticalExtensionOIDs();
                                if (criticalExtensionOIDs != null) {
                                    for (String oid : criticalExtensionOIDs) {
                                        if (!Constants.SUPPORTED_CRITICAL_EXTENSION_OIDS.contains(oid)) {
                                            tmpAddAlias = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (tmpAddAlias) {
                        tmpResult.add(tmpAlias);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the scan and returns the aliases gathered up to that point.
            System.out.println("Certificate exception occurs during key alias is get");
        }
        return tmpResult;
    }

    /**
     * Get the certificate of the store's key alias.
     *
     * @param store
     * @param keyStore
     * @return
     */
    public static X509Certificate getCertificate(StoreBasicInfo store, KeyStore keyStore) {
        // Uses the same alias choice as the signer, so this is the certificate that matches the
        // signing key; it stays null if the store lookup fails.
        String alias = getKeyAliasInternal(store, keyStore);
        X509Certificate certificate = null;
        try {
            certificate = (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            System.out.println("Your certificate is not valid document certificate");
        }
        return certificate;
    }

    /**
     * Get the certificate type from the issuer name, starting at its CN.
     *
     * @param store
     * @return
     */
    public static String getCertificateType(StoreBasicInfo store) {

        // Stays null when the store cannot be loaded.
        String typeName = null;

        KeyStore ks = getMangoKeyStore(store);
        X509Certificate cert = null;
        if (ks != null) {
            try {
                // Takes the first alias the store enumerates, which can differ from the last alias
                // chosen by getKeyAliasInternal when the store holds more than one.
                String alias = getKeyAliases(ks)[0];
                cert = (X509Certificate) ks.getCertificate(alias);
            } catch (KeyStoreException keyExp) {
                System.out.println("Your certificate is not valid document certificate");
            }
            String issuer = cert.getIssuerDN().toString();
            // Keeps the issuer name from "CN=" to its end; for example, the issuer "O=Org, CN=Root
            // CA" gives "CN=Root CA".
            int issuerIndex = issuer.indexOf("CN=");
            typeName = issuer.substring(issuerIndex, issuer.length());
        }
        return typeName;
    }

    /**
     * Load the key store described by the store options.
     *
     * @param store
     * @return
     */
    public static KeyStore getMangoKeyStore(StoreBasicInfo store) {

        // Stream and password stay null unless the type is PKCS12 and a file is set; for system
        // stores such as WINDOWS-MY, KeyStore.load with a null stream reads the store from the
        // platform.
        KeyStore keyStore = null;
        InputStream inputStream = null;
        char[] keyStorePass = null;
        String inputCrtFile = store.getInputCertificateFile();

        try {
            // The type must be set beforehand, since equals is called on it outside any catch.
            if (store.getKeyStoreType().equals("PKCS12")) {
                if (inputCrtFile != null) {
                    keyStorePass = store.getCertificatePasswd();

                    // The file is opened before the KeyStore instance exists, so a missing file
                    // leaves keyStore null, and null is returned even though that catch does not
                    // return.
                    inputStream = new FileInputStream(inputCrtFile);
                }
            }
            keyStore = KeyStore.getInstance(store.getKeyStoreType());
            // A wrong PKCS12 password surfaces here as an IOException, which yields null.
            keyStore.load(inputStream, keyStorePass);
        } catch (KeyStoreException keyExp) {
            System.out.println("Certificate File not found or pin error");
            return null;
        } catch (NoSuchAlgorithmException noSuch) {
            System.out.println("Certificate File not found or pin error");
            return null;
        } catch (CertificateException certExp) {
            System.out.println("Certificate File not found or pin error");
            return null;
        } catch (FileNotFoundException fout) {
            System.out.println("Certificate File not found or pin error");
        } catch (IOException iox) {
            System.out.println("Certificate File not found or pin error");
            return null;
        }
        return keyStore;
    }

    /**
     * Get the list of available aliases for the key store depending on the
     * store type.
     *
     * @param options - The key store options.
     * @return - The list of aliases.
     */
    public static String[] getKeyAliases(StoreBasicInfo options) {
        // Always reads the user's WINDOWS-MY store, whatever type the options name; the options
        // reach only the revocation check during filtering.
        if (options == null) {
            throw new NullPointerException("Options are empty.");
        }
        KeyStore tmpKs = null;
        try {
            tmpKs = KeyStore.getInstance("WINDOWS-MY");
            // If loading fails, the instance is still non-null; getAliasesList then catches the
            // not-initialized error from aliases() and returns an empty list.
            tmpKs.load(null, null);
        } catch (IOException ex) {
            Logger.getLogger(KeyStoreUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(KeyStoreUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(KeyStoreUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(KeyStoreUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (tmpKs == null) {
            throw new NullPointerException("Key store is null..");
        }
        List<String> tmpResult = getAliasesList(tmpKs, options);
        // Keeps the enumeration order; the array is empty when no alias passes.
        return tmpResult.toArray(new String[tmpResult.size()]);
    }

    /**
     * Get the key aliases from the key strore KeyStore.
     *
     * @param ks - The key store.
     * @return - The key aliases.
     */
    public static String[] getKeyAliases(KeyStore ks) {
        // Lists every alias, key or certificate entry, with no validity filter.
        List<String> aliasList = new ArrayList<String>();
        try {
            Enumeration<String> alias = ks.aliases();
            while (alias.hasMoreElements()) {
                aliasList.add(alias.nextElement());
            }
        } catch (KeyStoreException exp) {
            // Shows a modal error dialog and returns whatever was collected before the failure.
            JOptionPane.showMessageDialog(null, "Your certificate is not valid document Certificate", "Error", JOptionPane.ERROR_MESSAGE);
        }
        return aliasList.toArray(new String[aliasList.size()]);
    }
}
