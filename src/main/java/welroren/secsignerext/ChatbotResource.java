package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the REST API endpoints to manage the chatbots of the current organization
 * ({@code /rest/ai/v1/Chatbot}), handed on to {@link ChatbotService}: GET lists them, POST creates
 * or updates the chatbots of its JSON array body.
 */
public class ChatbotResource extends AbstractRestResource2 {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException {
        if (getRequestType() == 0) {
            // Check user permission
            if (!hasPermission("welroren.secsignid.rest.ai.v1.Chatbot.getChatbots")) {
                throw new WorkflowException("User " + session.getUserName() + " is not allowed to get the chatbot list", 403);
            }
            responseData = toChatbotMap(ServiceLocator.getInstance().getChatbotService().getAllChatbots(getOrgId()));
        } else {
            throw methodNotAllowed();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException {
        if (getRequestType() == 0) {
            // Check user permission
            if (!hasPermission("welroren.secsignid.rest.ai.v1.Chatbot.updateChatbots")) {
                throw new WorkflowException("User " + session.getUserName() + " is not allowed to update chatbots", 403);
            }
            // Create or update the chatbots of the body
            List<ChatbotRequestTO> chatbots = new ArrayList<>();
            for (Map<String, Object> item : getBodyList()) {
                chatbots.add(TransferObject.fillFromMap(item, new ChatbotRequestTO()));
            }
            ChatbotService service = ServiceLocator.getInstance().getChatbotService();
            service.createOrUpdateChatbots(getOrgId(), getUserId().getId(), chatbots);
            responseData = toChatbotMap(service.getAllChatbots(getOrgId()));
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * The chatbots by their ID, each with its fields and tools.
     */
    @NotNull
    private static Map<String, Object> toChatbotMap(@NotNull List<ChatbotTO> chatbots) {
        Map<String, Object> chatbotListMap = new LinkedHashMap<>();
        for (ChatbotTO chatbot : chatbots) {
            chatbotListMap.put(chatbot.getId().toString(), TransferObject.toMap(chatbot, false));
        }
        return chatbotListMap;
    }
}
