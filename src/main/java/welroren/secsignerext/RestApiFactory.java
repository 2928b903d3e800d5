package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the Swagger 2.0 description of a REST API: one path per resource, named after the last
 * part of the resource name (for example {@code welroren.secsignid.rest.v1.Device} gives
 * {@code /Device}).
 */
public final class RestApiFactory {

	private RestApiFactory() {
	}

	/**
	 * @param handler the request asking for the description
	 * @param context the context of that request
	 * @param title the API's title
	 * @param description the API's description, or null for none
	 * @param version the API's version
	 * @param basePath the path all resources of the API start with
	 * @param resources the full names of the API's resources
	 * @return the description as a JSON map
	 */
	@NotNull
	public static Map<String, Object> create(@NotNull LoginStepBase handler, @NotNull RequestContext context,
			@NotNull String title, @Nullable String description, @NotNull String version,
			@NotNull String basePath, @NotNull String[] resources) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("title", title);
		if (description != null) {
			info.put("description", description);
		}
		info.put("version", version);

		Map<String, Object> paths = new LinkedHashMap<>();
		for (String resource : resources) {
			paths.put("/" + resource.substring(resource.lastIndexOf('.') + 1), new LinkedHashMap<String, Object>());
		}

		Map<String, Object> api = new LinkedHashMap<>();
		api.put("swagger", "2.0");
		api.put("info", info);
		api.put("basePath", basePath);
		api.put("paths", paths);
		return api;
	}
}
