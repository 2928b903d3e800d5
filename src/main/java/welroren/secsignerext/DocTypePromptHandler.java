/*
 * Serves the REST endpoints for an organisation's document type prompts. Request type 0 lists or
 * creates, and type 1 reads, updates, optimizes or deletes an entry named by path segment 0. Every
 * branch checks a permission first and throws a 403 WorkflowException naming the session user,
 * then calls DocTypePromptService from ServiceLocator with getOrgId(). Reads and optimization put
 * their result in responseData, which render() turns into HTML through the list or details
 * pattern. Create, update and delete do not set responseData.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocTypePrompt;

/**
 * Handles the REST API endpoints to manage document type prompts.
 */
public class DocTypePromptHandler extends SignaturePortalBase {

    /**
     * Returns the supported request types.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws WorkflowException {
        // Type 0 lists every prompt of the organisation, keyed by id string in the order the
        // service returns them, each mapped by toPromptMap.
        if (getRequestType() == 0) {
            // Check user permission
            if (!hasPermission(
                    "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList")
            ) {
                throw new WorkflowException("User " + session.getUserName() +
                        " is not allowed to get the custom document type prompt list",
                        403
                );
            }

            // Get the list of document type prompts
            List<DocTypePrompt> docTypePromptList = ServiceLocator
                    .getInstance()
                    .getDocTypePromptService()
                    .list(getOrgId());

            // Get the properties of all document type prompts to send to client
            Map<String, Object> docTypePromptListMap = new LinkedHashMap<>();
            for (DocTypePrompt docTypePrompt : docTypePromptList) {
                Map<String, Object> docTypePromptMap = toPromptMap(docTypePrompt);
                docTypePromptListMap.put(docTypePrompt.getId().toString(), docTypePromptMap);
            }
            responseData = docTypePromptListMap;
        } else if (getRequestType() == 1) {
            // Check user permission
            if (!hasPermission(
                    "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails")
            ) {
                throw new WorkflowException("User " + session.getUserName() +
                        " is not allowed to get custom document type prompt details",
                        403
                );
            }
            // The prompt named by path segment 0 is looked up within the caller's organisation and
            // converted for the details view.
            DocTypePrompt docTypePrompt = ServiceLocator
                    .getInstance()
                    .getDocTypePromptService()
                    .get(getPathSegmentAsLong(0), getOrgId());
            responseData = toPromptMap(docTypePrompt);
        } else {
            throw methodNotAllowed();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException {
        if (getRequestType() == 0) {
            // Check user permission
            if (!hasPermission(
                    "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt")
            ) {
                throw new WorkflowException("User " + session.getUserName() +
                        " is not allowed to create custom document type prompts",
                        403
                );
            }
            // Create a document type prompt
            createDocTypePrompt();
        } else if (getRequestType() == 1) {
            // An optimizePrompt parameter turns the POST into an optimization that needs either
            // the create or the update permission and returns the optimized text. Without that
            // parameter, the POST updates the prompt and needs the update permission alone.
            if (hasParameter("optimizePrompt")) {
                // Optimize a prompt
                // Check user permission
                if (!hasPermission(
                        "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt") &&
                        !hasPermission("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt")
                ) {
                    throw new WorkflowException("User " + session.getUserName() +
                            " is not allowed to update custom document type prompts",
                            403
                    );
                }
                responseData = optimizePrompt();
            } else {
                // Check user permission
                if (!hasPermission("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt")
                ) {
                    throw new WorkflowException("User " + session.getUserName() +
                            " is not allowed to update custom document type prompts",
                            403
                    );
                }
                // Update a document type prompt
                updateDocTypePrompt();
            }
        } else {
            throw methodNotAllowed();
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
        if (getRequestType() == 1) {
            // Check user permission
            if (!hasPermission("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt")
            ) {
                throw new WorkflowException("User " + session.getUserName() +
                        " is not allowed to delete custom document type prompts",
                        403
                );
            }
            // Delete document type prompts
            deleteDocTypePrompts();
        } else {
            throw methodNotAllowed();
        }
    }

    @Override
    public StringBuilder render() {
        // data stays empty, so the tokens replaced in the details branch come only from the
        // formatted responseData.
        Map<String, String> data = new HashMap<>();
        StringBuilder htmlContent = new StringBuilder(loadPattern("pattern/pattern_doctypeprompt_create_update_dialog.html"));

        // Type 1 appends the details pattern. Otherwise the list table is rendered with the
        // doctypeprompt id.
        if (getRequestType() == 1) {
            htmlContent.append(loadPattern("pattern/pattern_doctypeprompt_details.html"));
            StringUtils.replaceTokens(htmlContent, MapMerger.merge(formatForHtml(responseData), data), false);
        } else {
            htmlContent.append(renderList(responseData, "doctypeprompt", true));
            StringUtils.replaceTokens(htmlContent, data, false);
        }

        return htmlContent;
    }

    /**
     * Creates a document type prompt entry.
     */
    private void createDocTypePrompt() throws WorkflowException {
        // Request parameters are mapped onto a DocTypePromptTO, converted to a DocTypePrompt and
        // created for the caller's organisation, without returning anything to the client.
        DocTypePromptTO docTypePromptTO = TransferObject.fillFromMap(getParameters(), new DocTypePromptTO());
        ServiceLocator
                .getInstance()
                .getDocTypePromptService()
                .create(TransferObject.convertTOToBO(docTypePromptTO, new DocTypePrompt()), getOrgId());
    }

