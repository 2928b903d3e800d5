/*
 * Holds the branding of one org (colors, text styles, texts, images, fonts and settings) and
 * serves it to pages and emails as raw bytes, Base64 strings and maps. Per-org data loads lazily:
 * each getter calls ensureLoaded first, and a null field means not loaded yet. The reset methods
 * null fields and reload them, and a failed load is logged and replaced with defaults. Static maps
 * shared by every instance hold the default CSS variables, text styles, default images and footer
 * links; each is filled once and then locked against writes. reload and ensureDefaultTexts write
 * the org's missing default images, texts and links to the database, while the translate methods
 * combine the org's theme source with the shared translation provider.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;
import welroren.user.bo.UserConfig;

/**
 * The reset methods are synchronized on the instance, while the getters and ensureLoaded are not;
 * one instance always serves the single org fixed at construction.
 */
public class OrgTheme {


    /**
     * Base64 strings keyed by number: positive keys are org image ids, negated font ids hold
     * fonts, -1 holds the custom logo, and a negative value derived from the code's hash holds
     * default images. Only resetImages clears it.
     */
    private final TypedCache<Long, String> imageStringCache = new TypedCache<>();
    /**
     * Service names keyed by "getServiceName::" plus the language. No reset method here clears it,
     * so a cached name lasts as long as this instance.
     */
    private final TypedCache<String, String> stringCache = new TypedCache<>();
    /**
     * Default CSS variable values, filled and locked in the static initializer and shared by every
     * org. ensureLoaded adds each one that is missing from an org's colors.
     */
    private static final LockableMap<String> cssVariables = new LockableMap<>();
    /**
     * Default text styles, filled and locked in the static initializer. ensureLoaded copies or
     * merges them into each org's own styles.
     */
    private static final LockableMap<OrgThemeStyle> textStyles = new LockableMap<>();
    /**
     * Default images by code. The first initDefaultImageCache call fills this map and locks it, so
     * later calls leave it as it is, whichever org they run for.
     */
    private static final LockableMap<OrgThemeImage> defaultImages = new LockableMap<>();
    /**
     * Default footer links (imprint and privacy policy, plain and Ext), filled once by
     * ensureDefaultTexts and then locked. getThemeMap and getThemeLinks read them.
     */
    private static final LockableMap<Link> links = new LockableMap<>();


    /**
     * Set once by the constructor, which rejects null. Every database load and resource lookup in
     * this class is made for this id.
     */
    @NotNull
    private final Long orgId;

    static {
        // init map in static block
        final Map<String, String> variables = new HashMap<>();
        variables.put("--logo-position", "center");
        variables.put("--logo-login-position", "left");

        variables.put("--email-fontcolor", "#15181E");
        variables.put("--email-fontsize", "12");
        variables.put("--email-alignment", "left");
        variables.put("--email-link-fontcolor", "#2A70E9");

        variables.put("--email-summary-fontsize", "12");
        variables.put("--email-summary-fontcolor", "#15181E");
        variables.put("--email-summary-alignment", "left");
        variables.put("--email-footer-fontsize", "16");
        variables.put("--email-footer-fontcolor", "#15181E");
        variables.put("--email-footer-alignment", "left");
        variables.put("--email-summary-bg", "#E8EFFD");

        variables.put("--email-bg", "#FFFFFF");

        variables.put("--border", "#D4DAE3");
        variables.put("--border-radius", "6px");

        variables.put("--primary", "#2A70E9");
        variables.put("--primary-50", "#EFF7FF");
        variables.put("--primary-100", "#DBECFE");
        variables.put("--primary-200", "#C0DEFD");

        variables.put("--secondary", "#10093D");

        variables.put("--neutral-0", "#FFFFFF");
        variables.put("--neutral-50", "#F0F2F5");
        variables.put("--neutral-100", "#E1E4EA");
        variables.put("--neutral-200", "#C2C9D6");
        variables.put("--neutral-300", "#A4AEC1");
        variables.put("--neutral-400", "#8693AC");
        variables.put("--neutral-500", "#677898");
        variables.put("--neutral-600", "#536079");
        variables.put("--neutral-700", "#3E485B");
        variables.put("--neutral-800", "#29303D");
        variables.put("--neutral-900", "#15181E");

        variables.put("--text-primary", "#15181E");
        variables.put("--text-secondary", "#FFFFFF");
        variables.put("--text-grey", "#536079");

        variables.put("--login-bg", "#10093D");
        variables.put("--login-text", "#FFFFFF");
        variables.put("--login-svg-bg", "#2A70E9");
        variables.put("--login-svg-primary", "#FFFFFF");
        variables.put("--login-svg-secondary", "#10093D");

        variables.put("--main-bg", "#FFFFFF");
        variables.put("--main-header", "#2A70E9");
        variables.put("--main-header-border", "#2A70E9");
        variables.put("--main-header-text", "#FFFFFF");

        variables.put("--menu-background", "#FFFFFF");
        variables.put("--menu-text", "#15181E");
        variables.put("--menu-hover-text", "#2A70E9");

        variables.put("--ext-bg", "#FFFFFF");
        variables.put("--ext-header", "#2A70E9");
        variables.put("--ext-header-border", "#2A70E9");
        variables.put("--ext-header-text", "#FFFFFF");

        variables.put("--error-50", "#FFF0F2");
        variables.put("--error-100", "#FFDDE1");
        variables.put("--error-200", "#FFC0C7");
        variables.put("--error-300", "#FF94A1");
        variables.put("--error-400", "#FF576B");
        variables.put("--error-500", "#FF233D");
        variables.put("--error-600", "#FF001E");
        variables.put("--error-700", "#D70019");
        variables.put("--error-800", "#B10317");
        variables.put("--error-900", "#920A1A");
        variables.put("--error-950", "#500009");


        variables.put("--success-50", "#E9FDE8");
        variables.put("--success-100", "#D1F9CE");
        variables.put("--success-200", "#A6F3A3");
        variables.put("--success-300", "#70E96D");
        variables.put("--success-400", "#2AD728");
        variables.put("--success-500", "#21C122");
        variables.put("--success-600", "#169A1A");
        variables.put("--success-700", "#16751A");
        variables.put("--success-800", "#175D1B");
        variables.put("--success-900", "#184F1C");
        variables.put("--success-950", "#072C0B");


        variables.put("--warning-50", "#FFF8EB");
        variables.put("--warning-100", "#FFEBC6");
        variables.put("--warning-200", "#FF9C20");
        variables.put("--warning-300", "#FFAF37");
        variables.put("--warning-400", "#FF9C20");
        variables.put("--warning-500", "#F97707");
        variables.put("--warning-600", "#DD5302");
        variables.put("--warning-700", "#B73606");
        variables.put("--warning-800", "#94280C");
        variables.put("--warning-900", "#7A230D");
        variables.put("--warning-950", "#460F02");


        variables.put("--status-50", "#FFFEE7");
        variables.put("--status-100", "#FFFDC1");
        variables.put("--status-200", "#FFF686");
        variables.put("--status-300", "#FFE941");
        variables.put("--status-400", "#FFD80D");
        variables.put("--status-500", "#ffc800");
        variables.put("--status-600", "#D19200");
        variables.put("--status-700", "#A66802");
        variables.put("--status-800", "#89510A");
        variables.put("--status-900", "#74420F");
        variables.put("--status-950", "#442204");


        variables.put("--info-50", "#E9EDFF");
        variables.put("--info-100", "#D7DFFF");
        variables.put("--info-200", "#B7C3FF");
        variables.put("--info-300", "#8C9CFF");
        variables.put("--info-400", "#5F64FF");
        variables.put("--info-500", "#433AFF");
        variables.put("--info-600", "#3718FF");
        variables.put("--info-700", "#300EF4");
        variables.put("--info-800", "#270FC4");
        variables.put("--info-900", "#241699");
        variables.put("--info-950", "#10093D");


        variables.put("--button-icon-stroke", "#15181E");
        variables.put("--button-icon-bg", "transparent");
        variables.put("--button-icon-border", "transparent");
        variables.put("--button-icon-bg-hover", "#E1E4EA");
        variables.put("--button-icon-border-hover", "transparent");
        variables.put("--button-icon-stroke-hover", "#15181E");


        variables.put("--button-link", "#2A70E9");
        variables.put("--button-link-hover", "#1350B9");


        variables.put("--button-primary", "#2A70E9");
        variables.put("--button-primary-border", "#2A70E9");
        variables.put("--button-primary-hover", "#1350B9");
        variables.put("--button-primary-hover-border", "#1350B9");
        variables.put("--button-primary-hover-text", "#FFFFFF");
        variables.put("--button-primary-text", "#FFFFFF");
        variables.put("--button-primary-border-radius", "6px");


        variables.put("--button-secondary", "#E8EBF1");
        variables.put("--button-secondary-border", "#E8EBF1");
        variables.put("--button-secondary-hover", "#D0D6E2");
        variables.put("--button-secondary-hover-border", "#D0D6E2");
        variables.put("--button-secondary-hover-text", "#474B61");
        variables.put("--button-secondary-text", "#474B61");
        variables.put("--button-secondary-border-radius", "6px");


        variables.put("--button-tertiary", "#FFFFFF");
        variables.put("--button-tertiary-border", "#D0D6E2");
        variables.put("--button-tertiary-hover", "#F5F7F9");
        variables.put("--button-tertiary-hover-border", "#D0D6E2");
        variables.put("--button-tertiary-hover-text", "#10093D");
        variables.put("--button-tertiary-text", "#10093D");
        variables.put("--button-tertiary-border-radius", "6px");


        variables.put("--button-login-primary", "#2A70E9");
        variables.put("--button-login-primary-border", "#2A70E9");
        variables.put("--button-login-primary-text", "#FFFFFF");
        variables.put("--button-login-primary-hover", "#D4E2FB");
        variables.put("--button-login-primary-hover-border", "#D4E2FB");
        variables.put("--button-login-primary-hover-text", "#10093D");
        variables.put("--button-login-primary-border-radius", "8px");

        variables.put("--button-login-secondary", "#10093D");
        variables.put("--button-login-secondary-border", "#FFFFFF");
        variables.put("--button-login-secondary-text", "#FFFFFF");
        variables.put("--button-login-secondary-hover", "#D4E2FB");
        variables.put("--button-login-secondary-hover-border", "#D4E2FB");
        variables.put("--button-login-secondary-hover-text", "#10093D");
        variables.put("--button-login-secondary-border-radius", "8px");

        variables.put("--button-signature", "#10093D");
        variables.put("--button-signature-text", "#FFFFFF");
        variables.put("--button-signature-border", "#10093D");

        // From here the map is locked: any later put, putAll or remove on it throws
        // UnsupportedOperationException, while reads keep working.
        cssVariables.loadAll(variables);


        // Each style's color is the CSS reference var(--text-primary) rather than a fixed hex
        // code, so it takes whatever value the page gives that variable.
        final Map<String, OrgThemeStyle> styles = new HashMap<>();
        styles.put("H1", ThemeStyles.create("H1", "var(--text-primary)", "1.625rem", "700"));
        styles.put("H2", ThemeStyles.create("H2", "var(--text-primary)", "1.375rem", "700"));
        styles.put("H3", ThemeStyles.create("H3", "var(--text-primary)", "1.25rem", "600"));
        styles.put("H4", ThemeStyles.create("H4", "var(--text-primary)", "1.125rem", "600"));
        styles.put("Body XL", ThemeStyles.create("Body XL", "var(--text-primary)", "1.125rem", "500"));
        styles.put("Body L", ThemeStyles.create("Body L", "var(--text-primary)", "1rem", "400"));
        styles.put("Body M", ThemeStyles.create("Body M", "var(--text-primary)", "0.813rem", "400"));
        styles.put("Body S", ThemeStyles.create("Body S", "var(--text-primary)", "0.75rem", "400"));
        styles.put("Body XS", ThemeStyles.create("Body XS", "var(--text-primary)", "0.625rem", "300"));
        textStyles.loadAll(styles);
    }

