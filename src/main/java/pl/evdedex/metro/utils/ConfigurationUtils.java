/*
 * Decides once per process whether the app is signed with a debug key, and caches the answer in a
 * static field. It reads the package's signatures and answers true if there are none, if any has a
 * fixed hash value, or if any certificate's subject equals the standard Android debug subject. In
 * every other case it answers false.
 */
package pl.evdedex.metro.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Null until the first call fills it in, after which every call returns the cached value
     * without asking the package manager again.
     */
    private static Boolean _isDevelopmentBuild = null;

    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try
            {
                PackageManager packageManager = context.getPackageManager();
                Signature[] signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

                // A missing or empty signature list counts as a development build.
                if (signatures == null || signatures.length == 0) {
                    return _isDevelopmentBuild = true;
                }
                for (Signature sig : signatures)
                {
                    if (sig.hashCode() == 348984625)
                        return _isDevelopmentBuild = true;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // A signature that cannot be parsed as an X.509 certificate is skipped,
                        // and the loop moves on to the next one.
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                        if (cert.getSubjectX500Principal().equals(DEBUG_DN))
                            return _isDevelopmentBuild = true;
                    } catch (CertificateException ce)
                    {
                        // No cert..
                    }
                }
            }
            catch (PackageManager.NameNotFoundException nnfe)
            {
                // Not found..
            }
            // Reached when no signature matched or when the package lookup threw
            // NameNotFoundException, so both cases cache false.
            _isDevelopmentBuild = false;
        }
        return _isDevelopmentBuild;
    }

}
