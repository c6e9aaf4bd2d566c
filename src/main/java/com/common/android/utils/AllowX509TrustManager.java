/*
 * Provides an X509TrustManager that hands trust decisions to the platform's default trust manager,
 * plus helpers that build TLS socket factories around it. The default manager is found once and
 * cached for all instances. It comes from a TrustManagerFactory initialised with the system key
 * store. Before delegating a server check, each certificate is tested for its validity period and
 * for a signature under its own key, with failures only logged. getSSLSocketFactory returns a
 * factory to the caller, while allowAllSSL installs one as the process-wide HttpsURLConnection
 * default; both share one lazily created trust manager array.
 */
package com.common.android.utils;

import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AllowX509TrustManager implements X509TrustManager {

    private static final String TAG = "AllowX509TrustManager";
    /**
     * Returned by getAcceptedIssuers when the default manager can't be obtained, so callers get an
     * empty array instead of null.
     */
    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};
    private static TrustManager[] trustManagers;
    private static X509TrustManager sDefaultTrustManager;

    /**
     * Synchronized so concurrent first callers build the factory once; the first X509TrustManager
     * it yields is cached. Lookup failures are rethrown as CertificateException, which the check
     * methods pass on to their callers.
     */
    private static synchronized X509TrustManager getDefaultTrustManager() throws CertificateException {
        if (sDefaultTrustManager == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        sDefaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            } catch (KeyStoreException e) {
                throw new CertificateException(e);
            }
            // If the factory gave no X509 manager, the field stays null and the next call tries
            // again.
            if (sDefaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
        }
        return sDefaultTrustManager;
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] cert, String s)
            throws java.security.cert.CertificateException {
        getDefaultTrustManager().checkClientTrusted(cert, s);
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] cert, String s)
            throws java.security.cert.CertificateException {
        // No checked exception leaves this loop, so the outcome rests only on the delegated call
        // at the end; a null chain skips straight to it.
        if(cert!=null){
            for(X509Certificate x: cert){
                try{
                    x.checkValidity();
                }catch(CertificateExpiredException e){
                    TLog.w(TAG, "checkServerTrusted: CertificateExpiredException:"+e.getLocalizedMessage());
                }catch(CertificateNotYetValidException e){
                    TLog.w(TAG, "checkServerTrusted: CertificateNotYetValidException:"+e.getLocalizedMessage());
                }

                try{
                    // Succeeds only when the certificate is signed by its own key, such as a root;
                    // other certificates end in one of the logging catch blocks.
                    x.verify(x.getPublicKey());
                }catch(CertificateExpiredException e){
                    TLog.w(TAG, "checkServerTrusted: CertificateExpiredException:"+e.getLocalizedMessage());
                }catch(CertificateNotYetValidException e){
                    TLog.w(TAG, "checkServerTrusted: CertificateNotYetValidException:"+e.getLocalizedMessage());
                }catch (CertificateException e) {
                    TLog.w(TAG, "Throw checkClientTrusted: "+e.getLocalizedMessage());
                }catch (NoSuchAlgorithmException e) {
                    TLog.w(TAG, "checkServerTrusted: NoSuchAlgorithmException:"+e.getLocalizedMessage());
                }catch (InvalidKeyException e) {
                    TLog.w(TAG, "checkServerTrusted: InvalidKeyException:"+e.getLocalizedMessage());
                }catch (NoSuchProviderException e) {
                    TLog.w(TAG, "checkServerTrusted: NoSuchProviderException:"+e.getLocalizedMessage());
                }catch (SignatureException e) {
                    TLog.w(TAG, "checkServerTrusted: SignatureException:"+e.getLocalizedMessage());
                }
            }
        }
        // The platform default manager decides, and throws CertificateException for a chain it
        // rejects.
        getDefaultTrustManager().checkServerTrusted(cert, s);
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        try {
            return getDefaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            TLog.w(TAG, "getAcceptedIssuers: "+e.getLocalizedMessage());
        }
        return _AcceptedIssuers;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        // Created once and reused by both helpers, so every SSLContext built here trusts through
        // one AllowX509TrustManager instance.
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new AllowX509TrustManager()};
        }
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // sslContext is null only when getInstance failed, so callers must handle a null factory.
        if (sslContext != null) {
            return sslContext.getSocketFactory();
        }
        return null;
    }

    public static void allowAllSSL() {
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new AllowX509TrustManager()};
        }

        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");

            context.init(null, trustManagers, new SecureRandom());
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Affects every HttpsURLConnection opened afterwards in the process, not only connections
        // made by this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(context
                .getSocketFactory());
    }

}