    /**
     * Returns the shared locked map itself, not a copy. Callers can read it, but writes through it
     * throw.
     */
    public static Map<String, String> getCssVariables() {
        return cssVariables;
    }

    public static Map<String, OrgThemeStyle> getTextStyles() {
        return textStyles;
    }

    /**
     * This map is empty and unlocked until initDefaultImageCache has run for the first time, and
     * locked afterwards.
     */
    public static Map<String, OrgThemeImage> getDefaultImages() {
        return defaultImages;
    }

    /**
     * Builds numbered images from the defaults, used when an org's images cannot be loaded. Ids
     * count up from 1 in the map's iteration order, which a ConcurrentHashMap does not fix, so an
     * id does not stand for a given code. With three defaults the ids are 1, 2 and 3, handed out
     * in whatever order the entries come.
     */
    public static Map<Long, OrgThemeImage> createImageMapWithIds() {
        long cnt = 1;
        final Map<Long, OrgThemeImage> m = new HashMap<>();
        for (final Map.Entry<String, OrgThemeImage> e : getDefaultImages().entrySet()) {
            final OrgThemeImage i = new OrgThemeImage();
            i.setImageId(cnt++);
            i.setCode(e.getKey());
            i.setImageData(e.getValue().getImageData());
            m.put(i.getImageId(), i);
        }
        return m;
    }

    /**
     * Per-org state, filled lazily by ensureLoaded or loadConfig. A null value means the field is
     * not yet loaded or was reset.
     */
    private DashboardSettings orgConfig;
    private Map<String, OrgThemeText> texts;
    private Map<String, OrgThemeStyle> styles;
    private Map<String, OrgThemeColor> colors;
    private Map<Long, OrgThemeFont> fonts;
    private Map<Long, OrgThemeImage> images;
    /**
     * Holds the MIME type detected by setCustomLogo, not the logo's bytes. The Base64 logo lives
     * in imageStringCache under key -1.
     */
    private String customLogoData;