    /**
     * Updates a document type prompt entry.
     */
    private void updateDocTypePrompt() throws WorkflowException {
        DocTypePrompt docTypePromptBO = new DocTypePrompt();
        // With update=status, only the active flag changes: status "1" activates, and anything
        // else deactivates. Otherwise the doc type, prompt and active flag are all taken from the
        // request.
        if ("status".equals(getParameter("update"))) {
            docTypePromptBO.setActive("1".equals(getParameter("status")));
        } else {
            DocTypePromptTO docTypePromptTO = TransferObject.fillFromMap(getParameters(), new DocTypePromptTO());
            // Fill entry
            docTypePromptBO.setDocType(docTypePromptTO.getDocType());
            docTypePromptBO.setPrompt(docTypePromptTO.getPrompt());
            docTypePromptBO.setActive(docTypePromptTO.getActive());
        }
        // The id of the entry to update comes from path segment 0.
        ServiceLocator
                .getInstance()
                .getDocTypePromptService()
                .update(getPathSegmentAsLong(0), docTypePromptBO, getOrgId());
    }

    /**
     * Optimizes a document type prompt.
     *
     * @return The optimized prompt.
     */
    @NotNull
    private Map<String, Object> optimizePrompt() throws WorkflowException {
        String prompt = getParameter("prompt");
        // Null or empty prompt text is refused with 400 before the service is called. The user id
        // is passed to the service along with the organisation.
        if (StringUtils.isEmpty(prompt)) {
            throw new WorkflowException("The provided prompt is null or empty", 400);
        }
        // Optimize the prompt.
        String optimizedPrompt = ServiceLocator.getInstance().getDocTypePromptService().optimizePrompt(prompt, getOrgId(), getUserId().getId());
        // The reply is a single-entry map holding the service's result under optimizedPrompt.
        Map<String, Object> result = new HashMap<>();
        result.put("optimizedPrompt", optimizedPrompt);
        return result;
    }

    /**
     * Converts a DocTypePrompt BO to TO. Returns the TO as a HashMap.
     *
     * @param docTypePrompt to convert.
     * @return The converted TO as a HashMap.
     */
    @NotNull
    private Map<String, Object> toPromptMap(DocTypePrompt docTypePrompt) {
        // toMap is called with false, and fillPromptFields then adds the id and status fields. Its
        // put calls replace any keys of the same name that toMap produced.
        DocTypePromptTO docTypePromptTO = TransferObject.copyBOToTO(docTypePrompt, new DocTypePromptTO());
        Map<String, Object> docTypePromptMap = TransferObject.toMap(docTypePromptTO, false);
        // Additional fields that the standard TransferObject.toMap does not add down below will be filled.
        fillPromptFields(docTypePrompt, docTypePromptMap);
        return docTypePromptMap;
    }

    /**
     * Additional fields that the standard TransferObject.toMap does not add.
     * This method adds those fields to the provided map.
     */
    private void fillPromptFields(DocTypePrompt docTypePrompt, Map<String, Object> docTypePromptMap) {
        // Add ID to map
        docTypePromptMap.put("id", docTypePrompt.getId());

        // active and status always carry the same value, 1L for an active prompt and 0L otherwise,
        // with statustext localized to match.
        if (docTypePrompt.isActive()) {
            // Add active flag
            docTypePromptMap.put("active", 1L);
            // Add status
            docTypePromptMap.put("status", 1L);
            // Add statustext
            docTypePromptMap.put("statustext", localize("50010793"));
        } else {
            // Add inactive flag.
            docTypePromptMap.put("active", 0L);
            // Add status.
            docTypePromptMap.put("status", 0L);
            // Add statustext
            docTypePromptMap.put("statustext", localize("50011168"));
        }
    }

    /**
     * Delete the provided document type prompt(s).
     */
    private void deleteDocTypePrompts() throws WorkflowException {
        // Path segment 0 may name several ids. Putting them in a HashSet drops duplicates before
        // the service deletes them within the caller's organisation.
        Long[] docTypePromptIds = getIdsFromPath(0).toArray(new Long[0]);
        Set<Long> docTypePromptIdSet = new HashSet<>(Arrays.asList(docTypePromptIds));
        ServiceLocator
                .getInstance()
                .getDocTypePromptService()
                .delete(docTypePromptIdSet, getOrgId());
    }
}
