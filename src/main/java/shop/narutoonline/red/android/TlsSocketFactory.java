/*
 * Wraps another SSLSocketFactory and passes every socket it creates through restrictTlsProtocols
 * before returning it. That way all creation paths, including layering over an existing socket,
 * get the same protocol settings. Cipher suite queries go straight to the delegate. Enabled
 * protocols change only on SSL sockets whose supported list contains TLSv1.2; other sockets come
 * back as created.
 */
package shop.narutoonline.red.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
   public final SSLSocketFactory delegate;

   public TlsSocketFactory(SSLSocketFactory delegate) {
      this.delegate = delegate;
   }

   // When TLSv1.2 is supported, enables only the supported TLS versions except TLSv1.
   public static Socket restrictTlsProtocols(Socket socket) {
      // A socket that is not an SSLSocket has no protocol settings to change.
      if (!(socket instanceof SSLSocket)) {
         return socket;
      } else {
         SSLSocket sslSocket = (SSLSocket)socket;
         String[] supportedProtocols = sslSocket.getSupportedProtocols();
         if (supportedProtocols == null) {
            return socket;
         } else {
            ArrayList protocols = new ArrayList();

            // Keeps only the four TLS version names, in the order the socket reports them; SSLv3
            // and any other name are dropped.
            for(String protocol : supportedProtocols) {
               if (("TLSv1.3".equals(protocol) || "TLSv1.2".equals(protocol) || "TLSv1.1".equals(protocol) || "TLSv1".equals(protocol)) && !"SSLv3".equals(protocol)) {
                  protocols.add(protocol);
               }
            }

            // Without TLSv1.2 the socket keeps its defaults; for example, supported [SSLv3, TLSv1]
            // would otherwise leave an empty list once TLSv1 is removed.
            if (!protocols.contains("TLSv1.2")) {
               return socket;
            } else {
               ArrayList enabled = new ArrayList();
               Iterator iterator = protocols.iterator();

               while(iterator.hasNext()) {
                  String protocol = (String)iterator.next();
                  if (!"TLSv1".equals(protocol)) {
                     enabled.add(protocol);
                  }
               }

               // Example: supported [SSLv3, TLSv1, TLSv1.1, TLSv1.2] becomes enabled [TLSv1.1,
               // TLSv1.2]; this replaces whatever was enabled before.
               sslSocket.setEnabledProtocols((String[])enabled.toArray(new String[enabled.size()]));
               return socket;
            }
         }
      }
   }

   @Override
   public final Socket createSocket() throws IOException {
      return restrictTlsProtocols(this.delegate.createSocket());
   }

   @Override
   public final Socket createSocket(String host, int port) throws IOException {
      return restrictTlsProtocols(this.delegate.createSocket(host, port));
   }

   @Override
   public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
      return restrictTlsProtocols(this.delegate.createSocket(host, port, localAddress, localPort));
   }

   @Override
   public final String[] getDefaultCipherSuites() {
      return this.delegate.getDefaultCipherSuites();
   }

   @Override
   public final String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   @Override
   public final Socket createSocket(InetAddress address, int port) throws IOException {
      return restrictTlsProtocols(this.delegate.createSocket(address, port));
   }

   @Override
   public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return restrictTlsProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
   }

   @Override
   public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // The layered variant wraps an existing socket, and the autoClose flag passes through to the
      // delegate unchanged.
      return restrictTlsProtocols(this.delegate.createSocket(socket, host, port, autoClose));
   }
}
