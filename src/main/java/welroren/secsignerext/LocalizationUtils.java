package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * This class is capable of loading, parsing, formatting and filling placeholders of localization bundles.
 */
public class LocalizationUtils {

    private static final String[] LANGUAGES = {"de", "en", "fr", "pl", "it"};
    /**
     * Both bundles of a language are parsed into the same map in this order, so a key present in
     * both keeps the value from localBundle_.
     */
    private static final String[] BUNDLE_PREFIXES = {"signatureportal/localSignaturePortal_", "localBundle_"};

    /**
     * Both fields are read and written only while holding the lock on LANGUAGES.
     */
    private static Map<String, Map<String, String>> bundleCache;
    private static long lastLoadTime;

    /**
     * This method determines if the localization map should be reloaded depending on
     * the USE_STATIC_LOCALBUNDLE_IN_SECSIGNID_SERVER_ACTIVE-parameter value and the time that has passed since
     * the last load time.
     *
     * @return true if the map should be reloaded, false otherwise.
     */
    static boolean isBundleReloadDue() {
        // Reloading needs that setting on and more than 5000 ms since the last load: loaded at
        // t=0, a call at t=5001 reloads, one at t=5000 does not. With the setting off, the first
        // loaded map is kept for the life of the process.
        if (RequestContext.getCurrent().getServerSettings().useStaticLocalBundleInSecSignIdServer()) {
            return (System.currentTimeMillis() - lastLoadTime) > 5000L;
        }

        return false;
    }

    private static Map<String, Map<String, String>> loadLocalizationBundles() {
        // The LANGUAGES array serves as the lock object for the cache fields.
        synchronized (LANGUAGES) {
            if (bundleCache != null) {
                // Reuse the cached map unless a reload is due
                if (isBundleReloadDue()) {
                    Logger.debug("Localized map will be reloaded because of value of USE_STATIC_LOCALBUNDLE_IN_SECSIGNID_SERVER_ACTIVE!");
                } else {
                    return bundleCache;
                }
            }

            // A loader exception escapes as BundleLoadException before the assignment, so the
            // previous cache and load time stay and the next call tries again. A missing file, by
            // contrast, only logs a warning.
            bundleCache = loadBundles(fileName -> {
                try {
                    return WebServer.loadResource(fileName, null, false);
                } catch (final Exception e) {
                    Logger.error(e);
                    throw new BundleLoadException(e);
                }
            });
            lastLoadTime = System.currentTimeMillis();
        }
        return bundleCache;
    }

    /**
     * This method loads localization bundles from a given resource loader function and parses their content.
     *
     * @param resourceLoader A function that loads resources given a file name.
     * @return A map that holds the parsed localization bundles for each language.
     */
    public static Map<String, Map<String, String>> loadBundles(Function<String, UploadedFile> resourceLoader) {
        // Every language gets a map, empty if none of its files load; read errors are logged and
        // whatever was parsed before them is kept.
        final Map<String, Map<String, String>> newBundles = new HashMap<>();

        for (String lang : LANGUAGES) {
            final HashMap<String, String> map = new HashMap<>();
            newBundles.put(lang, map);
            for (String bundlePrefix : BUNDLE_PREFIXES) {
                String fileName = StringUtils.ensureEndsWith(bundlePrefix, "_") + lang + ".properties";
                UploadedFile file = resourceLoader.apply(fileName);
                if (file != null) {
                    try {
                        parseBundle(file.getContent(), map);
                    } catch (IOException e) {
                        Logger.error(e);
                    }
                } else {
                    Logger.warn("Could not load '" + fileName + "'.");
                }
            }
        }
        return newBundles;
    }

    /**
     * Unknown languages fall back to "en"; the empty map is returned only if "en" is absent too.
     */
    private static Map<String, String> getLanguageBundle(final String lang) {
        final Map<String, Map<String, String>> bundles = loadLocalizationBundles();
        Map<String, String> languageBundle = bundles.get(lang);
        if (languageBundle == null) {
            languageBundle = bundles.get("en");
        }
        if (languageBundle != null) {
            return languageBundle;
        }
        return Collections.emptyMap();
    }

