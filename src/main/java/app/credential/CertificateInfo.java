/*
 * Checks whether any of the given names is the exact common name of a certificate in the Android
 * CA store. It returns false for a null array, for no match, and for any exception, which it logs.
 */
package app.credential;

import app.device.state.Logger2;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertificateInfo {
    static public String tag = "SMC.CertificateInfo";

    /**
     * For each certificate and each name, a substring test on the subject DN acts as a cheap
     * prefilter. The DN is then split on commas, and each part that contains "CN=" is split on
     * "=". The part counts only when it yields exactly two pieces, and the second piece must equal
     * the name. For example, "CN=Root CA,O=Org" with the name "Root CA" gives ["CN", "Root CA"],
     * which matches, while a CN that itself contains "=" or "," never matches.
     */
    static public boolean isCertExist(String[] ca) {
        boolean result = false;
        if (ca != null)
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
                if (keyStore != null) {
                    // A KeyStore must be loaded before aliases() or getCertificate() will work.
                    // The null arguments load AndroidCAStore without a stream or password.
                    keyStore.load(null, null);
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        X509Certificate cert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                        Principal principal = cert.getSubjectDN();
                        String subjectArea = principal.getName();
                        for (int i = 0; i < ca.length; i++) {
                            if (subjectArea.contains(ca[i])) {
                                String[] values = subjectArea.split(",");
                                for (int j = 0; j < values.length; j++) {
                                    if (values[j].contains("CN=")) {
                                        // certificate name may have "CN=" prefix
                                        String[] cnPart = values[j].split("=");
                                        String certName = null;
                                        // 2 values for Certificate name in below format:
                                        //      CN=<CERT_NAME>
                                        if (cnPart.length == 2) {
                                            certName = cnPart[1];
                                        }

                                        // Compare certificate name
                                        if (certName != null && certName.equals(ca[i])) {
                                            result = true;
                                            Logger2.info(tag, certName, "is installed");
                                            break;
                                        }
                                    }
                                }
                            }
                            // The break in the innermost loop only leaves the DN-part loop. This
                            // check and the one after it carry the match out through the name loop
                            // and the alias loop.
                            if (result)
                                break;
                        }
                        if (result)
                            break;
                    }
                }
            } catch (IOException e) {
                Logger2.error(tag, "IOException:", e.getMessage());
            } catch (KeyStoreException e) {
                Logger2.error(tag, "KeyStoreException:", e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Logger2.error(tag, "NoSuchAlgorithmException:", e.getMessage());
            } catch (CertificateException e) {
                Logger2.error(tag, "CertificateException:", e.getMessage());
            } catch (Exception e) {
                Logger2.error(tag, "Exception:", e.getMessage());
            }
        else
            Logger2.error(tag, "no ca specified");
        return result;
    }
}
