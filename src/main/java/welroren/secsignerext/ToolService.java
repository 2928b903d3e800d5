/*
 * Manages the LLM tools stored per org and the links between tools and chatbots, and keeps the
 * built-in tools in the database in step with the seven adapters from defaultTools.
 * getToolsForChatbot turns a chatbot's active tool rows into runnable adapters by matching names.
 * checkAllDefaultToolsOnDatabase first deletes stored default tools whose names are no longer
 * built in, then for each built-in tool either inserts it and links it to all the org's chatbots,
 * or updates its description and adds missing links; updateDefaultTools repeats that for every
 * org. deleteToolsForOrg removes an org's tool links before the tools themselves.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.Chatbot;
import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmTool;
import welroren.bo.Org;

/**
 * Request-scoped; besides the repositories it holds an injected JDBC connection, used only for
 * reading all orgs.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ToolService  {

    @Injected
    private LlmToolRepository llmToolDao;
    @Injected
    private ChatbotRepository chatbotDao;
    @Injected
    private ChatbotToolRepository chatbotToolDao;
    @Injected
    private Connection connection;

    @Nullable
    public LabeledComponent getById(@NotNull Long orgId, @NotNull Long llmToolId) throws ServiceException {
        Objects.requireNonNull(llmToolId, "ToolService.getById: llmToolId must not be null");

        LlmTool llmToolBO;
        try {
            llmToolBO = llmToolDao.findTool(orgId, llmToolId);
        } catch (SecSignException e) {
            throw new ServiceException("Could not get LlmTool with id " + llmToolId, e);
        }

        // A missing tool gives null rather than an exception.
        if (llmToolBO == null) return null;

        LabeledComponent result = TransferObject.copyBOToTO(llmToolBO, new LabeledComponent());
        // The label of the returned component is the tool's description.
        result.setLabel(llmToolBO.getDescription());
        return result;
    }

    @NotNull
    public List<LlmTool> getByOrgId(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.getByOrgId: orgId must not be null");

        try {
            return llmToolDao.findAllTools(orgId);
        } catch (SecSignException e) {
            throw new ServiceException("Could not get all LlmTools of orgId " + orgId, e);
        }
    }

    @NotNull
    public List<ManualTool> getToolsForChatbot(@NotNull Long chatbotId) throws ServiceException {
        Objects.requireNonNull(chatbotId, "ToolService.getToolsForChatbot: chatbotId must not be null");

        List<LlmTool> llmTools;
        try {
            // Only active tools linked to the chatbot are returned; each must have a built-in
            // adapter, otherwise the whole call fails.
            llmTools = llmToolDao.findActiveToolsForChatbot(chatbotId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get LlmTools for chatbot " + chatbotId, e);
        }

        List<ManualTool> result = new ArrayList<>();

        for (LlmTool llmTool : llmTools) {
            result.add(findAdapterForTool(llmTool));
        }

        return result;
    }

    public void updateDefaultTools() throws ServiceException {
        List<Org> orgs;

        try {
            // Orgs are read through a separate DAO over the injected connection, and SQL errors
            // become a ServiceException.
            orgs = DaoFactory.getDao(OrgManager.class).getAllOrgs(connection);
        } catch (SQLException e) {
            throw new ServiceException("Could not update default LLM tools", e);
        }

        // Orgs are handled one after another; a failure stops the loop, and orgs already handled
        // keep their changes.
        for (Org org : orgs) {
            checkAllDefaultToolsOnDatabase(org.getId());
        }
    }

    public void checkAllDefaultToolsOnDatabase(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.checkAllDefaultToolsOnDatabase: orgId must not be null");

        Set<Long> allChatbotIds;
        try {
            // The chatbot ids of this org are the targets for any new tool links.
            allChatbotIds = chatbotDao.findByOrgId(orgId).stream().map(Chatbot::getId).collect(Collectors.toSet());
        } catch (SecSignException e) {
            throw new ServiceException("Could not check all default tools on database because getting Chatbots failed", e);
        }

        List<ChatbotTool> allChatbotTools;
        try {
            // All chatbot-tool links are loaded once up front, so links created later in this run
            // are not part of this snapshot.
            allChatbotTools = chatbotToolDao.findAll();
        } catch (SecSignException e) {
            throw new ServiceException("Could not check all default tools on database because getting ChatbotTools failed", e);
        }

        Collection<LlmTool> defaultLlmTools = defaultTools().stream().map(t -> {
            LlmTool llmTool = new LlmTool();
            llmTool.setName(t.getName());
            llmTool.setOrgId(orgId);
            // Descriptions are stored as given, and updateDefaultTool compares them as text.
            llmTool.setDescription(t.getDescription());
            return llmTool;
        }).collect(Collectors.toList());

        // Deletion runs before create or update, so a built-in tool with a changed name is removed
        // under its old name and then created under the new one.
        deleteRemovedDefaultTools(defaultLlmTools);

        for (LlmTool defaultTool : defaultLlmTools) {
            createOrUpdateDefaultToolInDatabase(orgId, defaultTool, allChatbotIds, allChatbotTools);
        }
    }

    private void deleteRemovedDefaultTools(@NotNull Collection<LlmTool> defaultTools) throws ServiceException {
        Objects.requireNonNull(defaultTools, "ToolService.deleteRemovedDefaultTools: defaultTools must not be null");

        // Deletion is decided by name only: a stored default tool whose name is not among the
        // built-in names is removed.
        Set<String> defaultToolNames = defaultTools.stream().map(LlmTool::getName).collect(Collectors.toSet());
        List<LlmTool> allDefaultToolsOnDatabase;

        try {
            allDefaultToolsOnDatabase = llmToolDao.findAllDefaultTools();
        } catch (SecSignException e) {
            throw new ServiceException("Could not get default LLM tools from database", e);
        }
        for (LlmTool defaultTool : allDefaultToolsOnDatabase) {
            if (!defaultToolNames.contains(defaultTool.getName())) {

                try {
                    // The tool's chatbot links are deleted before the tool row; a failure between
                    // the two leaves the tool without its links.
                    chatbotToolDao.deleteTool(defaultTool.getId());
                } catch (SecSignException e) {
                    throw new ServiceException("Error while trying to delete ChatbotTool for llmToolId " + defaultTool.getId(), e);
                }

                try {
                    llmToolDao.deleteTool(defaultTool.getId());
                } catch (SecSignException e) {
                    throw new ServiceException("Error while trying to delete default LLM tool", e);
                }
            }
        }
    }

    private void createOrUpdateDefaultToolInDatabase(@NotNull Long orgId, @NotNull LlmTool defaultTool,
                                                    @NotNull Set<Long> chatbotIds, @NotNull List<ChatbotTool> chatbotTools)
                                                                                        throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.createOrUpdateDefaultToolInDatabase: orgId must not be null");
        Objects.requireNonNull(defaultTool, "ToolService.createOrUpdateDefaultToolInDatabase: defaultTool must not be null");
        Objects.requireNonNull(chatbotIds, "ToolService.createOrUpdateDefaultToolInDatabase: chatbotIds must not be null");

        LlmTool toolQuery = new LlmTool();
        toolQuery.setOrgId(orgId);
        toolQuery.setName(defaultTool.getName());
        LlmTool toolOnDatabase;

        try {
            // The match uses org id and name, so each org has its own row for a default tool.
            toolOnDatabase = llmToolDao.findMatchingTool(toolQuery);
        } catch (SecSignException e) {
            throw new ServiceException("Could not check default tool with name " + defaultTool.getName(), e);
        }

        if (toolOnDatabase == null) {
            // A new tool is linked to every chatbot of the org, while an existing one only gets
            // links for chatbots that lack them.
            createDefaultTool(defaultTool, chatbotIds);
        }
        else {
            updateDefaultTool(defaultTool, toolOnDatabase);
            addChatbotToolsIfMissing(toolOnDatabase.getId(), chatbotIds, chatbotTools);
        }
    }

    private void createDefaultTool(@NotNull LlmTool defaultTool, @NotNull Set<Long> chatbotIds) throws ServiceException {
        Objects.requireNonNull(defaultTool, "ToolService.createDefaultTool: defaultTool must not be null");
        Objects.requireNonNull(chatbotIds, "ToolService.createDefaultTool: chatbotIds must not be null");

        try {
            llmToolDao.insert(defaultTool);
        } catch (SecSignException e) {
            throw new ServiceException("Could not create default tool with name " + defaultTool.getName(), e);
        }

        try {
            // Uses the id of the tool just inserted to link it to each given chatbot.
            chatbotToolDao.createToolForChatbots(defaultTool.getId(), chatbotIds);
        } catch (SecSignException e) {
            throw new ServiceException("Could not create ChatbotTool for tool " + defaultTool.getName(), e);
        }
    }

    private void updateDefaultTool(@NotNull LlmTool defaultTool, @NotNull LlmTool toolInDatabase) throws ServiceException {
        Objects.requireNonNull(defaultTool, "ToolService.updateDefaultTool: defaultTool must not be null");
        Objects.requireNonNull(toolInDatabase, "ToolService.updateDefaultTool: toolInDatabase must not be null");

        // Nothing is written when the stored description already equals the default one.
        if (Objects.equals(defaultTool.getDescription(), toolInDatabase.getDescription())) return;

        try {
            // The update is addressed by tool name, not by id or org.
            llmToolDao.updateToolDescription(defaultTool.getName(), defaultTool.getDescription());
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to update tool with name " + defaultTool.getName(), e);
        }
    }

    private void addChatbotToolsIfMissing(@NotNull Long llmToolId, @NotNull Set<Long> chatbotIds,
                                                 List<ChatbotTool> chatbotTools) throws ServiceException {
        Objects.requireNonNull(llmToolId, "ToolService.addChatbotToolsIfMissing: llmToolId must not be null");
        Objects.requireNonNull(chatbotIds, "ToolService.addChatbotToolsIfMissing: chatbotIds must not be null");


        // For tool 5 with links to chatbots 1 and 3 and org chatbots {1, 2, 3}, only chatbot 2
        // gets a new link; the DAO is called even when nothing is missing, with an empty set.
        Set<Long> chatbotIdsForTool = chatbotTools.stream().filter(ct -> ct.getLlmToolId().equals(llmToolId))
                .map(ChatbotTool::getChatbotId).collect(Collectors.toSet());

        Set<Long> chatbotIdsLackingTool = chatbotIds.stream().filter(id -> !chatbotIdsForTool.contains(id))
                .collect(Collectors.toSet());

        try {
            chatbotToolDao.createToolForChatbots(llmToolId, chatbotIdsLackingTool);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to add missing tools to chatbots", e);
        }
    }

    @NotNull
    private static List<ManualTool> defaultTools() {
        // Builds new adapter instances on each call; this order decides which adapter
        // findAdapterForTool picks when two names differ only in case.
        return Arrays.asList(new DefaultToolOne(), new DefaultToolTwo(), new DefaultToolThree(),
                new ManualQueryTool(), new DefaultToolFour(), new DefaultToolFive(), new EmailSearchTool());
    }

    @NotNull
    private static ManualTool findAdapterForTool(LlmTool t) throws ServiceException {

        // Names are compared ignoring case, unlike the exact-name map lookup in
        // LlmService.callTools.
        return defaultTools().stream().filter(adapter -> adapter.getName().equalsIgnoreCase(t.getName())).findFirst()
                             .orElseThrow(() -> new ServiceException("Got LlmTool with name " +
                                     t.getName() + " but found no matching LlmToolAdapter"));
    }

    public long deleteToolsForOrg(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.deleteToolsForOrg: orgId must not be null");

        // A query object with only the org id set selects every tool of that org.
        LlmTool toolQuery = new LlmTool();
        toolQuery.setOrgId(orgId);

        List<LlmTool> matchingTools;
        try {
            matchingTools = llmToolDao.findMatchingTools(toolQuery);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get Tools of org to delete", e);
        }

        try {
            // Links are removed first, for the tools found above; the value returned is the number
            // of deleted tool rows reported by the DAO.
            chatbotToolDao.deleteToolsByOrgId(orgId, matchingTools);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to delete ChatbotTools by orgId " + orgId, e);
        }

        try {
            return llmToolDao.deleteMatchingTools(toolQuery);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to delete LlmTools for OrgId " + orgId, e);
        }
    }
}
