package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.Collections;

import welroren.cryptolib.SoftKey;

/**
 * A TLS server key read from a PKCS#12 key file.
 */
public class KeyFileEntry extends ServerKey {

    /**
     * @param aliases the alias of the key entry (index 0) and its password; the alias may be null
     *                to take the first key entry
     * @param fileName the key file
     * @param random the random source for the key's signatures, or null for the server's
     * @param filePassword the password of the key file
     */
    public KeyFileEntry(ServerKey.AliasProvider aliases, String fileName, SecureRandomSource random, String filePassword)
            throws IOException, GeneralSecurityException, ParseException {
        super(load(aliases, fileName, filePassword), fileName, random != null ? random : RequestContext.getSecureRandom());
    }

    private static SoftKey load(ServerKey.AliasProvider aliases, String fileName, String filePassword)
            throws IOException, GeneralSecurityException, ParseException {
        char[] storePass = filePassword == null ? new char[0] : filePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(fileName))) {
            ks.load(in, storePass);
        }
        String alias = aliases.getAlias(0);
        if (alias == null || !ks.isKeyEntry(alias)) {
            alias = Collections.list(ks.aliases()).stream().filter(a -> {
                try {
                    return ks.isKeyEntry(a);
                } catch (GeneralSecurityException e) {
                    return false;
                }
            }).findFirst().orElseThrow(() -> new GeneralSecurityException("No private key in " + fileName));
        }
        String keyPass = aliases.getPassword(0);
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyPass != null ? keyPass.toCharArray() : storePass);
        Certificate[] chain = ks.getCertificateChain(alias);
        Certificate2[] certs = new Certificate2[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = new Certificate2(chain[i].getEncoded());
        }
        return new SoftKey(key, certs);
    }
}
