package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The routing table: picks the handler of a request by its path.
 * <ul>
 * <li>REST resources, {@code /rest/<area>/v<N>/[ui/]<Resource>/...}, by the key
 * {@code <area>.v<N>.<Resource>} that their permission keys
 * {@code welroren.secsignid.rest.<area>.v<N>.<Resource>.<op>} carry ({@code v<N>.<Resource>} for
 * {@code /rest/v<N>/<Resource>});</li>
 * <li>handlers reached by a prefix of the resource name or of the path (e.g.
 * {@code OpenIDIdentityBroker});</li>
 * <li>all other paths are static files from {@code www/secsignid/}, served by
 * {@link HttpExchange} itself; an unknown path answers 404.</li>
 * </ul>
 * A handler joins the table with {@link #addResource} or {@link #addPrefix}, in the static block
 * below.
 */
public final class HttpExchangeFactory {

	/** Builds the handler of a request from the exchange that has read it. */
	public interface Route {
		@NotNull
		HttpExchange create(@NotNull HttpExchange exchange) throws Exception;
	}

	private static final Pattern REST_PATH = Pattern.compile("^/rest/(?:([^/]+)/)?(v\\d+)/(?:ui/)?([^/]+)");

	private static final Map<String, Route> RESOURCES = new ConcurrentHashMap<>();
	private static final Map<String, Route> PREFIXES = new ConcurrentHashMap<>();

	static {
		// Handlers join here, e.g. addResource("signatureportal.v1.Workflow", ...).
		addResource("v1.ComponentCatalog", e -> BaseRequestHandler.create(ComponentCatalogResource::new, e));
		addPrefix("/soap", SoapExchange::new);
		addPrefix("/ocsp", OcspExchange::new);
		addResource("custom.v1.Color", e -> BaseRequestHandler.create(ThemeColorsHandler::new, e));
		addResource("custom.v1.Text", e -> BaseRequestHandler.create(ThemeTextsHandler::new, e));
		addResource("login.v1.Start", e -> BaseRequestHandler.create(LoginStartStep::new, e));
		addResource("login.v1.Password", e -> BaseRequestHandler.create(PasswordLoginHandler::new, e));
		addResource("login.v1.Login", e -> BaseRequestHandler.create(() -> new PageHandler(LoginPage::new, LoginStepBase.LOGIN_SESSION_TYPES), e));
		addResource("v1.Dashboard", e -> BaseRequestHandler.create(() -> new PageHandler(BasePage::new, LoginStepBase.DASHBOARD_SESSION_TYPES), e));
	}

	private HttpExchangeFactory() {
	}

	/**
	 * @param key {@code <area>.v<N>.<Resource>} or {@code v<N>.<Resource>}
	 */
	public static void addResource(@NotNull String key, @NotNull Route route) {
		RESOURCES.put(key, route);
	}

	/**
	 * @param prefix start of a REST resource name or of a path
	 */
	public static void addPrefix(@NotNull String prefix, @NotNull Route route) {
		PREFIXES.put(prefix, route);
	}

	/**
	 * @return the REST key of the path, or null if it is no REST resource path
	 */
	@Nullable
	static String resourceKey(@NotNull String path) {
		Matcher m = REST_PATH.matcher(path);
		if (!m.find()) {
			return null;
		}
		return (m.group(1) == null ? "" : m.group(1) + ".") + m.group(2) + "." + m.group(3);
	}

	@Nullable
	private static Route findRoute(@NotNull String path) {
		String key = resourceKey(path);
		Route route = key == null ? null : RESOURCES.get(key);
		if (route != null) {
			return route;
		}
		String name = key == null ? path : key.substring(key.lastIndexOf('.') + 1);
		String best = null;
		for (String prefix : PREFIXES.keySet()) {
			if ((name.startsWith(prefix) || path.startsWith(prefix)) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best == null ? null : PREFIXES.get(best);
	}

	/**
	 * @return the handler of the request read by the exchange
	 */
	@NotNull
	public static HttpExchange create(@NotNull HttpExchange exchange) {
		String path = exchange.getTarget() == null ? "/" : exchange.getTarget().getPath();
		Route route = findRoute(path);
		if (route == null) {
			return exchange;
		}
		try {
			return route.create(exchange);
		} catch (Exception e) {
			Logger.error(e, "Could not create the handler for " + path);
			exchange.sendError(500, "The request could not be handled.", false);
			return exchange;
		}
	}
}
