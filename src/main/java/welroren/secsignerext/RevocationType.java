/*
 * Lists the two ways a portfolio can be revoked. Each carries a numeric code, a URL key, a slug, a
 * localization key, a database id and the portfolio state it leads to, and each can be looked up
 * by URL key or by database id.
 */
package welroren.secsignerext;

import java.util.Objects;

public enum RevocationType {

    TEMPORARY(52, "TEMPORARY", "temporary", "80002431", 1L, PortfolioState.TEMPORARILY_INVALIDATED),

    PERMANENT(53, "PERMANENT", "permanent", "80002432", 2L, PortfolioState.PERMANENTLY_INVALIDATED);

    /**
     * Matches the URL key ignoring case, so temporary gives TEMPORARY; a null or unknown key
     * throws IllegalArgumentException.
     */
    public static RevocationType fromUrlKey(String key) {
        for (RevocationType type: RevocationType.values()) {
            if (type.urlKey.equalsIgnoreCase(key)){
                return type;
            }
        }
        throw new IllegalArgumentException("No RevocationType found for URL key: " + key);
    }

    public static RevocationType fromDbId(Long dbId) {
        for (RevocationType type: RevocationType.values()) {
            // Objects.equals compares Long values rather than references and accepts null, so 2L
            // gives PERMANENT, while null or 3L throw.
            if (Objects.equals(type.dbId, dbId)){
                return type;
            }
        }
        throw new IllegalArgumentException("No RevocationType found for DB id: " + dbId);
    }

    private final int code;
    private final String urlKey;
    private final String slug;
    private final String localizationKey;
    private final Long dbId;
    private final PortfolioState internalType;

    RevocationType(int code, String urlKey, String slug, String localizationKey, Long dbId, PortfolioState internalType) {
        this.code = code;
        this.urlKey = urlKey;
        this.slug = slug;
        this.localizationKey = localizationKey;
        this.dbId = dbId;
        this.internalType = internalType;
    }

    public String getSlug() {
        return slug;
    }

    public Long getDbId() {
        return dbId;
    }

    public int getCode() {
        return code;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public PortfolioState getInternalType() {
        return internalType;
    }
}
