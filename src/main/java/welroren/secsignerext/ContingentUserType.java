package welroren.secsignerext;

import java.io.Serial;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserType;

/**
 * User type of an account
 */
public final class ContingentUserType extends TransferObject {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    @Serial
    private static final long serialVersionUID = 20260319001L;

    /**
     * Title of the contingent, if german
     */
    private String titleGerman;
    /**
     * Title of the contingent, if english
     */
    private String titleEnglish;

    /**
     * Title of the contingent
     */
    private String name;

    /**
     * Order for display, unused
     */
    private Long orderBy;

    /**
     * Starter contingent is used in this contingent type
     */
    private Boolean usesStarterContingent;

    /**
     * This is an API user
     */
    private Boolean apiUser;

    /**
     * Id of the contingent user type
     */
    private Long contingentId;

    /**
     * The user type as stored in the table CntngntUserType.
     */
    ContingentUserType(@NotNull CntngntUserType entity) {
        this.titleGerman = entity.getTitleGerman();
        this.titleEnglish = entity.getTitleEnglish();
        this.name = entity.getName();
        this.orderBy = entity.getOrderby();
        this.usesStarterContingent = entity.getUsesStarterCntgngt();
        this.apiUser = entity.getIsApiUser();
        this.contingentId = entity.getId();
    }

    /**
     * Returns the same field as getContingentId, so both always agree.
     */
    public Long getId() {
        return contingentId;
    }

    public Long getContingentId() {
        return contingentId;
    }

    public String getName() {
        return name;
    }

    public String getTitleGerman() {
        return titleGerman;
    }

    public String getTitleEnglish() {
        return titleEnglish;
    }

    /**
     * Boolean wrapper, so null means unset; unboxing it directly would throw NullPointerException.
     */
    public Boolean getUsesStarterContingent() {
        return usesStarterContingent;
    }

    public Boolean getApiUser() {
        return apiUser;
    }

    /** The display order. */
    public Long getOrderBy() {
        return orderBy;
    }

    @Override
    public String toString() {
        // Lists every field; null fields print as the word null.
        final StringBuilder sb = new StringBuilder("CntngntUserType{");
        sb.append(", titleGerman='").append(titleGerman).append('\'');
        sb.append(", titleEnglish='").append(titleEnglish).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", orderby=").append(orderBy);
        sb.append(", usesStarterCntgngt=").append(usesStarterContingent);
        sb.append(", isApiUser=").append(apiUser);
        sb.append(", id=").append(contingentId);
        sb.append('}');
        return sb.toString();
    }

}
