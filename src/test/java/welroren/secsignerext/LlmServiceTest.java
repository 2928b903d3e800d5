/*
 * Runs LlmService and ChatbotService against PersistenceTest's embedded database and a local HTTP
 * server that imitates an OpenAI-style chat completions endpoint. The stub chooses its answer from
 * the request body alone, so the number of tool results already in a request steers the
 * conversation. Every body is recorded in the shared requests list, which tests read by index, so
 * a test that adds requests has to trim them afterwards. A provider row for org 5 pointing at the
 * stub is inserted once and its id is shared, while services are resolved afresh on each call over
 * the shared connection.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.LlmTool;
import welroren.ai.bo.PromptRoleType;

/** A chat goes to the org's LLM provider, follows its tool call and stores every round; the chatbots the chatbot resource serves. */
class LlmServiceTest {

	@TempDir
	static Path dir;
	static HttpServer provider;
	static final List<String> requests = new ArrayList<>();
	static Long providerId;

	@BeforeAll
	static void open() throws Exception {
		// PersistenceTest keeps its directory and connection in static fields; they are pointed at
		// this class's temp dir before open, and close at the end releases them.
		PersistenceTest.dir = dir;
		PersistenceTest.open();
		// an OpenAI-compatible endpoint: asks for the tool first, then answers with its result
		provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		provider.createContext("/v1/chat/completions", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(body);
			// Three answers, chosen by the body. A body naming Rome with exactly one tool message
			// (split gives 2 parts) gets a second tool call, for Rome. Any other body with a tool
			// message gets the final answer with usage. A body without a tool message gets the
			// first call, for Bonn. Example: the Bonn-only question gets the Bonn call and then
			// the final answer, which makes two requests.
			String answer = body.contains("Rome") && body.split("\"role\":\"tool\"", -1).length == 2
					? "{\"choices\":[{\"finish_reason\":\"tool_calls\",\"message\":{\"role\":\"assistant\",\"content\":null,\"tool_calls\":[{\"id\":\"c2\",\"type\":\"function\",\"function\":{\"name\":\"weather\",\"arguments\":\"{\\\"city\\\":\\\"Rome\\\"}\"}}]}}]}"
					: body.contains("\"role\":\"tool\"")
					? "{\"choices\":[{\"finish_reason\":\"stop\",\"message\":{\"role\":\"assistant\",\"content\":\"The weather is sunny\"}}],\"usage\":{\"prompt_tokens\":9,\"completion_tokens\":4}}"
					: "{\"choices\":[{\"finish_reason\":\"tool_calls\",\"message\":{\"role\":\"assistant\",\"content\":null,\"tool_calls\":[{\"id\":\"c1\",\"type\":\"function\",\"function\":{\"name\":\"weather\",\"arguments\":\"{\\\"city\\\":\\\"Bonn\\\"}\"}}]}}]}";
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count, so the whole body is
			// declared.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		provider.start();
		LlmProvider p = new LlmProvider();
		p.setOrgId(5L);
		p.setName("local");
		p.setModel("m1");
		p.setUrl("http://127.0.0.1:" + provider.getAddress().getPort() + "/v1");
		// Set to 2, the number of tool rounds that the Bonn-and-Rome conversation goes through.
		p.setToolCallLimit(2);
		service(LlmProviderRepository.class).insert(p);
		// The id is assigned by insert; the provider belongs to org 5 only.
		providerId = p.getId();
	}

	@AfterAll
	static void close() {
		provider.stop(0);
		PersistenceTest.close();
	}

	@SuppressWarnings("unchecked")
	static <T> T service(Class<T> type) throws Exception {
		DependencyRegistry reg = new DependencyRegistry();
		reg.registerInstance(Connection.class, PersistenceTest.con);
		return (T) new DependencyResolver("test", List.of(reg)).resolve(type);
	}

	/**
	 * A tool named weather with one required string parameter, city; its handler returns "sunny in
	 * " plus the city, which the follow-up request must then contain.
	 */
	static ManualTool weather() {
		return new ManualTool() {
			public String getName() { return "weather"; }
			public String getDescription() { return "weather of a city"; }
			public List<ToolParameter> getParameters() { return List.of(new ToolParameter("city", "the city", ParamType.STRING, true)); }
			public Function<ManualQuery, String> getHandler() { return q -> "sunny in " + q.getCriteria().get("city"); }
		};
	}

	static LlmRequest request(String text) {
		// The first test reads the stored messages back by this request's getPromptId.
		return new LlmRequest(7L, List.of(new PromptRequestMessage(PromptRoleType.Role.USER, text)), 0.5);
	}

	@Test
	void toolCallIsFollowedAndEveryRoundStored() throws Exception {
		LlmRequest request = request("How is the weather in Bonn?");
		LlmInvocation answer = service(LlmService.class).generateChat(5L, 7L, providerId, request, List.of(weather()), List.of());
		assertEquals("The weather is sunny", answer.getContent());
		// Two requests were sent: the first was answered with the Bonn tool call, and the second
		// carried the tool result and got the final text.
		assertEquals(2, requests.size());
		assertTrue(requests.get(1).contains("sunny in Bonn"), requests.get(1));
		assertTrue(requests.get(0).contains("\"tool_choice\":\"auto\""));
		// Exactly one stored message row belongs to this prompt id.
		assertEquals(1, service(PromptMessageRepository.class).findByPromptIds(Set.of(request.getPromptId())).size());
	}

	/** A second tool round gives its tool the user's question too, not the first tool's result. */
	@Test
	void secondToolRoundGetsTheUsersQuestion() throws Exception {
		List<String> questions = new ArrayList<>();
		ManualTool tool = new ManualTool() {
			public String getName() { return "weather"; }
			public String getDescription() { return "weather of a city"; }
			public List<ToolParameter> getParameters() { return List.of(new ToolParameter("city", "the city", ParamType.STRING, true)); }
			public Function<ManualQuery, String> getHandler() { return q -> { questions.add(q.getQuestion()); return "sunny in " + q.getCriteria().get("city"); }; }
		};
		// Records how many bodies were already present, so the finally block drops only the ones
		// this test added; the first test relies on its own requests being at index 0 and 1.
		int before = requests.size();
		try {
			LlmInvocation answer = service(LlmService.class).generateChat(5L, 7L, providerId, request("How is the weather in Bonn and Rome?"), List.of(tool), List.of());
			assertEquals("The weather is sunny", answer.getContent());
			// The first request has no tool message, so the stub asks for Bonn; the second has one
			// and names Rome, so it asks for Rome; the third has two and gets the final answer.
			// The handler therefore runs twice, and each time receives the original question.
			assertEquals(List.of("How is the weather in Bonn and Rome?", "How is the weather in Bonn and Rome?"), questions);
		} finally {
			requests.subList(before, requests.size()).clear();
		}
	}

	@Test
	void unknownProviderAndBlacklistedPromptAreRefused() throws Exception {
		LlmService svc = service(LlmService.class);
		// Org 6 does not own the provider, which was inserted for org 5, so the call is refused.
		assertThrows(ServiceException.class, () -> svc.generateChat(6L, 7L, providerId, request("hi"), List.of(), List.of()));
		// Same org and provider as the successful chats; only the prompt text differs, and it is
		// refused as blacklisted.
		assertThrows(ServiceException.class, () -> svc.generateChat(5L, 7L, providerId, request("compare with DocuSign"), List.of(), List.of()));
	}

	/** The chatbot resource's operations: chatbots are created, listed and updated through ChatbotService; a second chatbot of a name in use, in any case, is refused. */
	@Test
	void chatbotsAreCreatedListedAndUpdated() throws Exception {
		ChatbotService svc = service(ChatbotService.class);
		ChatbotRequestTO bot = new ChatbotRequestTO();
		bot.setName("Helper");
		bot.setLlmProviderId(providerId);
		svc.createOrUpdateChatbots(5L, 7L, List.of(bot));
		List<ChatbotTO> all = svc.getAllChatbots(5L);
		assertEquals(1, all.size());
		// The copy constructor carries the listed chatbot's id, so the second call updates it
		// instead of creating a new one.
		ChatbotRequestTO update = new ChatbotRequestTO(all.get(0));
		update.setSystemPrompt("Answer briefly");
		svc.createOrUpdateChatbots(5L, 7L, List.of(update));
		assertEquals("Answer briefly", svc.getAllChatbots(5L).get(0).getSystemPrompt());
		ChatbotRequestTO clash = new ChatbotRequestTO();
		clash.setName("helper");
		clash.setLlmProviderId(providerId);
		// "helper" differs from "Helper" only in case, yet it clashes: the call gives 409, and the
		// org still has one chatbot.
		assertEquals(409, assertThrows(WorkflowException.class, () -> svc.createOrUpdateChatbots(5L, 7L, List.of(clash))).getHttpStatus());
		assertEquals(1, svc.getAllChatbots(5L).size());
	}

	/** A chatbot's update stores the settings it gives each of the org's tools. */
	@Test
	void chatbotUpdateStoresItsToolSettings() throws Exception {
		LlmTool tool = new LlmTool();
		// A tool of org 6, so the org 6 chatbot lists it, apart from the org 5 chatbots of the
		// earlier test.
		tool.setOrgId(6L);
		tool.setName("weather");
		tool.setDefinition("{}");
		service(LlmToolRepository.class).insert(tool);
		ChatbotService svc = service(ChatbotService.class);
		ChatbotRequestTO bot = new ChatbotRequestTO();
		bot.setName("Forecaster");
		bot.setLlmProviderId(providerId);
		svc.createOrUpdateChatbots(6L, 7L, List.of(bot));
		ChatbotRequestTO update = new ChatbotRequestTO(svc.getAllChatbots(6L).get(0));
		// get(0) is org 6's only tool; its settings string must come back unchanged from
		// getChatbotInOrg.
		update.getTools().get(0).setSettings("{\"city\":\"Bonn\"}");
		svc.createOrUpdateChatbots(6L, 7L, List.of(update));
		assertEquals("{\"city\":\"Bonn\"}", svc.getChatbotInOrg(6L, 7L, update.getId()).getTools().get(0).getSettings());
	}
}
