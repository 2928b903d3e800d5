package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Service to load and resolve api spec files.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ApiSpecResolver {

    /**
     * Keys are lowercase letters, digits and hyphens, starting with a letter or digit. Dots,
     * slashes and underscores are rejected, so a sanitized key is a single plain name.
     */
    private static final Pattern packageKeyPattern = Pattern.compile("^[a-z0-9][a-z0-9-]*$");
    /**
     * File names may also contain dots and underscores and must end in ".yaml" in any letter case.
     */
    private static final Pattern yamlFileNamePattern = Pattern.compile("^[a-z0-9][a-z0-9._-]*\\.yaml$", Pattern.CASE_INSENSITIVE);

    /**
     * Checks whether a spec file with the given file name exists.
     *
     * @param yamlFileName the yamlFileName
     * @return true, if the spec file exists
     */
    public boolean hasSpecFile(@NotNull final String yamlFileName) throws WorkflowException {
        Objects.requireNonNull(yamlFileName, "yamlFileName is null");
        String sanitizedFileName = sanitizeYamlFileName(yamlFileName);
        return specResourceExists(sanitizedFileName);
    }

    /**
     * Checks whether a spec file exists for the package key.
     *
     * @param packageKey the name of the api spec
     * @return true, if one of the candidate spec files exists
     */
    public boolean hasSpecForPackage(@NotNull final String packageKey) throws WorkflowException {
        Objects.requireNonNull(packageKey, "packageKey is null");
        String sanitizedPackageKey = sanitizePackageKey(packageKey);
        // Returns true as soon as a candidate exists, trying them in the same order as
        // resolveSpecFileName.
        return candidateFileNames(sanitizedPackageKey).stream()
                .anyMatch(ApiSpecResolver::specResourceExists);
    }

    /**
     * Resolve the package to the appropriate API specification name.
     *
     * @param packageKey the name of the api spec
     * @return the spec name
     * @throws WorkflowException if there is no spec file
     */
    @NotNull
    public String resolveSpecFileName(@NotNull final String packageKey) throws WorkflowException {
        Objects.requireNonNull(packageKey, "Name of the API specification could not be resolved, because packageKey is null");
        String sanitizedPackageKey = sanitizePackageKey(packageKey);
        // The lowercase candidate is tried first, so "billing.yaml" wins over "Billing.yaml" when
        // both exist.
        for (String candidate : candidateFileNames(sanitizedPackageKey)) {
            if (specResourceExists(candidate)) {
                return candidate;
            }
        }
        // Reached only when no candidate exists. The message carries the sanitized key, not the
        // raw input.
        throw new WorkflowException("Unknown API package '" + sanitizedPackageKey + "'", 404);
    }

    /**
     * Loads the open api specification yaml file as string.
     *
     * @param yamlFileName the api specification yaml file name
     * @return the api specification
     * @throws WorkflowException if cannot load the spec
     */
    @NotNull
    public String loadSpec(@NotNull final String yamlFileName) throws WorkflowException {
        Objects.requireNonNull(yamlFileName, "API specification could not be loaded, because yamlFileName is null");
        String sanitizedFileName = sanitizeYamlFileName(yamlFileName);
        String resourcePath = "welroren/secsignid/rest/signatureportal/api/" + sanitizedFileName;
        // Resources come from the context class loader under the same prefix that
        // specResourceExists uses, so the two paths must stay in sync.
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
            if (resourceAsStream == null) {
                throw new WorkflowException("OpenAPI spec not found: " + sanitizedFileName, 404);
            }
            byte[] responseBody = resourceAsStream.readAllBytes();
            return new String(responseBody, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new WorkflowException("Can't load OpenAPI spec '" + sanitizedFileName + "'", 500, e);
        }
    }

    /**
     * Determines the api specification key to load. Accepts only simple names without path segments.
     *
     * @param packageKey the requested key
     * @return the sanitized key
     * @throws WorkflowException if the key is invalid
     */
    @NotNull
    public static String sanitizePackageKey(@NotNull final String packageKey) throws WorkflowException {
        Objects.requireNonNull(packageKey, "PackageKey could not be sanitized, because packageKey is null");
        // Input that normalizes to null is rejected with 400 before the pattern check.
        String normalized = StringUtils.trimToNull(packageKey);
        if (normalized == null) {
            throw new WorkflowException("Invalid API package key", 400);
        }

        // Lowercasing first makes the suffix check case-insensitive, so "Billing.YAML" becomes
        // "billing".
        String lowerCase = normalized.toLowerCase(Locale.ROOT);
        String keyWithoutExtension = lowerCase.endsWith(".yaml")
                ? lowerCase.substring(0, lowerCase.length() - ".yaml".length())
                : lowerCase;
        if (!packageKeyPattern.matcher(keyWithoutExtension).matches()) {
            throw new WorkflowException("Invalid API package key '" + packageKey + "'", 400);
        }
        return keyWithoutExtension;
    }

    /**
     * Unlike package keys, file names keep their letter case, so "Billing.yaml" is returned as
     * given.
     */
    @NotNull
    private static String sanitizeYamlFileName(@NotNull final String yamlFileName) throws WorkflowException {
        Objects.requireNonNull(yamlFileName, "File name could not be sanitized, because yamlFileName is null");
        String normalized = StringUtils.trimToNull(yamlFileName);
        if (normalized == null) {
            throw new WorkflowException("Invalid OpenAPI spec filename", 400);
        }
        // ".." is rejected before the pattern check, because the pattern alone accepts names like
        // "a..yaml".
        if (normalized.contains("..") || normalized.indexOf('/') >= 0 || normalized.indexOf('\\') >= 0) {
            throw new WorkflowException("Invalid OpenAPI spec filename '" + yamlFileName + "'", 400);
        }
        if (!yamlFileNamePattern.matcher(normalized).matches()) {
            throw new WorkflowException("Invalid OpenAPI spec filename '" + yamlFileName + "'", 400);
        }
        return normalized;
    }

    @NotNull
    private static List<String> candidateFileNames(@NotNull final String sanitizedPackageKey) {
        // An empty key yields no candidates, so callers report nothing found.
        String key = sanitizedPackageKey.trim();
        List<String> candidates = new ArrayList<>();
        if (key.isEmpty()) {
            return candidates;
        }

        if (key.toLowerCase(Locale.ROOT).endsWith(".yaml")) {
            candidates.add(key);
        } else {
            candidates.add(key + ".yaml");
        }

        // The second candidate capitalizes only the first character. "billing" gives
        // "billing.yaml" and "Billing.yaml". For "2fa" both candidates are equal, so only one is
        // kept.
        String firstCharUpper = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        String firstCharUpperFileName = firstCharUpper.toLowerCase(Locale.ROOT).endsWith(".yaml")
                ? firstCharUpper
                : firstCharUpper + ".yaml";
        if (!candidates.contains(firstCharUpperFileName)) {
            candidates.add(firstCharUpperFileName);
        }
        return candidates;
    }

    private static boolean specResourceExists(@NotNull final String yamlFileName) {
        Objects.requireNonNull(yamlFileName, "yamlFileName is null");
        String resourcePath = "welroren/secsignid/rest/signatureportal/api/" + yamlFileName;
        // Only existence is checked. getResource returns null when the resource is absent.
        return Thread.currentThread().getContextClassLoader().getResource(resourcePath) != null;
    }
}
