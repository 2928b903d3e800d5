/*
 * Verifies a registration's attestation statement, then checks the authenticator against FIDO
 * metadata and organisation settings. The format-specific verifier runs first with the SHA-256 RP
 * ID hash, and its first certificate, if any, is used to look up a metadata entry. When an entry
 * is found, the code checks the trust path to the listed roots, the attestation type, the latest
 * status report and, for basic attestation, FIDO certification when the organisation requires it.
 * When no entry is found, separate rules apply for conformance tests and for the metadata-required
 * setting. Failures throw IllegalArgumentException or ServiceException, and success returns the
 * result, possibly with descriptions filled in from the metadata.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.FidoCredential;

public class FidoAttestationVerifier {
	
	public static AttestationResult verifyAttestation(String format, AttestationStatement attestationStatement, AuthenticatorData authData, String rpId, FidoCredential bo, Connection con) throws IOException, ServiceException, SQLException, FidoProtocolException, ParseException, JsonParseException {
		Sha256Digest dgb = new Sha256Digest();
		// getBytes uses the platform default charset, matching the RP ID hash computed in
		// ClientDataVerifier.
		dgb.update(rpId.getBytes());
		SortableBytes rpIdHash = new SortableBytes(dgb.digest());
		
		AttestationResult attResult = AttestationFormats.forFormat(format).verify(attestationStatement, authData, rpIdHash, bo.isConformanceTest());

		Certificate2 certificate;
		// The first certificate of the returned chain is taken as the leaf. With no certificates,
		// the metadata lookup gets null and relies on the authenticator data.
		if (attResult.getCertificates() != null && !attResult.getCertificates().isEmpty()) {
			byte[] leafCertBytes = attResult.getCertificates().get(0);
			certificate = new Certificate2(leafCertBytes);
		}
		else {
			certificate = null;
		}
		
		JsonObject metaData = FidoMetadataService.lookup(authData, certificate, bo.isConformanceTest(), con);
		if (metaData != null) {
			
			Logger.info("Found FIDO Meta Data for Authenticator");
			MetadataEntry metadataEntry = new MetadataEntry(metaData);
			
			if (metadataEntry.getMetadataStatement() != null) {

				MetadataStatement metaDataStatement = metadataEntry.getMetadataStatement();
				List<String> attestationRootCertificates = metaDataStatement.getAttestationRootCertificates();
				
				// The trust path is only checked when roots are listed and the chain is non-empty.
				// Roots with an empty chain skip the check without failing.
				if(attestationRootCertificates != null) {				
					if (attResult.getCertificates() != null && !attResult.getCertificates().isEmpty()) {
	
						boolean foundTrustPath = false;
						// Only the last certificate of the chain is compared with the roots.
						// Intermediate links are not checked here.
						byte[] lastCertBytes = attResult.getCertificates().get(attResult.getCertificates().size() - 1);
						Certificate2 lastCert = new Certificate2(lastCertBytes);
		
						for(String attestationRootCertificate: attestationRootCertificates) {
							Certificate2 certificate2 = new Certificate2(Base64Codec.decode(attestationRootCertificate));
							
							try {
								// Equality with a root counts only for a single-certificate chain.
								// For a two-certificate chain whose last element equals a root,
								// that root neither matches nor is tried with isSignedBy, and the
								// loop moves on.
								if (lastCert.equals(certificate2)) {
									if (attResult.getCertificates().size() == 1) {
										foundTrustPath = true;
										break;
									}
								}
								else if (lastCert.isSignedBy(certificate2)) {
									foundTrustPath = true;
									break;
								}
							}
							catch(Exception x) {
								Logger.error(x);
							}
						}
						
						if (!foundTrustPath) {
							
							for(byte[] der: attResult.getCertificates()) {
								Certificate2 certificate2 = new Certificate2(der);
								Logger.info("TrustPath: " + certificate2.getSubjectName());
							}
	
							for(String attestationRootCertificate: attestationRootCertificates) {
								Certificate2 certificate2 = new Certificate2(Base64Codec.decode(attestationRootCertificate));
								Logger.info("Root: " + certificate2.getSubjectName());
							}
							
							throw new IllegalArgumentException("Could not verify the trust path of the FIDO authenticator attestation with the attestationRootCertificates in the MetaDataStatement.");
						}
						else {
							Logger.info("Successfully verified trust path for authenticator.");
						}						
					
					}
				}
				else {
					Logger.info("Can't verify trust path for authenticator because there are no AttestationRootCertificates in the metadata entry.");
				}
				
				if(!metaDataStatement.getDescriptions().isEmpty()) {
					attResult.setDescriptions(metaDataStatement.getDescriptions());
				}
				
				List<String> attestationTypeNames = metaDataStatement.getAttestationTypes();		
				// The attestation type's wire name must appear in the statement's attestation
				// types, or registration is rejected.
				if (!attestationTypeNames.contains(AttestationType.toWireName(attResult.getAttestationType()))) {
					throw new IllegalArgumentException("Could not verify the FIDO authenticator attestation because the attestationType is " + attResult.getAttestationType() + " but the MetaDataStatement specifies " + attestationTypeNames);
				}
				
			}
			else if(metadataEntry.getStatusReports()!=null) {
				Logger.info("Meta data entry does not contain meta data statement. Will use the status report for the product name instead.");
				// Without a statement, the descriptions come from the first status report that has
				// any.
				for(StatusReport sr: metadataEntry.getStatusReports()) {
					if(!sr.getDescriptions().isEmpty()) {
						attResult.setDescriptions(sr.getDescriptions());
						break;
					}
				}
			}
		
			
			if (metadataEntry.getStatusReports() != null && !metadataEntry.getStatusReports().isEmpty()) {
				List<StatusReport> reports = metadataEntry.getStatusReports();
				// The reports are sorted by their natural order, and the last one is taken as the
				// current status.
				reports.sort(null);
				StatusReport lastReport = reports.get(reports.size() - 1);
				String status = lastReport.getStatus();
				
				// Only these five statuses reject. Any other status lets registration continue.
				if (status.equals("REVOKED")
						|| status.equals("USER_VERIFICATION_BYPASS") 
						|| status.equals("ATTESTATION_KEY_COMPROMISE")
						|| status.equals("USER_KEY_REMOTE_COMPROMISE")
						|| status.equals("USER_KEY_PHYSICAL_COMPROMISE")) {
					throw new IllegalArgumentException("The authenticator currently has a status of " + status + " and is not safe (effective date " + lastReport.getEffectiveDate() + ")");
				}
			}
			
			if (attResult.getAttestationType() == AttestationType.BASIC) {
				// Basic attestation with FIDO required needs at least one certified status report.
				// Settings are loaded for the first organisation of the current request context,
				// and a missing report list fails the same way.
				if (new FidoSettingsDao(RequestContext.getCurrent(), null).loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(con), con).isFidoRequired()) {
					if (metadataEntry.getStatusReports()!= null && !metadataEntry.getStatusReports().isEmpty()) {
		
						List<StatusReport> reports = metadataEntry.getStatusReports();
						boolean fidoCertified = false;
						
						for(StatusReport report: reports) {
							if(report.isFidoCertified()) {
								fidoCertified = true;
								break;
							}
						}
						
						if(!fidoCertified) {
							throw new ServiceException("Can't register FIDO device because the device is not FIDO certified but this is required.");
						}						
					}
					else {
						throw new ServiceException("Can't register FIDO device because the device is not FIDO certified but this is required.");
					}
				
				}
			}
		}
		else {
			Logger.info("No FIDO Meta Data found for Authenticator");
			// In conformance tests, an authenticator found in the invalid conformance test
			// metadata is rejected. Outside tests, only basic attestation fails here, and only
			// when the organisation requires metadata.
			if(bo.isConformanceTest()) {				
				if (FidoMetadataService.isConformanceTestMetadata(authData)) {
					throw new IllegalArgumentException("FIDO Meta Data is included in the invalid conformance test meta data.");
				}
			}
			else {
				if (attResult.getAttestationType() == AttestationType.BASIC) {
					if (new FidoSettingsDao(RequestContext.getCurrent(), null).loadFidoSettings(RequestContext.getCurrent().getFirstOrgId(con), con).isMetadataRequired()) {
						throw new ServiceException("Can't register FIDO device because there was no metadata found and metadata is required.");
					}
				}
			}
		}
		
		// Any descriptions set above travel back to the caller on this result.
		return attResult;
	}
}