    public OrgTheme(@NotNull final Long orgId) {
        this.orgId = Objects.requireNonNull(orgId, "Cannot instantiate new OrgTheme. OrgId is null.");
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Runs the full ensureLoaded, not only loadConfig, so the first call also loads styles,
     * colors, texts, images and fonts.
     */
    public DashboardSettings getOrgConfig() {
        ensureLoaded();
        return orgConfig;
    }

    /** The texts and settings of the theme's org. */
    @NotNull
    public Localizer getLocalizer() {
        return LocalizerFactory.getLocalizer(orgId);
    }

    public String getOrgKey() {
        return UrlUtils.orgKey(orgId);
    }

    public String getOrgName() {
        return ensureLoaded().loadConfig().getDefaultLang();
    }

    /**
     * Get service name. Priority:
     * 1. Cached ServiceName
     * 2. Database value for org config's ServiceName ID
     * 3. Configured default service name
     *
     * @param connection Database connection
     * @return Service name
     */
    public String getServiceName(final Connection connection) {
        return lookupServiceName(getOrgName(), connection);
    }

    /**
     * On a cache miss, loadFromDb reads the translations of the config's service name text and
     * falls back to the server's default service name. Example: lang "de" uses the key
     * "getServiceName::de"; if the config has no service name id, the server default is returned
     * without a database call.
     */
    public String lookupServiceName(final String lang, final Connection connection) {
        return stringCache.getOrCompute("getServiceName::"+lang, () -> loadFromDb(loadConfig().getServiceNameId(), lang, connection, OrgTheme::defaultServiceName));
    }

    /** @return the URL this server is reached at, from the server's settings */
    public String getServerUrl() {
        return RequestContext.getCurrent().getServerSettings().getServerUrl();
    }

    /** @return the server's language, from its settings */
    public String getServerLanguage() {
        return RequestContext.getCurrent().getServerSettings().getLocale();
    }

    /**
     * Reads the server settings of the current request context, so it depends on being called
     * within a request.
     */
    private static String defaultServiceName() {
        return RequestContext.getCurrent().getServerSettings().getServiceName();
    }

    /**
     * Returns the org text "dashboardName" in the language, else the translation for code
     * 50011684. The portal, signature portal and signature portal dashboard names follow the same
     * pattern with their own names and codes.
     */
    public String getDashboardName(final String lang) {
        return lookupText("dashboardName", "50011684", lang);
    }

    public String getPortalName(final String lang) {
        return lookupText("portalName", "70004824", lang);
    }

    public String getSignaturePortalName(final String lang){
        return lookupText("signaturePortalName", "80000000", lang);
    }

    public String getSignaturePortalDashboardName(final String lang){
        return lookupText("signaturePortalDashboardName", "80000002", lang);
    }


    /**
     * Falls back to the translation code when the org has no text entry by that name, or when its
     * entry has no non-blank value for lang. Example: portalName with translations {en: "Portal"}
     * asked for "fr" returns translate("70004824", "fr").
     */
    protected String lookupText(
            final String orgTextName,
            final String translationCode,
            final String lang
    ) {
        final OrgThemeText textEntry = getText(orgTextName);
        if (textEntry == null)
            return translate(translationCode, lang);
        return getValueOr(textEntry.getTranslations(), lang, () -> translate(translationCode, lang));
    }


    /**
     * A null textId returns the default without touching the database. Otherwise the translations
     * for the id are read with the given connection. A ServiceException or SQLException is logged
     * and leaves the map null, and getValueOr then yields the default.
     */
    protected String loadFromDb(
            final Long textId,
            final String lang,
            final Connection connection,
            final Supplier<String> defaultValue
    ) {
        if (textId == null) return defaultValue.get();
        ensureLoaded();
        Map<String, String> texts = null;
        try {
            texts = DaoFactory.getDao(OrgThemeTextRemover.class).loadTranslations(textId, connection);
        } catch (ServiceException | SQLException e) {
            Logger.error(e);
        }
        return getValueOr(texts, lang, defaultValue);
    }

    /**
     * Returns the entry for lang only when it is non-blank. An empty map, a missing key, or a
     * blank value such as "  " all take the supplier, which is called only in those cases.
     */
    protected String getValueOr(
            final Map<String, String> texts,
            final String lang,
            final Supplier<String> defaultValue
    ) {
        if (MapUtil.isEmpty(texts)) return defaultValue.get();
        final String val = texts.get(lang);
        if (StringUtils.isNotBlank(val)) return val;
        return defaultValue.get();
    }


    /**
     * The cache key is the negated font id; for example, font 12 uses -12, which keeps fonts apart
     * from positive image ids. getDefaultFontEncoded and getEncodedFontData use the same scheme,
     * so they share entries for the same font.
     */
    public String getEncodedFont(final OrgThemeFont font) {
        if (font == null) return null;
        return imageStringCache.getOrCompute(font.getFontId() * -1, () -> Base64Codec.encode(font.getFontData()));
    }

    /**
     * Null when the org config names no dashboard font, or when that id is absent from the loaded
     * fonts.
     */
    public OrgThemeFont getDefaultFont() {
        if (loadConfig().getDashboardFontId() == null)
            return null;
        return getFontById(loadConfig().getDashboardFontId());
    }

    /**
     * Null when no dashboard font id is set or the font is not among the loaded fonts.
     */
    public byte[] getDefaultFontData() {
        return getFontDataById(loadConfig().getDashboardFontId());
    }

    /**
     * Checks the id before forming the key, since negating a null Long would throw on unboxing.
     */
    public String getDefaultFontEncoded() {
        final Long dashboardFontId = loadConfig().getDashboardFontId();
        if (dashboardFontId == null)
            return null;
        return imageStringCache.getOrCompute(dashboardFontId * -1, () -> Base64Codec.encode(getDefaultFontData()));
    }


    /**
     * Returns null for a null supportInfo, or for one without a font id, rather than looking up
     * null.
     */
    public OrgThemeFont getFont(final SupportInfo supportInfo) {
        if (supportInfo == null || supportInfo.getFontId() == null)
            return null;
        return getFontById(supportInfo.getFontId());
    }

    public byte[] getFontData(final SupportInfo supportInfo) {
        return getFontDataById(supportInfo.getFontId());
    }

    /**
     * Uses the same negated-id key as getEncodedFont; a null font id returns null before the key
     * is formed.
     */
    public String getEncodedFontData(final SupportInfo supportInfo) {
        if (supportInfo.getFontId() == null)
            return null;
        return imageStringCache.getOrCompute(supportInfo.getFontId() * -1, () -> Base64Codec.encode(getFontData(supportInfo)));
    }

    /**
     * Collects the four page images and the favicon MIME type under fixed keys. Null values become
     * empty strings, so every key is always present.
     */
    public Map<String, String> getEncodedLogos() {
        final Map<String, String> encodedLogos = new HashMap<>();
        encodedLogos.put("servicelogo", StringUtils.nullToEmpty(getServiceLogoEncoded()));
        encodedLogos.put("loginlogo", StringUtils.nullToEmpty(getLoginLogoEncoded()));
        encodedLogos.put("extsiglogo", StringUtils.nullToEmpty(getExtSigLogoEncoded()));
        encodedLogos.put("favicon", StringUtils.nullToEmpty(getFaviconEncoded()));
        encodedLogos.put("faviconmimetype", StringUtils.nullToEmpty(getFaviconMimeType()));
        return encodedLogos;
    }

    /**
     * The key is 0 minus the absolute value of the code's hash, widened to long first so Math.abs
     * cannot overflow; for example, a hash of 7 gives -7. Returns null when no default exists for
     * the code or the default carries no data.
     */
    private final String getDefaultImageEncoded(final String code) {
        final OrgThemeImage defImg = getDefaultImages().get(code);
        if (defImg == null || defImg.getImageData() == null)
            return null;
        final Long cacheWithKey = 0L - Math.abs(Long.valueOf(code.hashCode()));
        return imageStringCache.getOrCompute(cacheWithKey, () -> Base64Codec.encode(defImg.getImageData()));
    }

    /* dashboard logo */
    public byte[] getServiceLogoData() {
        return getImageData(loadConfig().getServiceLogoId());
    }

    /**
     * With no service logo id set, the shared default image is used. Otherwise the image id is the
     * cache key, and the bytes come from the org's loaded images. The ext-signer, login, favicon
     * and email logo getters work the same way with their own ids and default codes.
     */
    public String getServiceLogoEncoded() {
        if (loadConfig().getServiceLogoId() == null)
            return getDefaultImageEncoded("servicelogo");
        return imageStringCache.getOrCompute(
                loadConfig().getServiceLogoId(),
                () -> Base64Codec.encode(getServiceLogoData())
        );
    }

    public String getServiceUrl() {
        return AlignmentUtil.format(loadConfig().getServiceLogoAlignm());
    }

    /* ext-signer logo */
    public byte[] getExtSigLogoData() {
        return getImageData(loadConfig().getExtSigLogoId());
    }

    public String getExtSigLogoEncoded() {
        if (loadConfig().getExtSigLogoId() == null)
            return getDefaultImageEncoded("extsiglogo");
        return imageStringCache.getOrCompute(
                loadConfig().getExtSigLogoId(),
                () -> Base64Codec.encode(getExtSigLogoData())
        );
    }

    /* login page logo */
    public byte[] getLoginLogoData() {
        return getImageData(loadConfig().getLoginLogoId());
    }

    public String getLoginLogoEncoded() {
        if (loadConfig().getLoginLogoId() == null)
            return getDefaultImageEncoded("loginlogo");
        return imageStringCache.getOrCompute(
                loadConfig().getLoginLogoId(),
                () -> Base64Codec.encode(getLoginLogoData())
        );
    }

    public String getLinkUrl(){
        return AlignmentUtil.format(loadConfig().getLoginLogoAlignm());
    }

    /* favicon */
    public byte[] getFaviconData() {
        return getImageData(loadConfig().getFavIconId());
    }

    public String getFaviconEncoded() {
        if (loadConfig().getFavIconId() == null)
            return getDefaultImageEncoded("favicon");
        return imageStringCache.getOrCompute(
                loadConfig().getFavIconId(),
                () -> Base64Codec.encode(getFaviconData())
        );
    }

    /* custom logo */
    public String getCustomLogoEncoded() {
        return imageStringCache.find(-1L).orElse(null);
    }

    /**
     * Stores the Base64 form of d under cache key -1 and its detected MIME type in customLogoData.
     * resetImages clears the cache and so drops the encoded logo, while the MIME type stays.
     */
    public void setCustomLogo(final byte[] d) {
        imageStringCache.put(-1L, Base64Codec.encode(d));
        this.customLogoData = MimeTypeResolver.detectMimeType(d);
    }

    public String getCustomLogo() {
        return customLogoData;
    }

    /**
     * Null when no favicon id is set, even though getFaviconEncoded then falls back to a default
     * image.
     */
    public String getFaviconMimeType() {
        if (loadConfig().getFavIconId() == null)
            return null;
        return MimeTypeResolver.detectMimeType(getFaviconData());
    }

    /**
     * Unlike the encoded getters, this returns raw bytes. When no id is set it returns the default
     * app logo image's data, or null if no such default was loaded.
     */
    public byte[] getAppLogoData() {
        if (loadConfig().getSecSignAppLogoId() == null){
            final OrgThemeImage defImg = getDefaultImages().get("secsignapplogo");
            if (defImg == null)
                return null;
            return defImg.getImageData();
        }
        return getImageData(loadConfig().getSecSignAppLogoId());
    }

    /**
     * An id that is null, or not among the org's images, yields a fresh empty OrgThemeImage, so
     * the result is whatever data a new image holds instead of an exception.
     */
    private final byte[] getImageData(final Long imageId){
        return findImage(imageId).orElseGet(OrgThemeImage::new).getImageData();
    }

    private final OrgThemeImage getImage(final Long imageId){
        return findImage(imageId).orElseGet(OrgThemeImage::new);
    }

    /**
     * Loads the org's images through getImages first, while a null id short-circuits to empty.
     */
    private final Optional<OrgThemeImage> findImage(final Long imageId){
        if (imageId == null)
            return Optional.empty();
        return Optional.ofNullable(getImages().get(imageId));
    }

    /**
     * Null for a null id or for an id missing from the loaded fonts.
     */
    private final byte[] getFontDataById(final Long fontId){
        if (fontId == null)
            return null;
        final OrgThemeFont orgThemeFont = getFontById(fontId);
        if (orgThemeFont == null)
            return null;
        return orgThemeFont.getFontData();
    }

    public byte[] getEmailLogoData(final SupportInfo supportInfo){
        return getImageData(supportInfo.getEmailLogoId());
    }

    public String getEmailLogoEncoded(final SupportInfo supportInfo){
        if (supportInfo.getEmailLogoId() == null)
            return getDefaultImageEncoded("emaillogo");
        return imageStringCache.getOrCompute(
                supportInfo.getEmailLogoId(),
                () -> Base64Codec.encode(getEmailLogoData(supportInfo))
        );
    }

    /**
     * Null when the support info has no email logo id. An id missing from the images gives the
     * name of a new empty image.
     */
    public String getEmailLogoName(final SupportInfo supportInfo){
        if (supportInfo.getEmailLogoId() == null)
            return null;
        return getImage(supportInfo.getEmailLogoId()).getName();
    }

    /**
     * Builds the map from all org colors, which after ensureLoaded include every default CSS
     * variable the org has not overridden.
     */
    public Map<String, String> getThemeVariables(){
        ensureLoaded();
        return ColorUtils.toMap(getColors().values());
    }

    /**
     * Falls back to "#000000" both when prop is unknown and when its stored value is empty; for
     * example, an unknown "--foo" gives "#000000".
     */
    public String getColorHex(final String prop){
        final Map<String, OrgThemeColor> colors = getColors();
        final String rgb;
        if (colors.containsKey(prop))
            rgb = colors.get(prop).getColorValue();
        else
            rgb = "#000000";
        return StringUtils.defaultIfEmpty(rgb, "#000000");
    }

    /**
     * Reads only the static defaults, never the org's own colors.
     */
    public String getCssVariable(final String prop){
        return getCssVariables().get(prop);
    }


    /**
     * The position of the logo on the dashboard: the org's theme variable "--logo-position", else
     * its default ("center").
     */
    public String getLogoPosition(){
        return getThemeVariables().getOrDefault("--logo-position", getCssVariable("--logo-position"));
    }

    /**
     * The position of the logo on the login page: the org's theme variable "--logo-login-position",
     * else its default ("left").
     */
    public String getLogoLoginPosition(){
        return getThemeVariables().getOrDefault("--logo-login-position", getCssVariable("--logo-login-position"));
    }

    /**
     * Returns the org styles, with defaults filled in by ensureLoaded.
     */
    public Map<String, OrgThemeStyle> getStyles(){
        ensureLoaded();
        return styles;
    }


    public Map<String, OrgThemeText> getTexts(){
        ensureLoaded();
        return texts;
    }


    /**
     * The private accessors below each call ensureLoaded, so any read loads all per-org data on
     * first use.
     */
    private final Map<Long, OrgThemeFont> getFonts(){
        ensureLoaded();
        return fonts;
    }


    private final Map<String, OrgThemeColor> getColors(){
        ensureLoaded();
        return colors;
    }


    private final Map<Long, OrgThemeImage> getImages(){
        ensureLoaded();
        return images;
    }


    private final OrgThemeText getText(final String textName){
        return getTexts().get(textName);
    }


    private final OrgThemeFont getFontById(final Long fontId){
        return getFonts().get(fontId);
    }

    /**
     * A null varargs array returns an immutable empty map. Each given name maps to TextService's
     * translation of that text, even when the org has no text by that name and getText passes
     * null.
     */
    public Map<String, String> getTranslations(final String lang, final String... textNames){
        if (textNames == null)
            return Collections.emptyMap();
        ensureLoaded();
        final Map<String, String> textMap = new HashMap<>();
        for (final String textName : textNames)
            textMap.put(textName, TextService.translateText(getText(textName), lang));
        return textMap;
    }

    /**
     * Keys come from two sources. Each default link adds its name mapped to the URL in lang and
     * its name plus "Label" mapped to the label, for example "linkImprint" and "linkImprintLabel".
     * Then every org text with a category adds its translations; those are written last, so a text
     * key equal to a link key replaces the link value. Texts without a category are skipped.
     */
    public Map<String, Object> getThemeMap(final String lang) {
        ensureLoaded();
        final Map<String, Object> objects = new HashMap<>();
        // fill maps with available properties
        for (final Map.Entry<String, Link> l : links.entrySet()) {
            objects.put(l.getKey(), l.getValue().getLinks().get(lang));
            objects.put(l.getKey() + "Label", l.getValue().getTranslations().get(lang));
        }
        for (final OrgThemeText t : getTexts().values()) {
            if (t.getCategory() == null)
                continue;
            objects.putAll(TextService.textTranslations(t, lang));
        }
        return objects;
    }

    /**
     * The links of the theme (imprint, privacy policy, ...) in the language: each with its "name",
     * "label", "url" and "position"; label and URL are null when the language has none.
     */
    public List<Map<String, Object>> getThemeLinks(final String lang){
        ensureLoaded();
        final List<Map<String, Object>> list = new ArrayList<>();
        for (final Map.Entry<String, Link> l : links.entrySet()) {
            final Map<String, Object> link = new HashMap<>();
            link.put("name", l.getKey());
            link.put("label", l.getValue().getTranslations().get(lang));
            link.put("url", l.getValue().getLinks().get(lang));
            link.put("position", l.getValue().getPositionId());
            list.add(link);
        }
        return list;
    }

    /**
     * Only texts with a category are listed, as in getThemeMap, and each becomes TextService's
     * entry map for lang.
     */
    public List<Map<String, Object>> getTextList(final String lang){
        ensureLoaded();
        return getTexts().values()
                .stream()
                .filter(textEntry -> Objects.nonNull(textEntry.getCategory()))
                .map(t -> TextService.textEntry(t, lang))
                .collect(Collectors.toList());
    }
    /**
     * Returns a new list on each call, so callers may change it without touching the loaded map.
     */
    public List<OrgThemeImage> getImageList(){
        ensureLoaded();
        return new ArrayList<>(
                getImages().values()
        );
    }
    public List<OrgThemeFont> getFontList(){
        ensureLoaded();
        return new ArrayList<>(
                getFonts().values()
        );
    }

    /*
        Reset functions
    */

    public synchronized void resetAll() {
        // Nulls every loaded field and reloads them at once. imageStringCache and stringCache are
        // left as they are.
        this.orgConfig = null;
        this.styles = null;
        this.colors = null;
        this.texts = null;
        this.images = null;
        this.fonts = null;
        ensureLoaded();
    }

    /**
     * Reloads only the org config; styles, colors, texts, images and fonts stay as loaded.
     */
    public synchronized void resetConfig(){
        this.orgConfig = null;
        ensureLoaded();
    }

    public synchronized void resetColors(){
        this.colors = null;
        ensureLoaded();
    }

    public synchronized void resetStyles(){
        this.styles = null;
        ensureLoaded();
    }

    /**
     * Drops the org config along with the texts, so both are reloaded together.
     */
    public synchronized void resetTexts(){
        this.orgConfig = null;
        this.texts = null;
        ensureLoaded();
    }

    /**
     * Clears the Base64 cache first, including the custom logo under -1. It then reloads the
     * config and the images, so logo ids and their encoded strings come from the same load.
     */
    public synchronized void resetImages(){
        imageStringCache.clear();
        this.orgConfig = null;
        this.images = null;
        ensureLoaded();
    }

    public synchronized void resetFonts(){
        this.fonts = null;
        ensureLoaded();
    }


    /*
        Initialize theme
    */

    public OrgTheme reload () throws ServiceException, SQLException, WorkflowException{
        // Unlike the reset methods, the fields are only nulled here and the caches stay.
        // loadConfig inside ensureDefaultTexts reloads the config, and the rest refill lazily on
        // the next getter. Default images are written before default texts.
        Logger.info("Check all org theme values and load default theme values for orgId '"+orgId+"'");
        this.orgConfig = null;
        this.styles = null;
        this.colors = null;
        this.texts = null;
        this.images = null;
        this.fonts = null;

        loadDefaults();
        ensureDefaultTexts();

        return this;
    }

    /**
     * Copies four login settings from the org's UserConfig into its dashboard settings, each only
     * when that setting is absent, so values already saved are never overwritten. The settings are
     * read once, before any save.
     */
    public void saveLoginDefaults() throws SQLException, WorkflowException, ServiceException {
        // Init org settings that are taken from UserConfig
        DashboardSettings dashboardSettings = ServiceLocator.getInstance().resolve(DashboardSettingsService.class).loadSettings(orgId);
        UserConfig userConfig = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(orgId);
        final DashboardSettingsService dbSettings = ServiceLocator.getInstance().resolve(DashboardSettingsService.class);
        if (!dashboardSettings.containsSetting("login_fake_pw_login")) {
            dbSettings.saveSetting("login_fake_pw_login", userConfig.getFakePwLoginActive(), orgId);
        }
        if (!dashboardSettings.containsSetting("login_display_detailed_error_messages")) {
            dbSettings.saveSetting("login_display_detailed_error_messages", userConfig.getShowClearerErrors(), orgId);
        }
        if (!dashboardSettings.containsSetting("login_allow_onboarding_without_auth")) {
            dbSettings.saveSetting("login_allow_onboarding_without_auth", userConfig.getAlwOnbrdWithtAuth(), orgId);
        }
        if (!dashboardSettings.containsSetting("login_trusted_device")) {
            dbSettings.saveSetting("login_trusted_device", userConfig.getTrustDvcNeedForLgn(), orgId);
        }
    }

    /**
     * The shared default image map is filled before the org's missing logos are written.
     */
    private final void loadDefaults() throws SQLException, WorkflowException {
        initDefaultImageCache();
        loadDefaultImages();
    }

    /**
     * Does nothing unless the saved settings report an unset logo.
     */
    private final void loadDefaultImages() throws WorkflowException, SQLException {
        final DashboardSettingsService dbSettingsSrv = ServiceLocator.getInstance().resolve(DashboardSettingsService.class);
        final DashboardSettings dashboardSettings = dbSettingsSrv.loadSettings(orgId);
        if (!dashboardSettings.hasUnsetLogos()) return;

        final ThemeImageTypes imageTypes = ServiceLocator.getInstance().resolve(ThemeImageTypes.class);
        // set default service logo etc. from the custom theme (if available)
        final TemplateMetaParser themeSource = this.getThemeSource();
        // A theme source takes over all five logo slots at once, whichever of them were already
        // set, and its favicon, if present, then replaces the favicon slot. Each read and write
        // logs its own failure and moves on.
        if (!themeSource.isEmpty()) {
            byte[] data = null;
            try {
                data = themeSource.getLogoData();
            } catch (Exception e) {
                Logger.error(e);
            }
            if (data != null) {
                try {
                    // One image row is shared by five slots; favicon is reassigned below if the
                    // theme supplies its own.
                    final Long imageId = imageTypes.createImage("Custom Logo", null, data, orgId);
                    dbSettingsSrv.setLogoId(imageId, "servicelogo", orgId);
                    dbSettingsSrv.setLogoId(imageId, "favicon", orgId);
                    dbSettingsSrv.setLogoId(imageId, "loginlogo", orgId);
                    dbSettingsSrv.setLogoId(imageId, "extsiglogo", orgId);
                    dbSettingsSrv.setLogoId(imageId, "secsignapplogo", orgId);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            // Reset so that a failed favicon read cannot reuse the logo bytes still held in data.
            data = null;
            try {
                data = themeSource.getFaviconData();
            } catch (Exception e) {
                Logger.error(e);
            }
            if (data != null) {
                try {
                    final Long imageId = imageTypes.createImage("Custom FavIcon", null, data, orgId);
                    dbSettingsSrv.setLogoId(imageId, "favicon", orgId);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } else {
            // dashboard logo
            if (dashboardSettings.getServiceLogoId() == null) {
                // Each slot below is checked against the settings read at the start and filled
                // from a bundled resource only when empty. A missing resource is logged at debug
                // level and leaves the slot unset.
                Logger.debug("No dashboard logo set. Try to load and create new org theme image 'Dashboard Logo'.");
                try {
                    final UploadedFile secSignLogo = WebServer.loadResource("images/secsignlogo_w.png", orgId, false);
                    if (secSignLogo != null) {
                        final Long imageId = imageTypes.createImage("Dashboard Logo", null, secSignLogo.getContent(), orgId);
                        dbSettingsSrv.setLogoId(imageId, "servicelogo", orgId);
                    } else
                        Logger.debug("Did not find 'images/secsignlogo_w.png'.");
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            // login page logo
            if (dashboardSettings.getLoginLogoId() == null) {
                Logger.debug("No login logo set. Try to load and create new org theme image 'Login Logo'.");
                try {
                    final UploadedFile loginPageLogo = WebServer.loadResource("login/img/logo.svg", orgId, false);
                    if (loginPageLogo != null) {
                        final Long imageId = imageTypes.createImage("Login Logo", null, loginPageLogo.getContent(), orgId);
                        dbSettingsSrv.setLogoId(imageId, "loginlogo", orgId);
                    } else
                        Logger.debug("Did not find 'login/img/logo.svg'.");
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            // ext signature page logo
            if (dashboardSettings.getExtSigLogoId() == null) {
                Logger.debug("No ext signature page logo set. Try to load and create new org theme image 'Ext Signature Page Logo'.");
                try {
                    final UploadedFile extSignPageLogo = WebServer.loadResource("images/SecSign-Icon-Logo-white.svg", orgId, false);
                    if (extSignPageLogo != null) {
                        final Long imageId = imageTypes.createImage("Ext Signature Page Logo", null, extSignPageLogo.getContent(), orgId);
                        dbSettingsSrv.setLogoId(imageId, "extsiglogo", orgId);
                    } else
                        Logger.debug("Did not find 'images/SecSign-Icon-Logo-white.svg'.");
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            // favicon
            if (dashboardSettings.getFavIconId() == null) {
                Logger.debug("No favicon set. Try to load and create new org theme image 'Dashboard Favicon'.");
                try {
                    final UploadedFile favicon = WebServer.loadResource("favicon.ico", orgId, false);
                    if (favicon != null) {
                        final Long imageId = imageTypes.createImage("Dashboard Favicon", null, favicon.getContent(), orgId);
                        dbSettingsSrv.setLogoId(imageId, "favicon", orgId);
                    } else
                        Logger.debug("Did not find 'favicon.ico'.");
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            // app logo
            if (dashboardSettings.getSecSignAppLogoId() == null) {
                Logger.debug("No app logo set. Try to load and create new org theme image 'App Logo'.");
                try {
                    final UploadedFile secSignAppLogo = WebServer.loadResource("images/secsign-logo-transparent.png", orgId, false);
                    if (secSignAppLogo != null) {
                        final Long imageId = imageTypes.createImage("App Logo", null, secSignAppLogo.getContent(), orgId);
                        dbSettingsSrv.setLogoId(imageId, "secsignapplogo", orgId);
                    } else
                        Logger.debug("Did not find 'images/secsign-logo-transparent.png'.");
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

    }

    /**
     * Runs at most once while the map stays unlocked. It is guarded by a lock on the map itself,
     * so two threads cannot fill it together. With a theme source, one image object serves the
     * service, app, login, ext-signer and email logos, and a second serves the favicon. Otherwise
     * the service logo fills those five codes first, and the later loads replace the login,
     * ext-signer and app codes when their resources exist.
     */
    private final void initDefaultImageCache() {
        synchronized (defaultImages) {
        if (defaultImages.isLocked()) return;
        byte[] data;
        final TemplateMetaParser themeSource = this.getThemeSource();
        if (!themeSource.isEmpty()) {
            final OrgThemeImage themeImage = new OrgThemeImage();
            themeImage.setCode("servicelogo");
            try {
                // If reading the logo fails, the image is still stored without data, so
                // getDefaultImageEncoded returns null for these codes.
                themeImage.setImageData(themeSource.getLogoData());
            } catch (IOException e) {
                Logger.error(e);
            }
            defaultImages.put("servicelogo", themeImage);
            defaultImages.put("secsignapplogo", themeImage);
            defaultImages.put("loginlogo", themeImage);
            defaultImages.put("extsiglogo", themeImage);
            defaultImages.put("emaillogo", themeImage);

            final OrgThemeImage faviconImage = new OrgThemeImage();
            // A failed favicon read still stores the image, without data and without a code.
            data = null;
            try {
                data = themeSource.getFaviconData();
                faviconImage.setImageData(data);
                faviconImage.setCode("favicon");
            } catch (IOException e) {
                Logger.error(e);
            }
            defaultImages.put("favicon", faviconImage);
        } else {
            // service logo
            try {
                // Serves for every logo code until the specific resources below replace it; the
                // email logo keeps this one.
                final UploadedFile secSignLogo = WebServer.loadResource("images/secsignlogo_w.png", orgId, false);
                if (secSignLogo != null) {
                    final OrgThemeImage themeImage = new OrgThemeImage();
                    themeImage.setImageData(secSignLogo.getContent());
                    themeImage.setCode("servicelogo");
                    defaultImages.put("servicelogo", themeImage);
                    defaultImages.put("secsignapplogo", themeImage);
                    defaultImages.put("loginlogo", themeImage);
                    defaultImages.put("extsiglogo", themeImage);
                    defaultImages.put("emaillogo", themeImage);
                }
            } catch (IOException e) {
                Logger.error(e);
            }

            // login page logo
            try {
                final UploadedFile loginPageLogo = WebServer.loadResource("login/img/logo.svg", orgId, false);
                if (loginPageLogo != null) {
                    final OrgThemeImage orgThemeImage = new OrgThemeImage();
                    orgThemeImage.setImageData(loginPageLogo.getContent());
                    orgThemeImage.setCode("loginlogo");
                    defaultImages.put("loginlogo", orgThemeImage);
                }
            } catch (IOException e) {
                Logger.error(e);
            }

            // ext signature page logo
            try {
                final UploadedFile extSignPageLogo = WebServer.loadResource("images/SecSign-Icon-Logo-white.svg", orgId, false);
                if (extSignPageLogo != null) {
                    final OrgThemeImage orgThemeImage = new OrgThemeImage();
                    orgThemeImage.setImageData(extSignPageLogo.getContent());
                    orgThemeImage.setCode("extsiglogo");
                    defaultImages.put("extsiglogo", orgThemeImage);
                }
            } catch (IOException e) {
                Logger.error(e);
            }

            // app logo
            try {
                final UploadedFile secSignAppLogo = WebServer.loadResource("images/secsign-logo-transparent.png", orgId, false);
                if (secSignAppLogo != null) {
                    final OrgThemeImage orgThemeImage = new OrgThemeImage();
                    orgThemeImage.setImageData(secSignAppLogo.getContent());
                    orgThemeImage.setCode("secsignapplogo");
                    defaultImages.put("secsignapplogo", orgThemeImage);
                }
            } catch (IOException e) {
                Logger.error(e);
            }

            // favicon
            try {
                final UploadedFile favicon = WebServer.loadResource("favicon.ico", orgId, false);
                if (favicon != null) {
                    final OrgThemeImage faviconImage = new OrgThemeImage();
                    faviconImage.setImageData(favicon.getContent());
                    faviconImage.setCode("favicon");
                    defaultImages.put("favicon", faviconImage);
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        // Locked whether or not the loads succeeded, so a missing image is not retried. From here
        // any put throws UnsupportedOperationException.
        defaultImages.lock();
        }
    }

    /**
     * Creates the default footer links once for all orgs, then writes every default text the org
     * lacks. The service name and user entity name also set their ids in the dashboard settings.
     * Each link missing from the org texts is saved with its default labels, URLs and position,
     * and texts that already exist are left unchanged.
     */
    public void ensureDefaultTexts() throws SQLException, ServiceException, WorkflowException {
        synchronized (links) {
            if (!links.isLocked()) {
                // The plain and Ext links share translation codes, so they start with the same
                // labels and URLs. The first map passed holds labels and the second holds URLs,
                // matching Link's order.
                links.put("linkImprint", Link.create(getTranslationsFor("50010028"), getTranslationsFor("50010680"), LinkPositions.DEFAULT));
                links.put("linkPrivacyPolicy", Link.create(getTranslationsFor("50010029"), getTranslationsFor("50010681"), LinkPositions.DEFAULT));
                links.put("linkImprintExt", Link.create(getTranslationsFor("50010028"), getTranslationsFor("50010680"), LinkPositions.DEFAULT));
                links.put("linkPrivacyPolicyExt", Link.create(getTranslationsFor("50010029"), getTranslationsFor("50010681"), LinkPositions.DEFAULT));
                links.lock();
            }
        }
        final TextService textService = ServiceLocator.getInstance().resolve(TextService.class);
        final DashboardSettingsService dbSettingsSrv = ServiceLocator.getInstance().resolve(DashboardSettingsService.class);


        // Texts are read fresh from the service here, not from the cached texts field, so the
        // checks see the current database state.
        final Map<String, OrgThemeText> texts = textService.loadTexts(orgId);

        // service name
        if (!texts.containsKey("serviceName")) {
            dbSettingsSrv.setServiceNameId(textService.createText("serviceName", getTranslationsFor("50011174"), orgId), orgId);
        } else if (loadConfig().getServiceNameId() == null) {
            // Reuses the existing text when it has an id and links that id to the config; only a
            // null id leads to createText.
            Long textId = texts.get("serviceName").getTextId();
            if (textId == null)
                textId = textService.createText("serviceName", getTranslationsFor("50011174"), orgId);
            dbSettingsSrv.setServiceNameId(textId, orgId);
        }
        // Unlike serviceName, an existing userEntityName text is not checked against the config's
        // id.
        if (!texts.containsKey("userEntityName")) {
            dbSettingsSrv.setUserEntityNameId(textService.createText("userEntityName", getTranslationsFor("59000000"), orgId), orgId);
        }

        // texts
        if (!texts.containsKey("dashboardName")) {
            textService.createText("dashboardName", getTranslationsFor("50011684"), orgId);
        }

        if (!texts.containsKey("signaturePortalName")){
            textService.createText("signaturePortalName", getTranslationsFor("80000000"), orgId);
        }

        if (!texts.containsKey("signaturePortalDashboardName")){
            textService.createText("signaturePortalDashboardName", getTranslationsFor("80000002"), orgId);
        }

        if (!texts.containsKey("portalName")) {
            textService.createText("portalName", getTranslationsFor("70004824"), orgId);
        }
        if (!texts.containsKey("metaKeywords")) {
            textService.createText("metaKeywords", getTranslationsFor("92000002"), orgId);
        }
        if (!texts.containsKey("metaDescription")) {
            textService.createText("metaDescription", getTranslationsFor("92000003"), orgId);
        }

        // links
        for (final Map.Entry<String, Link> linkEntry : links.entrySet()) {
            // A link is saved only when no org text has its key, so links the org has already
            // saved survive.
            if (!texts.containsKey(linkEntry.getKey())) {
                final Link link = linkEntry.getValue();
                textService.saveLink(linkEntry.getKey(), link.getTranslations(), link.getLinks(), link.getPositionId(), orgId);
            }
        }
    }


    /*
        Loading functions
    */

    private final OrgTheme ensureLoaded() {
        // Loads the config and then each null field in turn; a field already set is not re-read,
        // so this is cheap after the first call. A failed load is logged and replaced. Styles and
        // colors get empty maps that the defaults then fill, texts and fonts get immutable empty
        // maps, and images get the numbered default images.
        loadConfig();
        if (styles == null) {
            try {
                styles = ServiceLocator.getInstance().getThemeDao().loadStyles(orgId);
            } catch (Exception e) {
                Logger.error(e);
                styles = new HashMap<>();
            }
            // Defaults fill in missing style names as copies, so changes to an org style never
            // reach the shared default. Existing org styles are merged with the default of the
            // same name.
            for (final Map.Entry<String, OrgThemeStyle> defItem : getTextStyles().entrySet()) {
                if (styles.get(defItem.getKey()) == null) {
                    styles.put(defItem.getKey(), ThemeStyles.copy(defItem.getValue()));
                    continue;
                }
                styles.put(
                        defItem.getKey(),
                        ThemeStyles.merge(styles.get(defItem.getKey()), defItem.getValue())
                );
            }
        }
        if (colors == null) {
            try {
                colors = ServiceLocator.getInstance().getThemeDao().loadColors(orgId);
            } catch (Exception e) {
                Logger.error(e);
                colors = new HashMap<>();
            }
            // Only CSS variables the org has no color for are added, so an org value always wins
            // over the default.
            for (final Map.Entry<String, String> defItem : getCssVariables().entrySet()) {
                colors.computeIfAbsent(
                        defItem.getKey(),
                        propName -> ColorUtils.create(propName, defItem.getValue())
                );
            }

        }
        if (texts == null) {
            try {
                texts = ServiceLocator.getInstance().getThemeDao().loadTexts(orgId);
            } catch (Exception e) {
                Logger.error(e);
                texts = Collections.emptyMap();
            }
        }
        if (images == null) {
            try {
                images = ServiceLocator.getInstance().getThemeDao().loadImages(orgId);
            } catch (Exception e) {
                Logger.error(e);
                images = createImageMapWithIds();
            }
        }
        if (fonts == null) {
            try {
                fonts = ServiceLocator.getInstance().getThemeDao().loadFonts(orgId);
            } catch (Exception e) {
                Logger.error(e);
                fonts = Collections.emptyMap();
            }
        }
        return this;
    }

    /**
     * A failed load is logged and replaced by default settings, which then stay cached until a
     * reset nulls orgConfig.
     */
    private final DashboardSettings loadConfig() {
        if (this.orgConfig == null) {
            try {
                this.orgConfig = ServiceLocator.getInstance().getThemeDao().loadOrgConfig(orgId);
            } catch (Exception e) {
                Logger.error(e, "Org config could not be loaded");
                this.orgConfig = DashboardSettingsService.defaultSettings(orgId);
            }
        }
        return this.orgConfig;
    }


    /*
        Translation functions
    */
    public boolean hasCustomTheme() {
        // True when the org's theme source is not empty. The same test picks the theme branches in
        // the image and translation code.
        return !this.getThemeSource().isEmpty();
    }

    /**
     * Fetched from LocalizerFactory on each call rather than kept in this instance.
     */
    public TemplateMetaParser getThemeSource() {
        return LocalizerFactory.getThemeSource(orgId);
    }

    private final Map<String, String> getSourceTranslations(final String srcLang) {
        return getThemeSource().getLanguageTranslations(srcLang);
    }

    /**
     * Without a theme source, this is just the provider's translations for the code. With one, the
     * theme's and the provider's maps for the code are merged.
     */
    @NotNull
    public Map<String, String> getTranslationsFor(final String code){
        final TemplateMetaParser parser = getThemeSource();
        if (parser.isEmpty())
            return TranslationProvider.getTranslations(code);
        return MapMerger.mergeSilent(parser.getTranslations(code), TranslationProvider.getTranslations(code));
    }

    public String translate(final String code, final String lang) {
        return translate(code, null, lang, false);
    }

    /**
     * Uses the locale's language tag; for example, Locale.GERMANY becomes "de-DE".
     */
    public String translate(final String code, final Locale locale) {
        return translate(code, null, locale.toLanguageTag(), false);
    }

    /**
     * A null or empty lang reads the theme translations for "en", while the provider still gets
     * the original lang. For example, lang "" passes "" to the provider together with the English
     * theme translations.
     */
    public String translate(final String code, final Map<String, String> data,
                             final String lang, final boolean isHtml) {
        final String srcLang = StringUtils.defaultIfEmpty(lang, "en");
        return TranslationProvider.translate(code, data, lang, isHtml, getSourceTranslations(srcLang));
    }

    /**
     * Uses the same language fallback as translate: an empty lang picks the "en" theme
     * translations.
     */
    public StringBuilder translateInto(final CharSequence text, final String lang) {
        final String srcLang = StringUtils.defaultIfEmpty(lang, "en");
        return TranslationProvider.translateInto(text, lang, getSourceTranslations(srcLang));
    }


    /**
     * A map whose writes can be shut off. Once it is locked, put, putAll and remove throw
     * UnsupportedOperationException, while reads always pass through to a ConcurrentHashMap. The
     * key, value and entry views reject removal through them. clear is the only way back: it
     * unlocks and empties the map.
     */
    static class LockableMap<T> implements Map<String, T> {

        /**
         * Read and written without synchronization. The OrgTheme code that checks and sets it at
         * run time does so inside synchronized blocks on the map.
         */
        private boolean locked;

        /**
         * Being a ConcurrentHashMap, it rejects null keys and values with NullPointerException.
         */
        private Map<String, T> delegate = new ConcurrentHashMap<>();

        public boolean isLocked() {
            return locked;
        }

        public void lock() {
            this.locked = true;
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public boolean isEmpty() {
            return delegate.isEmpty();
        }

        @Override
        public boolean containsKey(Object key) {
            return delegate.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return delegate.containsValue(value);
        }

        @Override
        public T get(Object key) {
            return delegate.get(key);
        }

        @Override
        public T put(String key, T value) {
            if (isLocked()) {
                throw new UnsupportedOperationException("Theme map was loaded. Cannot put more objects into the map.");
            }
            return delegate.put(key, value);
        }

        @Override
        public T remove(Object key) {
            if (isLocked()) {
                throw new UnsupportedOperationException("Theme map was loaded. Cannot remove objects from the map.");
            }
            return delegate.remove(key);
        }

        @Override
        public void putAll(Map<? extends String, ? extends T> m) {
            if (isLocked()) {
                throw new UnsupportedOperationException("Theme map was loaded. Cannot put more objects into the map.");
            }
            delegate.putAll(m);
        }

        /**
         * Puts all entries and then locks. If the map is already locked, putAll throws before
         * anything is added.
         */
        public void loadAll(Map<? extends String, ? extends T> m) {
            putAll(m);
            lock();
        }

        @Override
        public void clear() {
            // Unlocks as well as empties, so a cleared map can be refilled and locked again.
            this.locked = false;
            delegate.clear();
        }

        @Override
        public Set<String> keySet() {
            return Collections.unmodifiableSet(delegate.keySet());
        }

        @Override
        public Collection<T> values() {
            return Collections.unmodifiableCollection(delegate.values());
        }

        @Override
        public Set<Entry<String, T>> entrySet() {
            return Collections.unmodifiableSet(delegate.entrySet());
        }
    }

    /**
     * A default footer link: labels and URLs per language plus a position id, all three required.
     */
    private static class Link {
        @NotNull
        Map<String, String> translations;

        @NotNull
        Map<String, String> links;

        @NotNull
        Integer positionId;

        public static Link create(
                @NotNull final Map<String, String> translations,
                @NotNull final Map<String, String> links,
                final Integer positionId
        ){
            return new Link(translations, links, positionId);
        }

        public Link(
                @NotNull final Map<String, String> translations,
                @NotNull final Map<String, String> links,
                final Integer positionId
        ) {
            // A null for any argument throws NullPointerException with a message, so the getters
            // can return the fields without checks.
            this.translations = Objects.requireNonNull(translations, "Cannot create link instance. Translations map is null.");
            this.links = Objects.requireNonNull(links, "Cannot create link instance. Links map is null.");
            this.positionId = Objects.requireNonNull(positionId, "Cannot create link instance. Positon ID is null.");
        }

        @NotNull
        public Map<String, String> getTranslations() {
            return translations;
        }

        @NotNull
        public Map<String, String> getLinks() {
            return links;
        }

        @NotNull
        public Integer getPositionId() {
            return positionId;
        }
    }

}
