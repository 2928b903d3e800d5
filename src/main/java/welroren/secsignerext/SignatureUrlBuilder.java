package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Builds the links into the signature portal: the org's base URL, then
 * "/rest/signatureportal/v1/ui/" and the page. External signers reach ExternalSignature through
 * their secret ("/{task}/ExternSecret/{secret}", or "/{secret}" without a task), users reach
 * the SignatureEditor of a step ("/{stepId}?pid={portfolioId}") and the SignatureCollection of a
 * signing requirement ("/{name}?pid=..&sid=..").
 */
public final class SignatureUrlBuilder {

    private static final String UI_PATH = "/rest/signatureportal/v1/ui/";

    private SignatureUrlBuilder() {
    }

    /** The org's base URL without a trailing slash; empty (a server-relative link) if none is set. */
    @NotNull
    private static String base(@Nullable Long orgId) {
        String url = orgId == null ? null : UrlUtils.getBaseUrl(orgId);
        return url == null ? "" : url;
    }

    /** The link of an external signer to the task of his signature page, or to its start without a task. */
    @NotNull
    public static String buildUrl(@Nullable Long orgId, @NotNull String secret, @Nullable String taskName) {
        String page = base(orgId) + UI_PATH + "ExternalSignature/";
        return taskName == null ? page + StringUtils.urlEncode(secret)
                : page + StringUtils.urlEncode(taskName) + "/ExternSecret/" + StringUtils.urlEncode(secret);
    }

    /** The link of an external signer to a task of a collection; the parameters go into the query. */
    @NotNull
    public static String buildCollectionUrl(@Nullable Long orgId, @NotNull String secret, @NotNull Map<String, ?> parameters,
            @Nullable String taskName, @Nullable String fragment) {
        StringBuilder url = new StringBuilder(buildUrl(orgId, secret, taskName));
        char separator = '?';
        for (Map.Entry<String, ?> entry : parameters.entrySet()) {
            if (entry.getValue() != null) {
                url.append(separator).append(StringUtils.urlEncode(entry.getKey())).append('=')
                        .append(StringUtils.urlEncode(String.valueOf(entry.getValue())));
                separator = '&';
            }
        }
        if (fragment != null) {
            url.append('#').append(fragment);
        }
        return url.toString();
    }

    /** The link of a user to the signature editor of the portfolio step. */
    @NotNull
    public static String buildStepUrl(@NotNull WorkflPortfolio portfolio, @NotNull Long stepId) {
        return base(portfolio.getOrgId()) + UI_PATH + "SignatureEditor/" + stepId + "?pid=" + portfolio.getId();
    }

    /** The link to the collection view of the signing requirement, opened at the portfolio step. */
    @NotNull
    public static String buildUrl(@NotNull SigningRequirement requirement, @NotNull WorkflPortfolio portfolio, @NotNull Long stepId) {
        return base(portfolio.getOrgId()) + UI_PATH + "SignatureCollection/" + StringUtils.urlEncode(requirement.getName())
                + "?pid=" + portfolio.getId() + "&sid=" + stepId;
    }
}
