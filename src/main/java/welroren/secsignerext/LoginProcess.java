/*
 * Parses a sign-me CreateLoginProcessResponse node into final fields through SignMeResponseParser.
 * The id, URL, organization id and identity id are read as required values, the state as a
 * LoginProcessState and the three timestamps as dates.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds data of a sign-me login process.
 */
public class LoginProcess extends SignMeDataObject {
    private final String loginProcessId;
    private final String loginProcessURL;
    private final LoginProcessState state;
    private final String organizationId;
    private final String identityId;
    private final Date createdTimestamp;
    private final Date loginProcessUsableEndTimestamp;
    private final Date loginProcessRetrievableEndTimestamp;

    /**
     * Parses a sign-me CreateLoginProcessResponse node.
     *
     * @param loginProcessNode The node holding the sign-me CreateLoginProcessResponse
     * @throws SignMeParseException When the node cannot be parsed
     */
    public LoginProcess(@NotNull XmlElement loginProcessNode) throws SignMeParseException {
        // The null check runs before the parser is built, so a null node gives
        // NullPointerException rather than SignMeParseException.
        Objects.requireNonNull(loginProcessNode, "Cannot create sign-me login process. Login process XML node is null.");
        final SignMeResponseParser signMeResponseParser = new SignMeResponseParser("CreateLoginProcessResponse", loginProcessNode);

        // Parsing stops at the first value the parser rejects, so the fields after it are never
        // read in that case.
        this.loginProcessId = signMeResponseParser.getRequiredNodeValue("loginProcessId");
        this.loginProcessURL = signMeResponseParser.getRequiredNodeValue("loginProcessURL");
        this.state = signMeResponseParser.getEnumValue("loginProcessState", LoginProcessState.class);
        this.organizationId = signMeResponseParser.getRequiredNodeValue("organizationId");
        this.identityId = signMeResponseParser.getRequiredNodeValue("identityId");
        // The timestamps become Date objects through getDateValue rather than being kept as
        // strings.
        this.createdTimestamp = signMeResponseParser.getDateValue("createdTimestamp");
        this.loginProcessUsableEndTimestamp = signMeResponseParser.getDateValue("loginProcessUsableEndTimestamp");
        this.loginProcessRetrievableEndTimestamp = signMeResponseParser.getDateValue("loginProcessRetrievableEndTimestamp");
    }

}
