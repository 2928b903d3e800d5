/*
 * Holds private static locale-bundle values: five language codes, a bundle base name and
 * extension, and a bundle count of eight.
 */
package welroren.secsignerext;

/**
 * Constants of the locale bundles.
 */
public class LocaleConstants {

    private static String[] languages = { "de", "en", "fr", "it", "pl" };

    private static String bundleBaseName = "localBundle";
    private static String bundleExtension = "properties";
    

    private static int maxCachedBundles = 8;

}
