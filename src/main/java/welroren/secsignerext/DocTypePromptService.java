/*
 * Serves an organisation's document type prompts through the repository and turns each
 * SecSignException into a WorkflowException with an HTTP status: 404 when get finds no prompt, 500
 * otherwise. Update first calls get, so a missing prompt yields 404 before anything is written.
 * Prompt optimisation wraps the text in a PromptOptimizer, sends it as one user message to the
 * org's first LLM provider and returns the reply's content; a ServiceException there becomes 500.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.PromptRoleType;
import welroren.workflow.bo.DocTypePrompt;

/**
 * The document type prompts of an organisation (list, read, create, update, delete) and the
 * optimisation of a prompt text by the organisation's LLM provider.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class DocTypePromptService {

    /** Temperature of the optimisation request. */
    private static final double TEMPERATURE = 0.2;

    @Injected
    private DocTypePromptRepository repository;

    @Injected
    private LlmProviderService llmProviderService;

    @Injected
    private LlmService llmService;

    @NotNull
    public List<DocTypePrompt> list(@NotNull Long orgId) throws WorkflowException {
        try {
            return repository.findByOrgId(orgId);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot list the document type prompts", 500, e);
        }
    }

    /** The prompt of the organisation; 404 if it has none with the id. */
    @NotNull
    public DocTypePrompt get(@NotNull Long docTypePromptId, @NotNull Long orgId) throws WorkflowException {
        try {
            return repository.findByIdAndOrgId(docTypePromptId, orgId);
        } catch (SecSignException e) {
            throw new WorkflowException("The document type prompt " + docTypePromptId + " was not found", 404, e);
        }
    }

    /** Stores the prompt for the organisation. */
    public void create(@NotNull DocTypePrompt docTypePrompt, @NotNull Long orgId) throws WorkflowException {
        // The client's id is discarded and the org id is taken from the caller, so the stored
        // prompt belongs to the given org whatever the body held.
        docTypePrompt.setId(null);
        docTypePrompt.setOrgId(orgId);
        // Active defaults to true only when the client left it out; an explicit false is kept.
        if (docTypePrompt.getActive() == null) {
            docTypePrompt.setActive(Boolean.TRUE);
        }
        try {
            repository.insert(docTypePrompt);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot create the document type prompt", 500, e);
        }
    }

    /** Writes the set values of the prompt of the organisation. */
    public void update(@NotNull Long docTypePromptId, @NotNull DocTypePrompt values, @NotNull Long orgId) throws WorkflowException {
        get(docTypePromptId, orgId);
        // Reached only when the get call above found the prompt for this org; otherwise that call
        // has already thrown 404.
        try {
            repository.update(docTypePromptId, values, orgId);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot update the document type prompt " + docTypePromptId, 500, e);
        }
    }

    /**
     * Unlike update, no lookup comes first; any repository failure is reported as 500.
     */
    public void delete(@NotNull Collection<Long> docTypePromptIds, @NotNull Long orgId) throws WorkflowException {
        try {
            repository.deleteByIds(docTypePromptIds, orgId);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot delete the document type prompts", 500, e);
        }
    }

    /** The prompt as rewritten by the organisation's first LLM provider ({@link PromptOptimizer}). */
    @NotNull
    public String optimizePrompt(@NotNull String prompt, @NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        try {
            List<LlmProvider> providers = llmProviderService.findByOrgId(orgId);
            // An org with no provider fails with 400 before any request is built.
            if (CollectionUtil.isEmpty(providers)) {
                throw new WorkflowException("No LLM provider is configured for the organisation " + orgId, 400);
            }
            LlmRequest request = new LlmRequest(userId, List.of(new PromptRequestMessage(PromptRoleType.Role.USER,
                    new PromptOptimizer(prompt).toString())), TEMPERATURE);
            // Only the first provider returned by findByOrgId is used, so the order of that list
            // decides which provider answers.
            return llmService.generateChat(orgId, userId, providers.get(0).getId(), request,
                    Collections.emptyList(), Collections.emptyList()).getContent();
        } catch (ServiceException e) {
            throw new WorkflowException("Cannot optimize the prompt", 500, e);
        }
    }
}
