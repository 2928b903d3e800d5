package welroren.secsignerext;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Base of the TLS server side: chooses the certificate chain for the server name a client asks
 * for (SNI) and the application protocol (ALPN), and provides the JDK SSLContext doing so.
 */
public abstract class TlsAuthenticatorBase {

    private final SecureRandomSource secureRandomSource;

    private final long nonceMaxAgeInMillis;

    /**
     * @param secureRandomSource the random source of the handshakes
     * @param nonceMaxAgeInMillis how long a TLS session may be resumed
     */
    protected TlsAuthenticatorBase(SecureRandomSource secureRandomSource, long nonceMaxAgeInMillis) {
        this.secureRandomSource = secureRandomSource;
        this.nonceMaxAgeInMillis = nonceMaxAgeInMillis;
    }

    /**
     * Returns the credentials for the server name indicated by the client.
     *
     * @param lookupName the name from the client's SNI extension, or null
     */
    public abstract TlsServerCredentials chooseChain(String lookupName) throws TlsException;

    /**
     * Returns the application protocol to use, or null to decline all.
     *
     * @param protocols the protocols offered by the client
     * @param dnsName the server name indicated by the client, or null
     */
    public abstract byte[] selectProtocol(byte[][] protocols, String dnsName);

    /** Returns a TLS context whose server certificate is chosen by {@link #chooseChain(String)}. */
    public SSLContext createSslContext() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(new KeyManager[] {new ChainKeyManager()}, null, secureRandomSource);
        ctx.getServerSessionContext().setSessionTimeout((int) Math.max(1, nonceMaxAgeInMillis / 1000));
        return ctx;
    }

    /** Lets {@link #selectProtocol(byte[][], String)} choose the application protocol of the socket. */
    public void configure(SSLSocket socket) {
        socket.setHandshakeApplicationProtocolSelector((s, offered) -> select(s.getHandshakeSession(), offered));
    }

    private String select(SSLSession session, List<String> offered) {
        byte[][] protocols = offered.stream().map(p -> p.getBytes(StandardCharsets.ISO_8859_1)).toArray(byte[][]::new);
        byte[] chosen = selectProtocol(protocols, serverName(session));
        // an empty string declines ALPN without failing the handshake
        return chosen == null ? "" : new String(chosen, StandardCharsets.ISO_8859_1);
    }

    private static String serverName(SSLSession session) {
        if (session instanceof ExtendedSSLSession) {
            for (SNIServerName name : ((ExtendedSSLSession) session).getRequestedServerNames()) {
                if (name instanceof SNIHostName) {
                    return ((SNIHostName) name).getAsciiName();
                }
            }
        }
        return null;
    }

    /** Hands the chain chosen for the client's server name to the JDK; the alias is that name. */
    private final class ChainKeyManager extends X509ExtendedKeyManager {

        private final Map<String, TlsServerCredentials> chosen = new ConcurrentHashMap<>();

        private String choose(String keyType, SSLSession session) {
            String name = serverName(session);
            String alias = name == null ? "" : name;
            try {
                TlsServerCredentials credentials = chooseChain(name);
                String keyAlgorithm = credentials.getPrivateKey().getAlgorithm();
                if (!keyType.equals(keyAlgorithm) && !("RSASSA-PSS".equals(keyType) && "RSA".equals(keyAlgorithm))) {
                    return null;
                }
                chosen.put(alias, credentials);
                return alias;
            } catch (TlsException e) {
                Logger.warn(e.getMessage());
                return null;
            }
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return choose(keyType, engine.getHandshakeSession());
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return choose(keyType, ((SSLSocket) socket).getHandshakeSession());
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            TlsServerCredentials credentials = chosen.get(alias);
            if (credentials == null) {
                return null;
            }
            try {
                Certificate2[] chain = credentials.getCertificateChain();
                X509Certificate[] out = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    out[i] = chain[i].toX509();
                }
                return out;
            } catch (GeneralSecurityException e) {
                Logger.warn("Unusable TLS server certificate: " + e.getMessage());
                return null;
            }
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            TlsServerCredentials credentials = chosen.get(alias);
            return credentials == null ? null : credentials.getPrivateKey();
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
