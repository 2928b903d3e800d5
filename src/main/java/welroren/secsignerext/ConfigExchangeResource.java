/*
 * Handles configuration export and import for dashboard sessions. A plain GET returns "export" as
 * the active view. With the exchangeCategories flag, GET instead returns topic and checkbox tables
 * built from CheckboxTopic. POST builds one ExchangeJob from all request parameters plus the user
 * and org, runs export, import or both through the config exchange facade, and reports a status
 * with the job's log output. render fills the configexchange page pattern from whatever
 * responseData holds.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigExchangeResource extends LoginStepBase {

    /**
     * Builds the config exchange data to send to the client.
     */
    private final void buildExchangeData() {
        // Each entry of a topic writes the topic's label again, so the last constant of a topic
        // sets it.
        Map<Integer, String> topics = new HashMap<>();
        // Order is carried by the entry numbers used as keys, not by map iteration order. A
        // repeated entry number in one topic keeps only the later key.
        Map<Integer, Map<Integer, String>> orderedCheckboxesPerTopic = new HashMap<>();

        for (CheckboxTopic checkboxEntry : CheckboxTopic.values()) {
            Integer topicNumber = checkboxEntry.getTopicNumber();

            Integer entryNumber = checkboxEntry.getEntryNumber();

            topics.put(topicNumber, decapitalize(checkboxEntry.getTopicLabel()));

            // The inner map is created on the first entry seen for a topic and reused for later
            // ones.
            if (orderedCheckboxesPerTopic.containsKey(topicNumber)) {
                orderedCheckboxesPerTopic.get(topicNumber).put(entryNumber,
                        decapitalize(checkboxEntry.getCheckboxKey()));
            } else {
                Map<Integer, String> orderedCheckboxes = new HashMap<>();
                orderedCheckboxes.put(entryNumber, decapitalize(checkboxEntry.getCheckboxKey()));
                orderedCheckboxesPerTopic.put(topicNumber, orderedCheckboxes);
            }

        }

        Map<String, String> checkboxDescriptions = new HashMap<>();

        // If the same checkbox key appears in several constants, only the last description is
        // kept.
        for (CheckboxTopic checkboxEntry : CheckboxTopic.values()) {
            // Descriptions are keyed by the decapitalized checkbox key, as in
            // orderedCheckboxesPerTopic.
            checkboxDescriptions.put(decapitalize(checkboxEntry.getCheckboxKey()), decapitalize(checkboxEntry.getDescription()));
        }

        responseData.put("topics", topics);
        responseData.put("orderedCheckboxesPerTopic", orderedCheckboxesPerTopic);
        responseData.put("checkboxDescriptions", checkboxDescriptions);
    }

    /**
     * private helper to decapitalize a string. Strings with fewer than two characters are returned unchanged.
     *
     * @param in
     *            the input string to decapitalize.
     * @return the string decapitalized as described.
     */
    private final String decapitalize(String in) {
        // The StringBuilder constructor throws NullPointerException for a null input.
        StringBuilder sb = new StringBuilder(in);

        // For example, "A" comes back as "A", while "Ab" becomes "ab".
        if (sb.length() < 2) {
            return sb.toString();
        }

        return lowerCaseFirstChar(sb).toString();
    }

    /** The text with its first character in lower case. */
    private static StringBuilder lowerCaseFirstChar(StringBuilder sb) {
        // Only the first character changes, so "URL" becomes "uRL".
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        return sb;
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ac, Connection connection)
            throws ServiceException, WorkflowException {
        // Missing permission is reported as a ServiceException with a fixed code, not as
        // methodNotAllowed.
        if (!hasPermission("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations")) {
            throw new ServiceException("Error while processing GET request: 80010030");
        }

        // With the flag set, path segments are not checked.
        if (MapUtil.hasFlag(getParameters(), "exchangeCategories")) {
            buildExchangeData();
        } else {
            if (hasPathSegments()) {
                throw badRequest();
            }

            responseData.put("active", "export");
        }
    }

    @Override
    protected void doPost(RequestContext ac, Connection connection)
            throws WorkflowException, ServiceException {
        if (!hasPermission("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations")) {
            throw new ServiceException("Error while processing POST request: 80010030");
        }

        Map<String, Object> params = getParameters();

        // Both actions may be requested together. Export then runs first and import second,
        // sharing one job.
        boolean doExport = hasParameter(new String[] { "Export" });
        boolean doImport = hasParameter(new String[] { "Import" });

        if (!doImport && !doExport) {
            throw badRequest();
        }

        ExchangeJob job = new ExchangeJob(params, doImport, getUserId(), getOrgId(),
                ServerContext.getInstance());

        boolean success = false;

        if (doExport) {
            byte[] encryptedExchangeFile = ServiceLocator.getInstance().getConfigExchangeFacade().exportConfiguration(job);
            // An empty export leaves success false and adds neither contents nor file.
            if (encryptedExchangeFile.length > 0) {
                success = true;
                // Non-HTML callers get only these raw bytes. HTML requests also get the Base64
                // file.
                responseData.put("contents", encryptedExchangeFile);
                // a browser's form gets the exchange file as its answer, Base64-encoded as the import reads it
                if (isHtmlRequest()) {
                    responseData.put("file", new UploadedFile(Base64.getEncoder().encode(encryptedExchangeFile), "text/plain", "configuration-exchange.txt"));
                }
            }
        }

        if (doImport) {
            // A merge skips importConfiguration and adds no results. Its return value replaces any
            // success from the export.
            if (MapUtil.hasFlag(getParameters(), "merge")) {
                success = ServiceLocator.getInstance().getConfigExchangeFacade().mergeConfiguration(job, true);
            } else {
                Map importResults = ServiceLocator.getInstance().getConfigExchangeFacade()
                        .importConfiguration(job);
                if (MapUtil.isNotEmpty(importResults)) {
                    success = true;
                    responseData.putAll(importResults);
                } else if (importResults != null) {
                    success = true;
                    // else we have a valid call but no results, i.e. no conflicts which is weird. We
                    // return success = true, but do nothing.
                }
            }
        }

        // Since success may come from either action, a combined request reports "success" when
        // either one set it true.
        responseData.put("status", success ? "success" : "error");
        responseData.put("logOutput", job.getLogOutput());
    }

    @Override
    protected void doDelete(RequestContext ac, Connection connection)
            throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder render() {
        StringBuilder template = loadPattern("pattern/pattern_configexchange.html");

        StringUtils.replaceTokens(template, toPlaceholderMap(responseData));
        return template;
    }
}
