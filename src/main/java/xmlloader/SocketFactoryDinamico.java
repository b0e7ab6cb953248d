/*
 * Gives commons-httpclient TLS sockets for mutual authentication. Each createSocket builds a new
 * SSLContext: the key manager holds the client's private key and certificate, and the trust
 * manager holds the entries of the JKS file named by setFileCacerts. That file is read from disk
 * again for every socket. setFileCacerts must be called before the first socket, because with a
 * null path the FileInputStream constructor throws NullPointerException. The overloads cover a
 * direct connect, a connect from a chosen local address, a connect with the timeout from
 * HttpConnectionParams, and TLS over an already open socket such as a proxy tunnel.
 */
package xmlloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/*
 * Fabrica de sockets TLS que apresenta o certificado A1 do cliente (autenticacao mutua)
 * e confia nos certificados do arquivo cacerts (JKS) da pasta de configuracao. Segura: atras de um proxy
 * o commons-httpclient abre o tunel (CONNECT) e faz o TLS sobre ele.
 */
public class SocketFactoryDinamico implements SecureProtocolSocketFactory {

    /**
     * One password serves both purposes: it protects the client key entry in the in-memory
     * keystore and opens the cacerts file.
     */
    private static final char[] SENHA_CACERTS = "changeit".toCharArray();
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private String fileCacerts;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
    }

    private SSLContext createSSLContext() throws IOException {
        try {
            /*Certificado do cliente*/
            KeyStore ksCliente = KeyStore.getInstance("JKS");
            // load(null, null) creates an empty keystore; without it setKeyEntry throws
            // KeyStoreException because the store is not initialized.
            ksCliente.load(null, null);
            // "cliente" is the only entry, so the key manager always offers this key. The chain
            // holds only the client certificate, with no intermediate certificates.
            ksCliente.setKeyEntry("cliente", privateKey, SENHA_CACERTS, new X509Certificate[]{certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ksCliente, SENHA_CACERTS);

            /*Cadeia confiavel (cacerts)*/
            KeyStore ksCacerts = KeyStore.getInstance("JKS");
            InputStream entrada = new FileInputStream(fileCacerts);
            try {
                ksCacerts.load(entrada, SENHA_CACERTS);
            } finally {
                // The finally block closes the file even when load fails, for example on a wrong
                // password or a file that is not JKS.
                entrada.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ksCacerts);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            // Security errors are wrapped in IOException because that is the only checked
            // exception the createSocket methods declare.
            throw new IOException("Erro ao criar o contexto SSL: " + e.toString(), e);
        }
    }

    public Socket createSocket(String host, int port) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // The socket is created unconnected so that the local bind and the timed connect can be
        // applied before the TLS handshake, which starts on the first read or write.
        Socket socket = createSSLContext().getSocketFactory().createSocket();
        // A null localAddress with localPort 0 binds to any local address and an ephemeral port.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        // A null params throws NullPointerException; a timeout of 0 makes connect wait with no
        // limit.
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; with autoClose true, closing the TLS socket also
        // closes the underlying one.
        return createSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
