/*
 * Decorates another SSLSocketFactory. Cipher suite queries pass straight through, and each
 * socket-creating method takes a socket from the delegate and limits its enabled protocols to
 * TLSv1.2 before returning it. The casts assume the delegate always returns an SSLSocket.
 */
package com.adobe.target.mobile.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Must be non-null; every method dereferences it.
     */
    private SSLSocketFactory delegate;

    TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    public SSLSocket createTlsSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
        // Restricting protocols before any handshake starts makes the limit apply to the session.
        // setEnabledProtocols throws IllegalArgumentException if the socket does not support
        // TLSv1.2.
        sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
        return sslSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port);
        sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
        return sslSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port, localAddress, localPort);
        sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
        return sslSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket)  delegate.createSocket(host, port);
        sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
        return sslSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        SSLSocket sslSocket = (SSLSocket)  delegate.createSocket(address, port, localAddress, localPort);
        sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
        return sslSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps an existing socket. When autoClose is true, closing the returned
        // socket also closes the wrapped one.
        return createTlsSocket(socket, host, port, autoClose);
    }
}
