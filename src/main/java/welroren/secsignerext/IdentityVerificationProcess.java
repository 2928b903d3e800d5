package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds data of a sign-me identity verification process.
 */
public class IdentityVerificationProcess extends SignMeDataObject {
    /**
     * Every field except listener and active is fixed at construction. The parsing constructor
     * fills them from one CreateIdentityVerificationProcessResponse node.
     */
    private final String identityVerificationProcessId;
    private final String identityVerificationProcessURL;
    private final String identityId;
    private final String organizationId;
    private final String externalProcessKey;
    private final String externalProcessLink;
    private final String usableEndTimestamp;
    private final String identityVerificationType;
    private final String providerId;
    private final String providerName;
    /**
     * Read from the same providerId node as providerId, so after parsing both always hold the same
     * value.
     */
    private final String providerIdCopy;
    private final IdentityVerificationState state;

    /**
     * Set after construction through setListener, and null until then.
     */
    private SignerStatus listener;
    /**
     * True only for instances from the no-argument constructor. The parsing constructor leaves it
     * at the default false, and no member of this class changes it.
     */
    private boolean active;

    /**
     * Creates an empty, active instance.
     */
    public IdentityVerificationProcess() {
        // All strings start empty rather than null, but state stays null, so callers of getState
        // must handle null on such instances.
        identityVerificationProcessId = "";
        identityVerificationProcessURL = "";
        identityId = "";
        organizationId = "";
        externalProcessKey = "";
        externalProcessLink = "";
        usableEndTimestamp = "";
        identityVerificationType = "";
        providerId = "";
        providerName = "";
        providerIdCopy = "";
        state = null;
        active = true;
    }

    /**
     * Parses a sign-me CreateIdentityVerificationProcessResponse node.
     *
     * @param identityVerificationProcessNode The node holding the sign-me CreateIdentityVerificationProcessResponse
     * @param signMeBaseUrl Unused
     * @throws SignMeParseException When the node cannot be parsed
     */
    public IdentityVerificationProcess(@NotNull XmlElement identityVerificationProcessNode, String signMeBaseUrl) throws SignMeParseException {
        Objects.requireNonNull(identityVerificationProcessNode, "Cannot parse sign-me response for identity verification process request. " +
            "IdentityVerificationProcessNode is null.");
        // The parser is bound to the expected root element name, and the lookups below resolve
        // relative to it.
        final SignMeResponseParser signMeResponseParser = new SignMeResponseParser("CreateIdentityVerificationProcessResponse", identityVerificationProcessNode);
        // Process id, URL, identity id, usable end timestamp, verification type and state are
        // required. The other values come from getNodeValue and may be absent.
        this.identityVerificationProcessId = signMeResponseParser.getRequiredNodeValue("identityVerificationProcessId");
        this.identityVerificationProcessURL = signMeResponseParser.getRequiredNodeValue("identityVerificationProcessURL");
        this.organizationId = signMeResponseParser.getNodeValue("organizationId");
        this.identityId = signMeResponseParser.getRequiredNodeValue("identityId");
        this.externalProcessKey = signMeResponseParser.getNodeValue("externalProcessKey");
        this.externalProcessLink = signMeResponseParser.getNodeValue("externalProcessLink");
        this.usableEndTimestamp = signMeResponseParser.getRequiredNodeValue("identityVerificationProcessUsableEndTimestamp");
        this.identityVerificationType = signMeResponseParser.getRequiredNodeValue("identityVerificationType");
        // valueOf needs the exact constant name. An unknown or differently cased value throws
        // IllegalArgumentException, which is not a SignMeParseException.
        this.state = IdentityVerificationState.fromName(signMeResponseParser.getRequiredNodeValue("state"));
        this.providerId = signMeResponseParser.getNodeValue("providerId");
        this.providerName = signMeResponseParser.getNodeValue("providerName");
        this.providerIdCopy = signMeResponseParser.getNodeValue("providerId");
    }

    /**
     * Gets the identity verification process id.
     *
     * @return The identity verification process id
     */
    public String getIdentityVerificationProcessId() {
        return identityVerificationProcessId;
    }

    /**
     * Gets the id of the identity to be verified in the verification process.
     *
     * @return The id of the identity to be verified in the verification process
     */
    public String getIdentityId() {
        return identityId;
    }

    /**
     * Gets the state of the identity verification process.
     *
     * @return The state of the identity verification process
     */
    public IdentityVerificationState getState() {
        return state;
    }

    /**
     * Gets the sign-me URL to the identity verification process.
     *
     * @return The sign-me URL to the identity verification process
     */
    public String getIdentityVerificationProcessURL() {
        return identityVerificationProcessURL;
    }

    /**
     * Gets the external system identifier where the verification process continues.
     *
     * @return The external system identifier where the verification process continues
     */
    public String getExternalProcessKey() {
        return externalProcessKey;
    }

    /**
     * Gets the external URL where the verification process continues.
     *
     * @return The external URL where the verification process continues
     */
    public String getExternalProcessLink() {
        return externalProcessLink;
    }

    /**
     * Gets the timestamp, until when the verification process is usable.
     *
     * @return The usable end timestamp as string
     */
    public String getUsableEndTimestamp() {
        return usableEndTimestamp;
    }

    /**
     * Gets the verification type of this verification process.
     *
     * @return The verification type as string
     */
    public String getIdentityVerificationType() {
        return identityVerificationType;
    }

    public SignerStatus getListener() {
        return listener;
    }

    public void setListener(SignerStatus listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }
}
