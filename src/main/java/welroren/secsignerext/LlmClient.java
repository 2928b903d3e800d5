/*
 * Turns an LlmRequest into a chat completions request body, sends it by POST to the provider's
 * address and maps the JSON answer to an LlmResponse. generate writes the model, temperature, user
 * tag, messages, optional tools and tool choice, and an optional response format. toolsJson turns
 * each ManualTool into a function schema. toResponse reads the token counts and each choice's
 * message and tool calls. A status other than 200, an I/O failure, a parse failure or an interrupt
 * all end in a ServiceException.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sends chat requests to an LLM provider's OpenAI-compatible API ({@code POST {url}/chat/completions})
 * and reads its choices, tool calls and token counts.
 */
public class LlmClient {

    /**
     * One HttpClient shared by every LlmClient, so connections are reused across calls;
     * java.net.http.HttpClient may be used from many threads.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @NotNull
    private final LlmProviderTO provider;

    /**
     * Package-private; LlmClientFactory creates instances only after checking that the provider
     * has an API address.
     */
    LlmClient(@NotNull LlmProviderTO provider) {
        this.provider = provider;
    }

    /**
     * @param promptId the id the request is stored under, sent as the request's user tag
     * @param tools the tools the LLM may call; none are offered if empty
     * @throws ServiceException if the provider cannot be reached or answers with an error
     */
    @NotNull
    public LlmResponse generate(@NotNull Long promptId, @NotNull LlmRequest request, @NotNull List<ManualTool> tools) throws ServiceException {
        JsonObject body = new JsonObject();
        // The request's model wins; the provider's model is only the fallback, so a request
        // without a model and a provider set to "m1" sends "m1".
        body.put("model", new JsonValue(request.getModel() != null ? request.getModel() : provider.getModel()));
        body.put("temperature", new JsonValue(request.getTemperature()));
        // For prompt id 42 this sends "prompt-42", which ties the provider-side request to the
        // stored prompt.
        body.put("user", new JsonValue("prompt-" + promptId));
        CasJsonArray messages = new CasJsonArray();
        for (PromptRequestMessage m : request.getMessages()) {
            JsonObject message = new JsonObject();
            message.put("role", new JsonValue(m.getRole()));
            message.put("content", new JsonValue(m.getContent()));
            // A tool result must name the id of the call it answers, or the provider cannot match
            // it to the assistant's tool call.
            if (m instanceof ToolCallResult) {
                message.put("tool_call_id", new JsonValue(((ToolCallResult) m).getToolCallId()));
            }
            // Only messages that carry tool calls get a tool_calls array, each call written as id,
            // type and function with name and arguments.
            if (m.getToolCalls() != null) {
                CasJsonArray calls = new CasJsonArray();
                for (ToolCallDetails call : m.getToolCalls()) {
                    JsonObject function = new JsonObject();
                    function.put("name", new JsonValue(call.getName()));
                    function.put("arguments", new JsonValue(call.getArguments()));
                    JsonObject c = new JsonObject();
                    c.put("id", new JsonValue(call.getId()));
                    c.put("type", new JsonValue(call.getType()));
                    c.put("function", function);
                    calls.add(c);
                }
                message.put("tool_calls", calls);
            }
            messages.add(message);
        }
        body.put("messages", messages);
        // Tools and tool_choice are sent only together, so a tool choice set on a request with no
        // tools is dropped; the choice is the enum name in lower case.
        if (!tools.isEmpty()) {
            body.put("tools", toolsJson(tools));
            if (request.getToolChoice() != null) {
                body.put("tool_choice", new JsonValue(request.getToolChoice().name().toLowerCase(Locale.ROOT)));
            }
        }
        if (request.getResponseFormat() != null) {
            JsonObject format = new JsonObject();
            // The enum name in lower case, so JSON_OBJECT is sent as "json_object".
            format.put("type", new JsonValue(request.getResponseFormat().name().toLowerCase(Locale.ROOT)));
            body.put("response_format", format);
        }
        // Trailing slashes are stripped first, so an address ending in "/v1/" or "/v1//" becomes
        // ".../v1/chat/completions" without a doubled slash.
        HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(provider.getUrl().replaceAll("/+$", "") + "/chat/completions"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // With no key, the request goes out with no Authorization header.
        if (!StringUtils.isEmpty(provider.getApiKey())) {
            http.header("Authorization", "Bearer " + provider.getApiKey());
        }
        Map<String, Object> answer;
        try {
            HttpResponse<String> response = HTTP.send(http.build(), HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success; any other status, even another 2xx, fails with the
            // response body in the message.
            if (response.statusCode() != 200) {
                throw new ServiceException("The LLM provider " + provider.getName() + " answered " + response.statusCode() + ": " + response.body());
            }
            answer = JsonParser.parse(response.body()).toMap();
        } catch (IOException | JsonParseException e) {
            throw new ServiceException("The LLM provider " + provider.getName() + " could not be asked: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new ServiceException("Interrupted while waiting for the LLM provider " + provider.getName(), e);
        }
        return toResponse(answer);
    }

    @NotNull
    private static CasJsonArray toolsJson(@NotNull List<ManualTool> tools) {
        // Each parameter becomes a schema property whose type is its enum name in lower case;
        // required names are collected as the properties are built, and the required array is
        // written even when it is empty.
        CasJsonArray result = new CasJsonArray();
        for (ManualTool tool : tools) {
            JsonObject properties = new JsonObject();
            CasJsonArray required = new CasJsonArray();
            for (ToolParameter p : tool.getParameters()) {
                JsonObject property = new JsonObject();
                property.put("type", new JsonValue(p.getType().name().toLowerCase(Locale.ROOT)));
                property.put("description", new JsonValue(p.getDescription()));
                properties.put(p.getName(), property);
                if (p.isRequired()) {
                    required.add(new JsonValue(p.getName()));
                }
            }
            JsonObject parameters = new JsonObject();
            parameters.put("type", new JsonValue("object"));
            parameters.put("properties", properties);
            parameters.put("required", required);
            JsonObject function = new JsonObject();
            function.put("name", new JsonValue(tool.getName()));
            function.put("description", new JsonValue(tool.getDescription()));
            function.put("parameters", parameters);
            JsonObject entry = new JsonObject();
            entry.put("type", new JsonValue("function"));
            entry.put("function", function);
            result.add(entry);
        }
        return result;
    }

    @NotNull
    private static LlmResponse toResponse(@NotNull Map<String, Object> answer) {
        LlmResponse result = new LlmResponse();
        // Token counts are read from usage; reasoning tokens sit one level deeper, under
        // completion_tokens_details.
        Map<String, Object> usage = MapUtil.getMap(answer, "usage");
        result.setPromptTokens(MapUtil.getLong(usage, "prompt_tokens"));
        result.setCompletionTokens(MapUtil.getLong(usage, "completion_tokens"));
        result.setReasoningTokens(MapUtil.getLong(MapUtil.getMap(usage, "completion_tokens_details"), "reasoning_tokens"));
        List<Map<String, Object>> choices = MapUtil.getList(answer, "choices");
        // An answer without choices yields a response with token counts but no messages.
        for (Map<String, Object> choice : choices == null ? List.<Map<String, Object>>of() : choices) {
            Map<String, Object> message = MapUtil.getMap(choice, "message");
            ResponseMessageTO to = new ResponseMessageTO();
            to.setRole(MapUtil.getString(message, "role"));
            to.setContent(MapUtil.getString(message, "content"));
            to.setFinishReason(MapUtil.getString(choice, "finish_reason"));
            List<Map<String, Object>> calls = MapUtil.getList(message, "tool_calls");
            // Tool calls are set only when the message has them, so a plain text answer keeps the
            // default value.
            if (calls != null) {
                List<ToolCallDetails> toolCalls = new ArrayList<>();
                for (Map<String, Object> call : calls) {
                    Map<String, Object> function = MapUtil.getMap(call, "function");
                    toolCalls.add(new ToolCallDetails(MapUtil.getString(call, "id"), MapUtil.getString(call, "type"),
                            MapUtil.getString(function, "name"), MapUtil.getString(function, "arguments")));
                }
                to.setToolCalls(toolCalls);
            }
            result.getMessages().add(to);
        }
        return result;
    }
}
