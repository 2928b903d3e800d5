/*
 * Maps a CA certificate to the ID of its OcspCertIDIssuer row and creates the row on first use.
 * The row is found by Base64 SHA-256 hashes of the CA's encoded subject name and of its public key
 * bits. A new row also stores SHA-1 hashes of the same inputs, plus the raw name and key bytes.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.OcspCertIDIssuer;

public class OcspCertIdIssuerDao extends AbstractDao<OcspCertIDIssuer>   {

	public OcspCertIdIssuerDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	// Finds the OcspCertIDIssuer entry of the given CA certificate or inserts a new one.
	public Long getOrCreateIssuerId(Certificate2 subAuthCert, Connection c) throws ServiceException, SQLException, ValidationException
	{
		// Check if the OcspIdIssuer already exists in the database.
		byte[] subAuthCertSubjectX500Name = subAuthCert.getSubjectName().getEncoded();
		Sha256Digest nameDigester  = new Sha256Digest(); 
		nameDigester.update(subAuthCertSubjectX500Name);
		byte[] nameDigest = nameDigester.digest();

		// Only the key bits of the subject public key info are hashed, without its algorithm
		// identifier.
		byte[] subAuthCertPublicAuthVerificationKey = subAuthCert.getPublicKeyInfo().getKeyBits();
		Sha256Digest keyDigester = new Sha256Digest();
		keyDigester.update(subAuthCertPublicAuthVerificationKey);
		byte[] keyDigest = keyDigester.digest();

		OcspCertIDIssuer h = new OcspCertIDIssuer();
		h.setKeyHashSha256(Base64Codec.encode(keyDigest));
		h.setNameHashSha256(Base64Codec.encode(nameDigest));
		// The search matches on the SHA-256 hashes alone; the SHA-1 columns play no part in
		// finding an existing row.
		List<OcspCertIDIssuer> hl = findByExample(h, c);

		int expectedSize = hl.size();
		// More than one match leaves the issuer ambiguous, so no ID is returned.
		if (expectedSize > 1)
			throw new ServiceException("Found " + expectedSize + " OcspCertIDIssuer entries in the database for the CA certificate " + subAuthCert.getPublicKeyInfo().toString());
		else if (expectedSize == 1) {
			OcspCertIDIssuer previousOcspCertIDIssuer = hl.get(0);
			return previousOcspCertIDIssuer.getId(); }
		else {
			// There is no OcspCertIdIssuer in the table for the given CA certificate. Create a new one.
			Sha1Digest nameDigestBuilder = new Sha1Digest();
			nameDigestBuilder.update(subAuthCertSubjectX500Name);
			byte[] builtNameDigest = nameDigestBuilder.digest();
			Sha1Digest keyDigestBuilder = new Sha1Digest();
			keyDigestBuilder.update(subAuthCertPublicAuthVerificationKey);
			byte[] builtKeyDigest = keyDigestBuilder.digest();

			OcspCertIDIssuer OcspCertIDIssuerToInsert = new OcspCertIDIssuer();
			OcspCertIDIssuerToInsert.setPublicKey(subAuthCertPublicAuthVerificationKey);
			OcspCertIDIssuerToInsert.setSubjectName(subAuthCertSubjectX500Name);
			OcspCertIDIssuerToInsert.setKeyHash(Base64Codec.encode(builtKeyDigest));
			OcspCertIDIssuerToInsert.setNameHash(Base64Codec.encode(builtNameDigest));
			OcspCertIDIssuerToInsert.setKeyHashSha256(Base64Codec.encode(keyDigest));
			OcspCertIDIssuerToInsert.setNameHashSha256(Base64Codec.encode(nameDigest));

			this.insert(OcspCertIDIssuerToInsert, c);
			// Returns whatever ID the inserted entity holds once insert has run.
			return OcspCertIDIssuerToInsert.getId();
		}
	}

	@Override
	protected OcspCertIDIssuer newEntity() {
		return new OcspCertIDIssuer();
	}
}
