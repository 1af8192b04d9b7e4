/*
 * Combines two X509 trust managers. Server chains go to the primary first and to the fallback only
 * when the primary throws. Client chains are checked by the primary alone. The accepted-issuer
 * list is the two managers' lists joined end to end.
 */
package shop.narutoonline.red.android;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Accepts a server chain if either the primary or the fallback trust manager accepts it.
public final class CompositeTrustManager implements X509TrustManager {
   public final X509TrustManager primary;
   public final X509TrustManager fallback;

   public CompositeTrustManager(X509TrustManager primary, X509TrustManager fallback) {
      this.primary = primary;
      this.fallback = fallback;
   }

   @Override
   public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      this.primary.checkClientTrusted(chain, authType);
   }

   @Override
   public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      try {
         this.primary.checkServerTrusted(chain, authType);
      } catch (CertificateException e) {
         this.fallback.checkServerTrusted(chain, authType);
         return;
      }

   }

   @Override
   public final X509Certificate[] getAcceptedIssuers() {
      X509Certificate[] primaryIssuers = this.primary.getAcceptedIssuers();
      X509Certificate[] fallbackIssuers = this.fallback.getAcceptedIssuers();
      // Primary issuers come first: with 3 primary and 2 fallback issuers the result has 5
      // entries, indexes 0 to 2 from the primary and 3 to 4 from the fallback.
      X509Certificate[] issuers = new X509Certificate[primaryIssuers.length + fallbackIssuers.length];
      System.arraycopy(primaryIssuers, 0, issuers, 0, primaryIssuers.length);
      System.arraycopy(fallbackIssuers, 0, issuers, primaryIssuers.length, fallbackIssuers.length);
      return issuers;
   }
}
