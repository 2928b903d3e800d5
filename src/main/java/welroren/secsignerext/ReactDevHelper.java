package welroren.secsignerext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper that replaces react-related placeholders.
 */
public final class ReactDevHelper {

	/**
	 * Handles the react placeholders of the output and returns the react
	 * refresh script if a react asset is configured.
	 * 
	 * @param output
	 *            the output stream used for the page context
	 * @return a map containing the script
	 */
	static Map<String, String> getReactPlaceholders(StringBuilder output) {
		// Pages without react markers are left untouched.
		if (output.indexOf("%react-") < 0) {
			return Collections.emptyMap();
		}

		final ServerSettings settings = RequestContext.getCurrent().getServerSettings();
		
		// Null when no asset is configured, so every asset then takes the dev branch.
		final String useProd = settings.isReactAssetConfigured() ? settings.getReactAsset() : null;

		// For each react asset, the prod placeholder is handled if the asset is
		// the configured one, the dev placeholder otherwise.
		replaceReactPlaceholders(output, useProd);

		// The refresh script is returned only when an asset is configured.
		return useProd != null ? Collections.singletonMap("%react-vite%", getReactRefreshScript())
				: Collections.emptyMap();
	}

	private static void replaceReactPlaceholders(
		final @NotNull StringBuilder output,
		final @Nullable String prodName) {
		final Set<String> replacementKeys = new HashSet<>();
		for (final String reactAssetName : collectReactKeys(output)) {
			// Each asset found in the output passes exactly one of its two markers to
			// removePlaceholders.
			if (Objects.equals(prodName, reactAssetName)) {
				// E.g. if prodName == "app/login", this adds "%react-prod:app/login%".
				replacementKeys.add("%react-prod:" + reactAssetName + '%');
			} else {
				replacementKeys.add("%react-dev:" + reactAssetName + '%');
			}
		}

		StringUtils.removeMarkers(output, replacementKeys);
	}

	private static Set<String> collectReactKeys(final @NotNull StringBuilder output) {
		final Set<String> keys = new HashSet<>();
		keys.addAll(collectKeysWithPrefix(output, "%react-prod:"));
		keys.addAll(collectKeysWithPrefix(output, "%react-dev:"));

		return keys;
	}

	private static Set<String> collectKeysWithPrefix(final @NotNull StringBuilder output, final @NotNull String prefix) {
		final Set<String> keys = new HashSet<>();
		int start = output.indexOf(prefix);
		while(start >= 0) {
			final int from = start + prefix.length();
			// A prefix without a closing '%' ends the scan.
			final int to = output.indexOf("%", from);
			if (to < 0) {
				return keys;
			}

			final String key = output.substring(from, to);
			// An empty key such as "%react-dev:%" is skipped.
			if (!key.isEmpty()) {
				keys.add(key);
			}

			// The search goes on after the closing '%'.
			start = output.indexOf(prefix, to + 1);
		}

		return keys;
	}

	private static String getReactRefreshScript() {
		return "<script type=\"module\">\n"
				+ "  import RefreshRuntime from 'http://localhost:5173/@react-refresh'\n"
				+ "  RefreshRuntime.injectIntoGlobalHook(window)\n"
				+ "  window.$RefreshReg$ = () => {}\n"
				+ "  window.$RefreshSig$ = () => (type) => type\n"
				+ "  window.__vite_plugin_react_preamble_installed__ = true\n"
				+ "</script>";
	}
}
