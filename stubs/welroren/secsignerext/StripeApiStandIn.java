package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Stripe API (https://api.stripe.com), which can't be used here. It answers the
 * calls StripeApi makes (customers, checkout and billing-portal sessions, subscriptions, invoices,
 * invoice items, products, payment intents and methods, the invoice and balance lists) from what
 * it is sent, and nothing is ever paid: checkout sessions stay open and unpaid, invoices open,
 * paying an invoice is declined, and a change of {@code status}, {@code payment_status} or
 * {@code paid} is refused as Stripe refuses a parameter it does not know (400). The invoice list
 * lists the invoices made here. An object it did not make is unknown to it (404), as to Stripe.
 * A request without a secret key (sk_test_... or sk_live_...) is refused as Stripe refuses it.
 * Start it with {@code java -cp target/security.jar welroren.secsignerext.StripeApiStandIn <port>}
 * and set {@code stripeApiUrl=http://127.0.0.1:<port>}.
 */
public final class StripeApiStandIn {

	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	/** The objects made here, by their id. */
	private static final Map<String, Map<String, Object>> OBJECTS = new ConcurrentHashMap<>();

	private StripeApiStandIn() {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
		start(port);
		System.out.println("Stripe API stand-in on http://127.0.0.1:" + port + " (nothing is paid)");
	}

	/** Starts the stand-in on the port of this machine. */
	@NotNull
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StripeApiStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
		// /v1/<kind>[/<id>[/<action>]]; checkout and billing-portal sessions have "sessions" after the kind
		String[] p = path.substring(1).replaceFirst("^(v1/(checkout|billing_portal))/sessions", "$1").split("/");
		// The billing portal's page: there is nothing to manage, it sends the user back.
		if (p.length == 2 && "portal".equals(p[0]) && OBJECTS.containsKey(p[1])) {
			exchange.getResponseHeaders().add("Location", String.valueOf(OBJECTS.get(p[1]).get("return_url")));
			exchange.sendResponseHeaders(303, -1);
			exchange.close();
			return;
		}
		if (!hasSecretKey(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, error("invalid_request_error", null, null, "Invalid API Key provided."));
			return;
		}
		String kind = p.length > 1 ? p[1] : "";
		String id = p.length > 2 ? p[2] : null;
		Map<String, Object> answer;
		String refused = "POST".equals(method) && id != null ? firstOf(form, "status", "payment_status", "paid") : null;
		if (refused != null) {
			send(exchange, 400, error("invalid_request_error", "parameter_unknown", refused, "Received unknown parameter: " + refused));
			return;
		} else if ("GET".equals(method) && id == null && ("invoices".equals(kind) || "balance_transactions".equals(kind))) {
			answer = object(null, "list");
			answer.put("data", "invoices".equals(kind) ? listInvoices(query) : new ArrayList<>());
			answer.put("has_more", false);
		} else if ("POST".equals(method) && id == null) {
			answer = create(kind, form, base);
		} else if (id != null && p.length == 4 && "POST".equals(method) && "invoices".equals(kind) && "pay".equals(p[3])) {
			send(exchange, 402, error("card_error", "card_declined", null, "Your card was declined."));
			return;
		} else if (id != null) {
			answer = find(id, p.length == 4 ? p[3] : null, method, form);
		} else {
			answer = null;
		}
		if (answer == null) {
			send(exchange, 404, error("invalid_request_error", "resource_missing", null, "Unrecognized request URL (" + method + ": " + path + ")."));
		} else {
			send(exchange, 200, answer);
		}
	}

	/** A new object of the kind, from the form fields sent; null for a customer not made here. */
	private static Map<String, Object> create(String kind, Map<String, String> form, String base) {
		if (form.containsKey("customer") && !OBJECTS.containsKey(form.get("customer"))) {
			return null;
		}
		Map<String, Object> created;
		switch (kind) {
			case "customers":
				created = object("cus_", "customer");
				created.put("email", form.get("email"));
				break;
			case "checkout":
				created = object("cs_", "checkout.session");
				created.put("mode", form.get("mode"));
				created.put("customer", form.get("customer"));
				created.put("success_url", form.get("success_url"));
				created.put("cancel_url", form.get("cancel_url"));
				created.put("status", "open");
				created.put("payment_status", "unpaid");
				created.put("url", form.get("cancel_url"));
				Map<String, Object> lineItems = object(null, "list");
				lineItems.put("data", new ArrayList<>());
				created.put("line_items", lineItems);
				break;
			case "billing_portal":
				created = object("bps_", "billing_portal.session");
				created.put("customer", form.get("customer"));
				created.put("return_url", form.get("return_url"));
				created.put("url", base + "/portal/" + created.get("id"));
				break;
			case "invoices":
				created = invoice(object("in_", "invoice"));
				created.put("customer", form.get("customer"));
				created.put("status", "draft");
				break;
			case "invoiceitems":
				created = object("ii_", "invoiceitem");
				created.put("customer", form.get("customer"));
				created.put("invoice", form.get("invoice"));
				created.put("quantity", form.get("quantity"));
				break;
			case "products":
				created = object("prod_", "product");
				created.put("name", form.get("name"));
				created.put("metadata", new LinkedHashMap<>());
				break;
			default:
				return null;
		}
		OBJECTS.put((String) created.get("id"), created);
		return created;
	}

	/** The object of that id made here, changed as the request asks; null (unknown, as Stripe answers 404) for any other id. */
	private static Map<String, Object> find(String id, String action, String method, Map<String, String> form) {
		Map<String, Object> found = OBJECTS.get(id);
		if (found == null) {
			return null;
		}
		if ("DELETE".equals(method)) {
			found.put("status", "canceled");
		} else if ("finalize".equals(action)) {
			found.put("status", "open");
		} else if ("POST".equals(method)) {
			for (Map.Entry<String, String> field : form.entrySet()) {
				if (!field.getKey().contains("[")) {
					found.put(field.getKey(), field.getValue());
				}
			}
		}
		return found;
	}

	/** The invoices made here of the customer, status and creation time range the query asks for, newest first. */
	private static List<Map<String, Object>> listInvoices(Map<String, String> query) {
		List<Map<String, Object>> invoices = new ArrayList<>();
		for (Map<String, Object> held : OBJECTS.values()) {
			long created = (Long) held.getOrDefault("created", 0L);
			if ("invoice".equals(held.get("object"))
					&& (!query.containsKey("customer") || query.get("customer").equals(held.get("customer")))
					&& (!query.containsKey("status") || query.get("status").equals(held.get("status")))
					&& (!query.containsKey("created[gte]") || created >= Long.parseLong(query.get("created[gte]")))
					&& (!query.containsKey("created[lte]") || created <= Long.parseLong(query.get("created[lte]")))) {
				invoices.add(held);
			}
		}
		invoices.sort(Comparator.comparing((Map<String, Object> invoice) -> (Long) invoice.get("created")).reversed());
		return invoices;
	}

	/** The first of the names that the form holds, or null. */
	private static String firstOf(Map<String, String> form, String... names) {
		for (String name : names) {
			if (form.containsKey(name)) {
				return name;
			}
		}
		return null;
	}

	private static Map<String, Object> invoice(Map<String, Object> invoice) {
		invoice.put("created", System.currentTimeMillis() / 1000L);
		invoice.put("status", "open");
		invoice.put("paid", false);
		invoice.put("amount_paid", 0);
		Map<String, Object> payments = object(null, "list");
		payments.put("data", new ArrayList<>());
		invoice.put("payments", payments);
		Map<String, Object> lines = object(null, "list");
		lines.put("data", new ArrayList<>());
		invoice.put("lines", lines);
		return invoice;
	}

	private static Map<String, Object> object(String idPrefix, String type) {
		Map<String, Object> object = new LinkedHashMap<>();
		if (idPrefix != null) {
			object.put("id", idPrefix + "standin" + NEXT_ID.getAndIncrement());
		}
		object.put("object", type);
		return object;
	}

	private static Map<String, Object> error(String type, String code, String param, String message) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("type", type);
		error.put("code", code);
		if (param != null) {
			error.put("param", param);
		}
		error.put("message", message);
		return Map.of("error", error);
	}

	/** Stripe's Basic authentication: a secret key as user name, no password. */
	private static boolean hasSecretKey(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		return (user.startsWith("sk_test_") || user.startsWith("sk_live_")) && user.endsWith(":");
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
		byte[] body = JsonUtil.toJson(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
