/*
 * Checks whether an APK file is signed by the same keys as an installed package. verifySignature
 * reads the installed package's signing certificates into public keys through getPublicKeys. It
 * then reads the APK's classes.dex entry and compares that entry's certificate keys against them.
 * It returns true when any key matches, and also when the installed keys cannot be read at all.
 */
package app.track;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignatureVerifier {

    public static boolean verifySignature(Context ctx,String packageName, String apkPath) {

        // Starts as true so that every early return before the APK is opened reports success.
        boolean result = true;
        try {
            PackageManager pm = ctx.getPackageManager();
            PublicKey[] sourcekey = null;
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // A package without a versionName is treated like a missing package, leaving
                // sourcekey null.
                if (pi != null && pi.versionName != null) {
                    sourcekey = getPublicKeys(pi);
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // No installed keys to compare against means the check passes without opening the APK.
            if (sourcekey == null || sourcekey.length == 0)
                return result;

            // From here on, any failure, including an exception caught below, leaves the result
            // false.
            result = false;
            JarFile jarFile = new JarFile(apkPath);
            JarEntry je = jarFile.getJarEntry("classes.dex");

            Certificate[] certs = null;
            try {
                byte[] readBuffer = new byte[1024];
                InputStream is = jarFile.getInputStream(je);
                // The entry must be read to the end before its certificates are available.
                while (is.read(readBuffer, 0, readBuffer.length) != -1) {
                }
                is.close();
                // A null entry, or an entry without certificates, leaves certs null and the result
                // false.
                certs = je != null ? je.getCertificates() : null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (certs != null && 0 < certs.length) {
                boolean verified = false;
                // Any single certificate key equal to any installed key is enough; the outer loop
                // stops at the first match.
                for (int i = 0; i < certs.length; i++) {
                    PublicKey publicKey  = certs[i].getPublicKey();
                    for (int j = 0; j < sourcekey.length; j++) {
                        if (publicKey.equals(sourcekey[j])) {
                            verified = true;
                            break;
                        }
                    }
                    if (verified)
                        break;
                }

                result = verified;
            }

            jarFile.close();
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Returns null when the package has no signatures. Otherwise it returns one slot per
     * signature, each filled with the public key parsed from that signature as an X.509
     * certificate.
     */
    public static PublicKey[] getPublicKeys(PackageInfo pi) {
        PublicKey[] publicKeyArray;
        try {
            Signature[] sigs = pi.signatures;
            if (sigs == null || 0 == sigs.length)
                return null;

            publicKeyArray = new PublicKey[sigs.length];
        } catch (Exception ex) {
            return null;
        }

        // On failure the keys read so far are returned.
        try {
            for (int i = 0; i < publicKeyArray.length; i++) {
                byte[] sigBytes = pi.signatures[i].toByteArray();

                ByteArrayInputStream in = new ByteArrayInputStream(sigBytes);
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);

                PublicKey publicKey = cert.getPublicKey();

                publicKeyArray[i] = publicKey;
            }
        } catch (Exception ex) {
        }

        return publicKeyArray;
    }
}