    /**
     * Replaces numeric tags with texts from overrides and the language bundle. At each digit up to
     * 8 characters are read; if all are digits (8, or fewer at the end of the input) they are
     * looked up as a key, e.g. "Code 12345678." becomes "Code " plus the text for 12345678 plus
     * ".". If a non-digit comes first, all consumed characters including it are copied unchanged
     * and scanning resumes after it. Unknown tags are copied as digits.
     */
    public static StringBuilder replaceTags(final CharSequence charSequence, final String lang, final Map<String, String> overrides) {
        final Map<String, String> merged = MapMerger.mergeSilent(overrides, getLanguageBundle(StringUtils.defaultIfEmpty(lang, "en")));
        int n = 0;
        final int length = charSequence.length();
        char char1;
        // Capacity 8 matches the longest tag read below.
        final StringBuilder sb = new StringBuilder(8);
        final StringBuilder sb2 = new StringBuilder(length);
        while (n < length) {
            // read the next character
            char1 = charSequence.charAt(n++);
            // check if is a digit
            if (char1 <= '9' && char1 >= '0') {
                boolean b = true;
                // clear the buffer for the tag
                sb.setLength(0);
                // read a tag
                sb.append(char1);
                for (int i = 0; i < 7; ++i) {
                    if (n >= length) {
                        break;
                    }
                    final char char2 = charSequence.charAt(n++);
                    sb.append(char2);
                    if (char2 > '9' || char2 < '0') {
                        b = false;
                        break;
                    }
                }
                if (!b) {
                    // this is not a tag, just an ordinary digit
                    sb2.append(sb);
                } else {
                    // try to replace the tag for the digits
                    final String s = merged.get(sb.toString());
                    if (s != null) {
                        // tag is found. Append the replaced tag
                        sb2.append(s);
                    } else {
                        // tag is not found
                        boolean msgIndicator = true;
                        // Runs followed directly by a digit or capital letter are copied without a
                        // debug log.
                        if (n < length) {
                            final char nextChar = charSequence.charAt(n);
                            if (nextChar >= '0' && nextChar <= '9') {
                                msgIndicator = false;
                            } else if (nextChar >= 'A' && nextChar <= 'Z') {
                                msgIndicator = false;
                            }
                        }
                        if (msgIndicator) {
                            Logger.debug("Did not find an entry for tag '" + sb + "' and language '" + lang + "'.");
                        }
                        // we just append the digits
                        sb2.append(sb);
                        continue;
                    }
                }
            } else {
                // Not a digit, simply append it
                sb2.append(char1);
            }
        }
        return sb2;
    }

    /**
     * Exact, case-sensitive match against the five codes in LANGUAGES, so "EN" is not supported.
     */
    public static boolean isSupportedLanguage(@NotNull final String s) {
        return Arrays.asList(LocalizationUtils.LANGUAGES).contains(s);
    }

    // Parses UTF8-encoded bundles and adds entries to the supplied map
    private static Map<String, String> parseBundle(final byte[] array, final Map<String, String> map) throws IOException {
        if (null == array || null == map) {
            return map;
        }
        final Set<String> set = new HashSet<>();
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(byteArrayInputStream, StandardCharsets.UTF_8));
        String s;
        while (null != (s = bufferedReader.readLine())) {
            // Remove whitespace
            s = s.trim();
            if (s.isEmpty() || '#' == s.charAt(0)) {
                continue;
            }
            if (s.length() < 9) {
                Logger.warn("Found invalid line in local bundle: " + s);
            } else {
                final String substring = s.substring(0, 8);
                map.put(substring, s.substring(9));
                if (set.contains(substring)) {
                    Logger.warn("Duplicate entry " + substring + " found.");
                } else {
                    set.add(substring);
                }
            }
        }
        bufferedReader.close();
        return map;
    }

    /**
     * Returns a map containing the supported languages as keys and the translations for the given key as values.
     *
     * @param key the key for which to get the translations.
     * @return a map containing the supported languages as keys and the translations for the given key as values.
     */
    @NotNull
    public static Map<String, String> getTranslationsForKey(final String key) {
        return collectTranslationsForKey(key, loadLocalizationBundles());
    }

    /**
     * Returns a map containing the translations for the given key in each language.
     *
     * @param key     the key for which to collect translations.
     * @param bundles a map containing language-specific translations for various keys.
     * @return a map containing the key-value pairs from each language-specific translation for the given key.
     */
    @NotNull
    public static Map<String, String> collectTranslationsForKey(final String key, final Map<String, Map<String, String>> bundles) {
        // Languages without the key are left out, so the result can be empty but is never null.
        final Map<String, String> translations = new HashMap<>();
        bundles.forEach((lang, bundle) -> {
            final String translation = bundle.get(key);
            if (translation != null) {
                translations.put(lang, translation);
            }
        });
        return translations;
    }

    /**
     * Returns a localized message for a given key in the provided language.
     *
     * @param key        the key used to identify the message
     * @param lang       the language code of the target language
     * @param replaceTag flag passed on to the placeholder replacement
     * @return the localized message for the given key in the provided language
     */
    public static String getLocalizedMessage(final String key, final String lang, final boolean replaceTag) {
        return getLocalizedMessageWithParams(key, null, lang, replaceTag, null);
    }

    /**
     * Returns a localized message for a given key in the provided language.
     *
     * @param key          the key used to identify the message
     * @param placeholders the parameters for placeholders in the message
     * @param lang         the language code of the target language
     * @param replaceTag   flag passed on to the placeholder replacement
     * @return the localized message for the given key in the provided language
     */
    public static String getLocalizedMessageWithParams(final String key, final Map<String, String> placeholders, final String lang, final boolean replaceTag, final Map<String, String> overrides) {
        // A null key yields null, while an unknown key yields an empty string.
        if (key == null) {
            Logger.warn("Get localized message called with messageId null.");
            return null;
        }

        final Map<String, String> langBundle = getLanguageBundle(StringUtils.defaultIfEmpty(lang, "en"));
        final Map<String, String> langBundleEffective = MapMerger.mergeSilent(overrides, langBundle);
        final String text = StringUtils.nullToEmpty(langBundleEffective.get(key));
        // Without placeholders the text is returned as is and replaceTag has no effect.
        if (placeholders == null || placeholders.isEmpty()) {
            return text;
        }

        final StringBuilder sb = new StringBuilder(text);
        return StringUtils.replaceTokens(sb, placeholders, replaceTag).toString();
    }
}
