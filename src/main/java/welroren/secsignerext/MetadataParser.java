package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a FIDO metadata BLOB (MDS3): a JWS in compact form whose payload lists the metadata
 * entries, signed with the key of the first certificate of its x5c header.
 */
public final class MetadataParser {

	private MetadataParser() {
	}

	/**
	 * @param verify true to check the signature, each x5c certificate's validity and that each is
	 *               signed by the next; the chain's root is not checked against a trust anchor
	 * @return the payload
	 * @throws JsonParseException if the BLOB is malformed or fails verification
	 */
	@NotNull
	public static JsonObject parse(@NotNull byte[] blob, boolean verify) throws JsonParseException {
		String[] parts = new String(blob, StandardCharsets.US_ASCII).trim().split("\\.");
		if (parts.length != 3) {
			throw new JsonParseException("The FIDO metadata BLOB is no compact JWS.");
		}
		JsonObject header = JsonParser.parse(new String(Base64Codec.decodeBase64Url(parts[0]), StandardCharsets.UTF_8));
		JsonObject payload = JsonParser.parse(new String(Base64Codec.decodeBase64Url(parts[1]), StandardCharsets.UTF_8));
		if (!verify) {
			return payload;
		}
		CasJsonArray x5c = header.getArray("x5c");
		if (x5c == null || x5c.size() == 0) {
			throw new JsonParseException("The FIDO metadata BLOB has no x5c certificate chain.");
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			List<X509Certificate> chain = new ArrayList<>();
			for (String cert : x5c.getStringValues()) {
				chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64Codec.decode(cert))));
			}
			for (int i = 0; i < chain.size(); i++) {
				chain.get(i).checkValidity(new Date());
				if (i + 1 < chain.size()) {
					chain.get(i).verify(chain.get(i + 1).getPublicKey());
				}
			}
			Signature sig = signature(header.getString("alg"));
			sig.initVerify(chain.get(0).getPublicKey());
			sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!sig.verify(Base64Codec.decodeBase64Url(parts[2]))) {
				throw new JsonParseException("The signature of the FIDO metadata BLOB is not valid.");
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new JsonParseException("Can't verify the FIDO metadata BLOB: " + e.getMessage());
		}
		return payload;
	}

	private static Signature signature(String alg) throws GeneralSecurityException {
		if (alg == null) {
			throw new GeneralSecurityException("no JWS algorithm");
		}
		switch (alg) {
		case "RS256": return Signature.getInstance("SHA256withRSA");
		case "RS384": return Signature.getInstance("SHA384withRSA");
		case "RS512": return Signature.getInstance("SHA512withRSA");
		case "ES256": return Signature.getInstance("SHA256withECDSAinP1363Format");
		case "ES384": return Signature.getInstance("SHA384withECDSAinP1363Format");
		case "ES512": return Signature.getInstance("SHA512withECDSAinP1363Format");
		case "PS256":
			Signature pss = Signature.getInstance("RSASSA-PSS");
			pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			return pss;
		default:
			throw new GeneralSecurityException("unsupported JWS algorithm " + alg);
		}
	}
}
