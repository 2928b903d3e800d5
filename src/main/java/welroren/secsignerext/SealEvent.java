/*
 * Captures who and what is behind one seal operation: the organization and whether it is a tenant,
 * the origin of the request, the requesting user, the soft sign unit and its parsed signer
 * certificate, and an optional remote signature service. Instances come only from create, which
 * validates the request, parses the unit's certificate and works out the remote service and the
 * tenant flag. It then hands everything to the private constructor. The class offers getters but
 * no setters, so the values stay as create computed them.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SoftSignUnit;

public class SealEvent {
	/**
	 * Set only when create sees a request with a config unit id whose signer certificate passes
	 * isIssuedByDTrust; otherwise the event carries null.
	 */
	public enum RemoteSignatureService{
		D_TRUST
	}
	/**
	 * BACKGROUND is the one origin for which create accepts a request without a seal id.
	 */
	public enum Origin{
		UI,
		API,
		BACKGROUND
	}

	/**
	 * Creates a SealEvent from a seal request and the soft sign unit that seals it.
	 */
	public static SealEvent create(@NotNull SealRequest sealRequest, @NotNull SoftSignUnit softSignUnit, Connection conn) throws WorkflowException {
		// Missing input fails here with a NullPointerException carrying the given message, not
		// with a WorkflowException.
		Objects.requireNonNull(sealRequest, "Cannot create a seal event. Seal request is null.");
		Objects.requireNonNull(sealRequest.getOrgId(), "Cannot create a seal event. Seal request has no orgId set.");
		Objects.requireNonNull(softSignUnit, "Cannot create a seal event. SoftSignUnit is null.");

		Certificate2 signer = null;
		try {
			// A certificate that can't be parsed surfaces as a WorkflowException with the
			// ParseException as its cause, so callers only have to handle the declared exception.
			signer = new Certificate2(softSignUnit.getCertificate());
		} catch (ParseException e) {
			throw new WorkflowException("Cannot parse X509 certificate from seal request: "+e.getMessage(), e);
		}

		RemoteSignatureService remoteSignatureService = null;
		// Both conditions must hold. A request without a config unit id gets no remote signature
		// service even when the signer certificate would qualify.
		if(sealRequest.getConfigUnitId() != null && SignerCertificateChecks.isIssuedByDTrust(signer)){
			remoteSignatureService = RemoteSignatureService.D_TRUST;
		}

		Long userIdId = null;
		// UI and API requests must carry a seal id, which becomes the event's userIdId. Background
		// requests leave it null.
		if (sealRequest.getOrigin() != Origin.BACKGROUND) {
			userIdId = Objects.requireNonNull(sealRequest.getSealId(), "The seal request does not have a contingent userIdId.");
		}

		// The tenant flag is looked up once here, with the caller's connection, and then stays
		// fixed for the life of the event.
		return new SealEvent(
			sealRequest.getOrgId(),
			OrgManager.isTenant(sealRequest.getOrgId(), conn),
			sealRequest.getOrigin(),
			userIdId,
			sealRequest.getProfileName(),
			softSignUnit.getUserIdId(),
			softSignUnit.getUnitId(),
			remoteSignatureService,
			signer
		);
	}

	private SealEvent(
		@NotNull Long orgId,
		boolean isTenant,
		@NotNull Origin origin,
		@Nullable Long userIdId,
		@Nullable String externalEmailAddress,
		@Nullable Long softKeyUserIdId,
		@Nullable Long signUnitId,
		@Nullable RemoteSignatureService remoteSignatureService,
		@Nullable Certificate2 signer
	){
		// Repeats the null checks so the constructor enforces its own invariant: orgId and origin
		// are never null afterwards, matching their @NotNull getters.
		Objects.requireNonNull(orgId, "orgId is null");
		Objects.requireNonNull(origin, "origin is null");

		this.orgId = orgId;
		this.tenant = isTenant;
		this.origin = origin;
		this.userIdId = userIdId;
		this.softKeyUserIdId = softKeyUserIdId;
		this.externalEmailAddress = externalEmailAddress;
		this.signUnitId = signUnitId;
		this.remoteSignatureService = remoteSignatureService;
		this.signer = signer;
	}

	/**
	 * These fields are assigned only by the constructor. softKeyUserIdId and signUnitId have no
	 * getters and show up only in toString.
	 */
	private Long orgId;
	private boolean tenant;
	private Origin origin;
	private Long userIdId;
	private Long softKeyUserIdId;
	private String externalEmailAddress;
	private Long signUnitId;
	private RemoteSignatureService remoteSignatureService;
	private Certificate2 signer;

	@NotNull
	public Long getOrgId() {
		return orgId;
	}

	@NotNull
	public Origin getOrigin() {
		return origin;
	}

	@Nullable
	public Long getUserIdId() {
		return userIdId;
	}

	@Nullable
	public String getExternalEmailAddress() {
		return externalEmailAddress;
	}

	@Nullable
	public RemoteSignatureService getRemoteSignatureService() {
		return remoteSignatureService;
	}

	@Nullable
	public Certificate2 getSigner() {
		return signer;
	}

	@Override
	public String toString() {
		// The signer is summarised by its subject and issuer names. Without a signer, the field
		// prints as null.
		return "SealEvent(" +
			"orgId=" + orgId +
			", isTenant=" + tenant +
			", origin=" + origin +
			", userIdId=" + userIdId +
			", softKeyUserIdId=" + softKeyUserIdId +
			", externalEmailAddress=" + externalEmailAddress +
			", signUnitId=" + signUnitId +
			", remoteSignatureService=" + remoteSignatureService +
			", signer=" + (signer != null ? "Signer \"" + signer.getSubjectName() + "\" with Issuer \"" + signer.getIssuerName() + "\"" : null) +
			')';
	}
}
