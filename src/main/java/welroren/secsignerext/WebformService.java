package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WForm;

/**
 * Interface for operations related to webforms.
 */
public interface WebformService {

    /**
     * Retrieves a list of all {@link WForm} entities for the given organization ID.
     *
     * @param orgId organization ID
     * @return a list of {@link WForm} entities for the organization
     * @throws SecSignException if a security-related error occurs
     * @throws WorkflowException if a workflow error occurs
     */
    @NotNull List<WForm> getForms(@NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Stores a webform with content identified by an external ID, owner ID, and organization ID.
     *
     * @param externalId external identifier of the webform
     * @param content     webform content to store
     * @param ownerId     user ID initializing the webform
     * @param orgId       organization ID owning the webform
     * @throws SecSignException if a security-related error occurs
     * @throws WorkflowException if a workflow error occurs
     */
    void storeWebform(@NotNull String externalId, @NotNull String content, Long ownerId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Retrieves the form template for a given external ID, owner ID, and organization ID.
     *
     * @param externalId external identifier of the webform
     * @param ownerId    user ID initializing the request
     * @param orgId      organization ID owning the webform
     * @return webform template payload as a string
     * @throws SecSignException if a security-related error occurs
     * @throws WorkflowException if a workflow error occurs
     */
    String getFormTemplate(@NotNull String externalId, Long ownerId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Deletes a webform with a given external ID, owner ID, and organization ID.
     *
     * @param externalId external identifier of the webform
     * @param ownerId    user ID initializing the delete request
     * @param orgId      organization ID owning the webform
     * @throws SecSignException if a security-related error occurs
     * @throws WorkflowException if a workflow error occurs
     */
    void deleteWebform(@NotNull String externalId, Long ownerId, Long orgId) throws SecSignException, WorkflowException;

}
