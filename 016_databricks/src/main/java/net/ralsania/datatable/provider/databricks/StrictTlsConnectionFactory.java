package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.http.urlconnection.UrlConnectionFactory;

/** A connection factory whose HTTPS connections identify the endpoint during the TLS handshake. */
final class StrictTlsConnectionFactory implements UrlConnectionFactory {

    /** Refuse to connect rather than fall back to an unverified hostname. */
    private static final HostnameVerifier FAIL_CLOSED = (aHost, aSession) -> false;

    /**
     * Both values are milliseconds: 10 s to establish the connection, and 60 s without data on a
     * read before it fails.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    static final int READ_TIMEOUT_MILLIS = 60_000;

    private final SSLContext context;
    /**
     * Volatile because forgetTlsSessions replaces the factory while createConnection may read it
     * on other threads. Each connection takes whichever factory is current when it is opened.
     */
    private volatile SSLSocketFactory socketFactory;

    /**
     * @param aTrustManager the trust manager to install, or ({@code null}) to verify against the
     *     default PKIX trust store.
     */
    StrictTlsConnectionFactory(@Nullable X509ExtendedTrustManager aTrustManager) {
        try {
            TrustManager[] trust;
            if (aTrustManager != null) {
                trust = new TrustManager[] {aTrustManager};
            } else {
                // A null KeyStore makes the PKIX factory use the JVM's default trust store.
                var tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init((KeyStore) null);
                trust = tmf.getTrustManagers();
            }
            var ctx = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered. A null SecureRandom
            // leaves the choice to the provider.
            ctx.init(null, trust, null);
            this.context = ctx;
            this.socketFactory = new EndpointIdentifyingSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException gse) {
            // The checked failure is rethrown unchecked, so the constructor has no throws clause.
            throw new IllegalStateException("Cannot initialise TLS for S3", gse);
        }
    }

    @Override
    public HttpURLConnection createConnection(URI aUri) {
        try {
            // The proxy is always passed explicitly. NO_PROXY from proxyFor means a direct
            // connection.
            var c = (HttpURLConnection) aUri.toURL().openConnection(proxyFor(aUri));
            c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            c.setReadTimeout(READ_TIMEOUT_MILLIS);
            // HTTPS connections get the endpoint-identifying socket factory and a hostname
            // verifier that never accepts a mismatch on its own.
            if (c instanceof HttpsURLConnection https) {
                // This replaces the socket factory for this connection only. The class-wide
                // HttpsURLConnection default is left untouched.
                https.setSSLSocketFactory(socketFactory);
                https.setHostnameVerifier(FAIL_CLOSED);
            }
            return c;
        } catch (IOException ioe) {
            throw new UncheckedIOException("Cannot open a connection to " + aUri, ioe);
        }
    }

    /** Invalidates the cached TLS sessions and installs a fresh endpoint-identifying socket factory. */
    void forgetTlsSessions() {
        // An invalidated session can no longer be resumed. The next handshake is therefore a full
        // one, and the trust manager checks the certificate again.
        var sessions = context.getClientSessionContext();
        // Collections.list copies the id enumeration into a list before the loop runs.
        for (byte[] id : Collections.list(sessions.getIds())) {
            var session = sessions.getSession(id);
            if (session != null) {
                session.invalidate();
            }
        }
        // Connections opened after this call use a new factory instance, distinct from the one
        // used before.
        this.socketFactory = new EndpointIdentifyingSocketFactory(context.getSocketFactory());
    }

    /** The TLS socket factory currently installed - exposed for verification. */
    SSLSocketFactory socketFactory() {
        return socketFactory;
    }

    /**
     * The proxy the connection must be opened through: the first HTTP proxy the default {@link
     * ProxySelector} chooses for the URI, or a direct connection when there is none.
     */
    static Proxy proxyFor(URI aUri) {
        var ps = ProxySelector.getDefault();
        // getDefault returns null when no default selector is installed.
        if (ps == null) {
            return Proxy.NO_PROXY;
        }
        // Only HTTP proxies are used; DIRECT and SOCKS entries are skipped. A null or empty list
        // falls through to a direct connection.
        var proxies = ps.select(aUri);
        if (proxies != null) {
            for (var p : proxies) {
                if (p.type() == Proxy.Type.HTTP) {
                    return p;
                }
            }
        }
        return Proxy.NO_PROXY;
    }

    /** Marks every created socket for HTTPS endpoint identification and otherwise delegates. */
    private static final class EndpointIdentifyingSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        EndpointIdentifyingSocketFactory(SSLSocketFactory aDelegate) {
            this.delegate = aDelegate;
        }

        /**
         * HTTPS identification makes the handshake itself check the server certificate against the
         * host name, so a mismatch fails the connection. The parameters are read, changed and
         * written back so that the other settings are kept. Sockets that are not SSLSockets are
         * returned unchanged.
         */
        private static Socket identify(Socket aSocket) {
            if (aSocket instanceof SSLSocket ssl) {
                var p = ssl.getSSLParameters();
                p.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(p);
            }
            return aSocket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            // The socket is not yet connected, so the parameter is in place before the handshake
            // runs.
            return identify(delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket aSocket, String aHost, int aPort, boolean aAutoClose)
                throws IOException {
            // This layers TLS over an existing socket, such as a proxy tunnel. aHost is the peer
            // host the handshake identifies.
            return identify(delegate.createSocket(aSocket, aHost, aPort, aAutoClose));
        }

        @Override
        public Socket createSocket(String aHost, int aPort) throws IOException {
            return identify(delegate.createSocket(aHost, aPort));
        }

        @Override
        public Socket createSocket(
                String aHost, int aPort, InetAddress aLocalHost, int aLocalPort) throws IOException {
            return identify(delegate.createSocket(aHost, aPort, aLocalHost, aLocalPort));
        }

        @Override
        public Socket createSocket(InetAddress aHost, int aPort) throws IOException {
            return identify(delegate.createSocket(aHost, aPort));
        }

        @Override
        public Socket createSocket(
                InetAddress aAddress, int aPort, InetAddress aLocalAddress, int aLocalPort)
                throws IOException {
            return identify(delegate.createSocket(aAddress, aPort, aLocalAddress, aLocalPort));
        }
    }
}
