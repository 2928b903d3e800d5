package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to handle REST request paths.
 *
 */
public class RestPathRequest extends EntityKind {

    @NotNull
    private final List<String> pathSegments = new ArrayList<>();

    @NotNull
    private final Set<String> segmentSet = new HashSet<>();

    @Nullable
    private String resourceName;

    public RestPathRequest(EntityKind entityKind) {
        super(entityKind.getLink(), entityKind.getAttributes());
        parsePathSegments();
    }

    /**
     * Parses (REST) path components.
     */
    private final void parsePathSegments() {

        // For non-REST requests there are no segments and resourceName stays null.
        if (!isRestRequest()) return;

        final String link = getLink();
        final String[] segments = StringUtils.split(RestPathHelper.toRelativePath(link), '/', true, StringUtils::normalize);
        // A single segment is only the resource name and leaves no further path segments; a path
        // without one (a bare prefix such as /rest/oidc/v1/) has no resource name.
        if (segments.length <= 1) {
            resourceName = segments.length == 0 ? null : segments[0];
            return;
        }

        // Remove /ui?/ subpath
        int skipIndex = 1;
        // "ui/FormEditor/12" gives resource "FormEditor" and segments ["12"]. "SecSignId/abc"
        // gives resource "SecSignId" and segments ["abc"].
        if ("ui".equals(segments[0])) {
            skipIndex = 2;
        }

        resourceName = segments[skipIndex - 1];
        pathSegments.addAll(Arrays.asList(Arrays.copyOfRange(segments, skipIndex, segments.length)));
        // The set answers membership checks without regard to position. A repeated segment is
        // stored there once.
        segmentSet.addAll(pathSegments);
    }

    /**
     * Returns all url path components
     */
    public List<String> getPathSegments() {
        // A read-only view, so callers cannot change the parsed segments.
        return Collections.unmodifiableList(pathSegments);
    }

    /**
     * Returns {@code true} if this REST path has additional path parameter. Otherwise {@code false}.
     */
    public boolean hasPathSegments() {
        return !pathSegments.isEmpty();
    }

    /**
     * Returns the number of url path components.
     * This method is protected against null pointer exceptions.
     *
     * If method returns 0, no path additional is present. Other value denotes the positive number of path segments.
     */
    public int getPathSegmentCount() {
        return pathSegments.size();
    }

    /**
     * Request url path element at position given by {@code index}, where the first entry has index 0.
     * If no path element is available at the given index, this method returns null.
     * This method is protected against null pointer exceptions.
     */
    public String getPathSegment(int index) {
        if (index < 0 || index >= pathSegments.size()) return null;
        return pathSegments.get(index);
    }

