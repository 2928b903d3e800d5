package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes JSON Web Keys (RFC 7517) of public keys and HMAC-signed compact JSON Web Tokens.
 */
public final class JwkFactory {

    private JwkFactory() {
    }

    /**
     * Returns the JWK of an RSA or EC public key.
     *
     * @param use the intended use ("sig" or "enc"), or null
     * @param keyId the key id, or null
     * @param withAlgorithm whether the "alg" member is given: RS256 for RSA, ES256/384/512 by curve size for EC
     */
    @NotNull
    public static Map<String, Object> create(@NotNull PublicKey key, @Nullable String use, @Nullable String keyId, boolean withAlgorithm) {
        final Map<String, Object> jwk = new LinkedHashMap<>();
        String alg;
        if (key instanceof RSAPublicKey) {
            final RSAPublicKey rsa = (RSAPublicKey) key;
            jwk.put("kty", "RSA");
            jwk.put("n", base64Url(rsa.getModulus(), 0));
            jwk.put("e", base64Url(rsa.getPublicExponent(), 0));
            alg = "RS256";
        } else if (key instanceof ECPublicKey) {
            final ECPublicKey ec = (ECPublicKey) key;
            final int bits = ec.getParams().getCurve().getField().getFieldSize();
            final int length = (bits + 7) / 8;
            jwk.put("kty", "EC");
            jwk.put("crv", "P-" + bits);
            jwk.put("x", base64Url(ec.getW().getAffineX(), length));
            jwk.put("y", base64Url(ec.getW().getAffineY(), length));
            alg = bits == 521 ? "ES512" : "ES" + bits;
        } else {
            throw new IllegalArgumentException("No JWK for keys of type " + key.getAlgorithm());
        }
        if (null != use) {
            jwk.put("use", use);
        }
        if (null != keyId) {
            jwk.put("kid", keyId);
        }
        if (withAlgorithm) {
            jwk.put("alg", alg);
        }
        return jwk;
    }

    /**
     * Returns a compact JWT signed with HMAC (the "alg" of the header, HS256 if it has none).
     *
     * @param challengeParams whether a fresh random "nonce" claim is added
     * @param keyBinding the key the token is bound to ("cnf" claim, RFC 7800), or null
     * @param sortParams whether the members of header and claims are written in name order
     */
    @NotNull
    public static String createJwt(@NotNull Map header, @NotNull Map claims, boolean challengeParams, @Nullable PublicKey keyBinding,
            @NotNull byte[] hmacKey, boolean sortParams) {
        final Map<Object, Object> headerParams = sortParams ? new TreeMap<>(header) : new LinkedHashMap<>(header);
        final Map<Object, Object> claimParams = sortParams ? new TreeMap<>(claims) : new LinkedHashMap<>(claims);
        if (challengeParams) {
            claimParams.put("nonce", Base64Codec.encodeBase64Url(OAuthTokenService.randomBytes(16)));
        }
        if (null != keyBinding) {
            final Map<String, Object> cnf = new HashMap<>();
            cnf.put("jwk", create(keyBinding, null, null, false));
            claimParams.put("cnf", cnf);
        }
        final String alg = headerParams.containsKey("alg") ? String.valueOf(headerParams.get("alg")) : "HS256";
        headerParams.putIfAbsent("alg", alg);
        final String signingInput = Base64Codec.encodeBase64Url(JsonUtil.toJson(headerParams).getBytes(StandardCharsets.UTF_8)) + "."
                + Base64Codec.encodeBase64Url(JsonUtil.toJson(claimParams).getBytes(StandardCharsets.UTF_8));
        try {
            final String macAlgorithm = "HmacSHA" + alg.substring(2);
            final Mac mac = Mac.getInstance(macAlgorithm);
            mac.init(new SecretKeySpec(hmacKey, macAlgorithm));
            return signingInput + "." + Base64Codec.encodeBase64Url(mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Cannot sign a JWT with the algorithm " + alg + ": " + e.getMessage(), e);
        }
    }

    /** Unsigned big-endian bytes, left-padded with zeros to the length (if not 0), Base64url encoded. */
    private static String base64Url(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        if (bytes.length < length) {
            final byte[] padded = new byte[length];
            System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
            bytes = padded;
        }
        return Base64Codec.encodeBase64Url(bytes);
    }
}