    /**
     * Returns the path parameter as long value if it is a valid numeric.
     *
     * @return Returns null if the path component is null or it no valid number.
     */
    public Long getPathSegmentAsLong(int index) {
        String segment = getPathSegment(index);
        if (segment == null) return null;

        // Non-numeric text is logged and yields null. Any parsing exception, such as a value
        // beyond Long range, is also logged and yields null.
        try {
            if (!StringUtils.isNumeric(segment))
                Logger.info("REST path parameter '" + segment + "' at index " + index + " is not numeric. Return null as Long value.");
            else
                return Long.valueOf(segment);
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Returns the path parameter as integer value if it is a valid numeric.
     *
     * @return Returns null if the path component is null or it no valid number.
     */
    public Integer getPathSegmentAsInteger(int index) {
        String segment = getPathSegment(index);
        if (segment == null) return null;

        // Same as the Long variant. A value beyond Integer range, e.g. "3000000000", yields null.
        try {
            if (!StringUtils.isNumeric(segment))
                Logger.info("REST path parameter '" + segment + "' at index " + index + " is not numeric. Return null as Integer value.");
            else
                return Integer.valueOf(segment);
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Checks if any of the given path segments are within the REST path.
     */
    public boolean containsAnySegment(String... pathSegments) {
        // Matches a given name anywhere in the path, whatever its position.
        for (String requestType : pathSegments) {
            if (segmentSet.contains(requestType)) return true;
        }
        return false;
    }

    /**
     * Checks and returns the first segment from the given pathSegments which is found within the REST path.
     *
     * @return Specified segment from the given pathSegments which is found within the REST path.
     */
    public String findFirstSegment(String... pathSegments) {
        // The result follows the order of the arguments, not the order of the path.
        for (String requestType : pathSegments) {
            if (segmentSet.contains(requestType)) return requestType;
        }
        return null;
    }

    /**
     * Checks if the given value is equal to the url path at given index.
     */
    public boolean isPathSegmentEqual(int index, String value) {
        // A null value throws. An index outside the path compares against null and returns false.
        return Objects.requireNonNull(value,
                        "Cannot check if path components is equal. Given value is null."
                )
                .equals(this.getPathSegment(index));
    }

    /**
     * Returns path parameter from the given request url path.
     */
    public String getPathParam(String key) {
        return getParameter(key);
    }

    /**
     * Returns path parameter from the given request url path.
     *
     * @return Returns null if the path parameter is null or it no valid number.
     */
    public Long getPathParamAsLong(String key) {
        // Reads a named parameter, not a positional segment. Non-numeric values and parsing errors
        // both yield null.
        String value = getPathParam(key);
        if (value == null) return null;
        try {
            if (!StringUtils.isNumeric(value))
                Logger.info("REST path parameter value '" + value + "' for path '" + key + "' is not numeric. Return null as Long value.");
            else
                return Long.valueOf(value);
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Returns path parameter from the given request url path.
     *
     * @return Returns null if the path parameter is null or it no valid number.
     */
    public Integer getPathParamAsInteger(String key) {
        String value = getPathParam(key);
        if (value == null) return null;
        try {
            if (!StringUtils.isNumeric(value))
                Logger.info("REST path parameter value '" + value + "' for path '" + key + "' is not numeric. Return null as Integer value.");
            else
                return Integer.valueOf(value);
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /** Whether the path is the SAML log-in of a service provider, /SAML_LOGIN. */
    public boolean isSamlLogin() {
        return "/SAML_LOGIN".equals(getPath());
    }

    /** Whether the path is the browser's cancellation of a SAML log-in, /SAML_LOGIN_CANCEL. */
    public boolean isSamlLoginCancel() {
        return "/SAML_LOGIN_CANCEL".equals(getPath());
    }

    /** Whether the path asks for the SAML meta data of a service provider, /SAML_MetaData/&lt;id&gt;. */
    public boolean isSamlMetaData() {
        return getPath().startsWith("/SAML_MetaData/");
    }

    /** Whether the path starts an OpenID Connect broker login, /OpenIDIdentityBrokerAuthorization/&lt;provider&gt;. */
    public boolean isAuthorizationCall() {
        return getPath().startsWith("/OpenIDIdentityBrokerAuthorization/");
    }

    /** Whether the path is the OpenID Connect provider's return to the broker, /OpenIDIdentityBrokerLogin/&lt;provider&gt;. */
    public boolean isLoginCall() {
        return getPath().startsWith("/OpenIDIdentityBrokerLogin/");
    }

    /** Whether the path ends the onboarding after a broker login, /OpenIDIdentityBrokerOnboardingDone. */
    public boolean isOnboardingDoneCall() {
        return getPath().startsWith("/OpenIDIdentityBrokerOnboardingDone");
    }

    /** Whether the path enrolls the user of a broker login, /OpenIDIdentityBrokerEnrollment. */
    public boolean isEnrollmentCall() {
        return getPath().startsWith("/OpenIDIdentityBrokerEnrollment");
    }

    /** Whether the path ends the authorization of a broker login, /OpenIDIdentityBrokerAuthorizeDone. */
    public boolean isAuthorizeDoneCall() {
        return getPath().startsWith("/OpenIDIdentityBrokerAuthorizeDone");
    }

    /** Whether the path logs out of a broker login, /OpenIDIdentityBrokerLogout/&lt;provider&gt;. */
    public boolean isLogoutCall() {
        return getPath().startsWith("/OpenIDIdentityBrokerLogout/");
    }

    /** Whether the path is a call of the SAML identity broker, /SamlIdentityBroker&lt;Authorization|Login|Logout&gt;/&lt;provider&gt;. */
    public boolean isIdentityBrokerRequest() {
        return isSamlAuthRequest() || isSamlLoginRequest() || isSamlLogoutRequest();
    }

    /** Whether the path asks for this server's SAML service provider metadata, /SamlServiceProviderMeta/&lt;provider&gt;. */
    public boolean isSamlSpMetadataRequest() {
        return getPath().startsWith("/SamlServiceProviderMeta/");
    }

    /** Whether the path starts a SAML broker login, /SamlIdentityBrokerAuthorization/&lt;provider&gt;. */
    public boolean isSamlAuthRequest() {
        return getPath().startsWith("/SamlIdentityBrokerAuthorization/");
    }

    /** Whether the path receives the SAML response of a broker login, /SamlIdentityBrokerLogin/&lt;provider&gt;. */
    public boolean isSamlLoginRequest() {
        return getPath().startsWith("/SamlIdentityBrokerLogin/");
    }

    /** Whether the path logs out of a SAML broker login, /SamlIdentityBrokerLogout/&lt;provider&gt;. */
    public boolean isSamlLogoutRequest() {
        return getPath().startsWith("/SamlIdentityBrokerLogout/");
    }
}
