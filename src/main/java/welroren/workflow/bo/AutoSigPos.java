package welroren.workflow.bo;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Entity class that represents a signature position to be set automatically.
 * To place this position on a document, the document is searched for a phrase on its pages, or the position is
 * given by coordinates.
 */
public class AutoSigPos extends Entity {

  private static final long serialVersionUID = 20251008001L;

  private static final String[] attributeNames = new String[]{
    "OrgId",
    "Active",
    "templateId",
    "signerName",
    "signerFirstname",
    "signerLastname",
    "workflowStepId",
    "SearchPhrase",
    "XAlignment",
    "YAlignment",
    "PageMode",
    "PageIndices",
    "IsAutoSeal",
    "WflActionTypeId",
    "DateCreated",
    "DateChanged",
    "CreatedBy",
    "ModifiedBy",
    "TeaserText",
    "PriorityIndex",
    "anchorPage",
    "anchorTop",
    "anchorLeft",
    "anchorWidth",
    "anchorHeight",
    "templatePageWidth",
    "templatePageHeight",
    "isTemplateKeyword",
    "isAutoCompletion",
    "shortName",
    "findAll",
    "isCoordAutoSigPos",
    "topCoord",
    "leftCoord",
    "pageNum",
    "useAsDefaultPos",
  };

  /**
   * ID of the organization that the signature position is assigned to.
   */
  private Long orgId;

  /**
   * Specifies whether the signature position is active.
   */
  private Boolean active;

  /**
   * ID of the template which the signature position is assigned to.
   */
  private Long templateId;

  /**
   * Signer name of the workflow step for which this coordinate is created
   */
  private String signerName;

  /**
   * Signer first name of the workflow step for which this coordinate is created
   */
  private String signerFirstname;

  /**
   * Signer last name of the workflow step for which this coordinate is created
   */
  private String signerLastname;

  /**
   * WflStep assigned to this
   */
  private Long workflowStepId;

  /**
   * The search phrase used to find where the signature position is to be set automatically.
   */
  private String searchPhrase;

  /**
   * The X position of the signature position relative to the search phrase can be specified as start, end, left,
   * right, center.
   */
  private String xAlignment;

  /**
   * The Y position of the signature position relative to the search phrase can be specified as top, bottom, center.
   */
  private String yAlignment;

  /**
   * The pages on which the search is performed can be specified as all, first, last or custom (cf. field PageIndices).
   */
  private String pageMode;

  /**
   * In case field PageMode is specified as custom, the comma-separated page numbers to search.
   */
  private String pageIndices;

  /**
   * If true, this signature position is an auto seal and has no workflow action type.
   */
  private Boolean isAutoSeal;

  /**
   * ID of workflow action type that is coordinated with this signature position.
   */
  private Long wflActionTypeId;

  /**
   * Teaser text of this signature position, at most 255 characters.
   */
  private String teaserText;

  /**
   * A rank value for this signpos.
   */
  private Long priorityIndex;

  /**
   * The page of the anchor.
   */
  private Long anchorPage;

  /**
   * The top pos the user gave for the anchor - auto sign pos anchor.
   */
  private Long anchorTop;

  /**
   * The left pos the user gave for the anchor - auto sign pos anchor.
   */
  private Long anchorLeft;

  /**
   * The width given by the user for this signpos.
   */
  private Long anchorWidth;

  /**
   * The Height given by the user for this signpos
   */
  private Long anchorHeight;

  /**
   * The width of the template page.
   */
  private Long templatePageWidth;

  /**
   * Whether the signpos is based on a template keyword.
   */
  private Boolean isTemplateKeyword;

  /**
   * The height of the template page.
   */
  private Long templatePageHeight;

  /**
   * Whether this keyword can be auto completed.
   */
  private Boolean isAutoCompletion;

  /**
   * Searches all occurrences of this phrase.
   */
  private Boolean findAll;

  /**
   * True if this is a sign position coordinate instead of an auto sig pos
   */
  private Boolean isCoordAutoSigPos;

  /**
   * Top coordinate, 0 to 100000
   */
  private Long topCoord;

  /**
   * Left coordinate, 0 to 100000
   */
  private Long leftCoord;

  /**
   * Page number, 4 digits max
   */
  private Long pageNum;

  /**
   * Whether this coordinate is used as the default position
   */
  private Boolean useAsDefaultPos;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public boolean isAudited() {
    // Returns true, so changes to positions are audited.
    return true;
  }


  /**
   * Checks and normalizes the position. With forUpdate false, every required field must be set;
   * with forUpdate true, a null value passes. Fields that do not apply to the chosen mode are
   * cleared as a side effect, so the object can change even when no exception is thrown.
   */
  public void validate(boolean forUpdate) throws ValidationException {
    // orgId,createdBy,DateCreated are only checked when inserting
    if (getOrgId() == null && !forUpdate) throw new ValidationException(this, "OrgId", BoErrorType.REQUIRED);
    if (getCreatedBy() == null && !forUpdate) throw new ValidationException(this, "CreatedBy", BoErrorType.REQUIRED);
    if (getDateCreated() == null && !forUpdate) throw new ValidationException(this, "DateCreated", BoErrorType.REQUIRED);
    if (getActive() == null && !forUpdate) throw new ValidationException(this, "Active", BoErrorType.REQUIRED);
    final Boolean isCoordAutoSigPos = getIsCoordAutoSigPos();
    if (isCoordAutoSigPos == null && !forUpdate) throw new ValidationException(this, "IsCoordAutoSigPos", BoErrorType.REQUIRED);
    // A null flag, which is possible only on update, counts as phrase mode.
    final boolean currIsCooAutoSigPos = Boolean.TRUE.equals(isCoordAutoSigPos);
    final Boolean asealBool = getIsAutoSeal();
    // This runs before the action type check below, so an auto seal never fails for a missing
    // action.
    if (asealBool == null) {
      if (!forUpdate) throw new ValidationException(this, "IsAutoSeal", BoErrorType.REQUIRED);
    } else if (asealBool) {
      // remove the action if this is an autoseal
      setWflActionTypeId(null);

      // remove teaser text if this is an autoseal
      if (!currIsCooAutoSigPos) {
        // Coordinate positions keep their teaser text, because the coordinate branch further down
        // requires it.
        setTeaserText(null);
      }
    }
    // Required only when IsAutoSeal is explicitly false and the call is an insert. A null flag
    // skips the check.
    if (getWflActionTypeId() == null && Boolean.FALSE.equals(asealBool) && !forUpdate) {
      throw new ValidationException(this, "WflActionTypeId", BoErrorType.REQUIRED);
    }
    final String currSearchPhrase = getSearchPhrase();
    // Coordinate mode drops the phrase instead of checking it. The alignments, page mode and page
    // indices follow the same pattern.
    if (currIsCooAutoSigPos) {
      setSearchPhrase(null);
    } else if (getSearchPhrase() == null) {
      if (!forUpdate) throw new ValidationException(this, "SearchPhrase", BoErrorType.REQUIRED);
    } else if (currSearchPhrase.length() > 255) {
      throw new ValidationException(this, "SearchPhrase", BoErrorType.TOO_LONG, 255);
    }
    // Checked in both modes.
    checkMaxLength("signerFirstname", getSignerFirstname(), 255);
    checkMaxLength("signerLastname", getSignerLastname(), 255);
    final String currXAlignment = getXAlignment();
    if (currIsCooAutoSigPos) {
      setXAlignment(null);
    } else if (currXAlignment == null) {
      if (!forUpdate) throw new ValidationException(this, "XAlignment", BoErrorType.REQUIRED);
    } else if (currXAlignment.length() > 255) {
      throw new ValidationException(this, "XAlignment", BoErrorType.TOO_LONG, 255);
    } else if (!Arrays.asList("start", "end", "left", "right", "center").contains(currXAlignment)) {
      throw new ValidationException(this, "XAlignment");
    }
    final String currYAlignment = getYAlignment();
    if (currIsCooAutoSigPos) {
      setYAlignment(null);
    } else if (currYAlignment == null) {
      if (!forUpdate) throw new ValidationException(this, "YAlignment", BoErrorType.REQUIRED);
    } else if (currYAlignment.length() > 255) {
      throw new ValidationException(this, "YAlignment", BoErrorType.TOO_LONG, 255);
    } else if (!Arrays.asList("top", "bottom", "center").contains(currYAlignment)) {
      throw new ValidationException(this, "YAlignment");
    }

    final String currPageMode = getPageMode();
    if (currIsCooAutoSigPos) {
      setPageMode(null);
    } else if (currPageMode == null) {
      if (!forUpdate) throw new ValidationException(this, "PageMode", BoErrorType.REQUIRED);
    } else if (currPageMode.length() > 255) {
      throw new ValidationException(this, "PageMode", BoErrorType.TOO_LONG, 255);
    } else if (!Arrays.asList("all", "first", "last", "custom").contains(currPageMode)) {
      throw new ValidationException(this, "PageMode");
    } else if (!currPageMode.equals("custom")) {
      // reset pageindices if the page mode is not custom
      setPageIndices(null);
    }

    // Read after the auto-seal step, which may already have cleared it. The 255 limit applies in
    // both modes.
    final String teaserText = getTeaserText();
    if (teaserText != null && teaserText.length() > 255) {
      throw new ValidationException(this, "TeaserText", BoErrorType.TOO_LONG, 255);
    }

    // Read after the page-mode step, so indices left over from all, first or last are already gone
    // here and are not rejected.
    final String currPageIndices = getPageIndices();
    if (currIsCooAutoSigPos) {
      setPageIndices(null);
    } else if (currPageIndices != null) {
      if (currPageMode != null && !currPageMode.equals("custom")) {
        throw new ValidationException(this, "PageIndices");
      } else if (currPageIndices.length() > 255) {
        throw new ValidationException(this, "PageIndices", BoErrorType.TOO_LONG, 255);
      } else if ( !Pattern.matches("\\d+(?:,\\d+)*", currPageIndices) ) {
        throw new ValidationException(this, "PageIndices");
      }
    } else if ("custom".equals(currPageMode)) {
      throw new ValidationException(this, "PageIndices");
    }

    checkMaxLength("ShortName", getShortName(), 255);
    final Boolean findAll = getFindAll();
    if (currIsCooAutoSigPos) {
      // Coordinate positions are not searched, so findAll is fixed to false. In phrase mode it is
      // required on insert.
      setFindAll(Boolean.FALSE);
    } else if (findAll == null && !forUpdate) throw new ValidationException(this, "FindAll", BoErrorType.REQUIRED);

    if (currIsCooAutoSigPos) {
      // Required in coordinate mode even on update. A value made only of whitespace counts as
      // missing.
      if (teaserText == null || teaserText.trim().isEmpty()) throw new ValidationException(this, "TeaserText", BoErrorType.REQUIRED);
      final Long topCoord = getTopCoord();
      // The bounds are inclusive and a null coordinate passes: 0 and 100000 are accepted, 100001
      // is not.
      if (topCoord != null && (topCoord < 0 || topCoord > 100000)) throw new ValidationException(this, "TopCoord");
      final Long leftCoord = getLeftCoord();
      if (leftCoord != null && (leftCoord < 0 || leftCoord > 100000)) throw new ValidationException(this, "LeftCoord");
      final Long pageNum = getPageNum();
      // Four digits at most, so 0 to 9999 pass and 10000 fails.
      if (pageNum != null && (pageNum < 0 || pageNum > 9999)) throw new ValidationException(this, "PageNum");
      if (getUseAsDefaultPos() == null) setUseAsDefaultPos(Boolean.FALSE);
    } else {
      // Phrase positions carry no coordinates, and useAsDefaultPos is forced to false whatever was
      // set.
      setTopCoord(null);
      setLeftCoord(null);
      setPageNum(null);
      setUseAsDefaultPos(Boolean.FALSE);
    }
  }


  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getTemplateId() {
    return templateId;
  }

  public void setTemplateId(Long templateId) {
    this.templateId = templateId;
  }

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }


  public String getSearchPhrase() {
    return searchPhrase;
  }

  public void setSearchPhrase(String searchPhrase) {
    this.searchPhrase = searchPhrase;
  }

  public String getXAlignment() {
    return xAlignment;
  }

  public void setXAlignment(String xAlignment) {
    this.xAlignment = xAlignment;
  }

  public String getYAlignment() {
    return yAlignment;
  }

  public void setYAlignment(String yAlignment) {
    this.yAlignment = yAlignment;
  }

  public String getPageMode() {
    return pageMode;
  }

  public void setPageMode(String pageMode) {
    this.pageMode = pageMode;
  }

  public String getPageIndices() {
    return pageIndices;
  }

  public void setPageIndices(String pageIndices) {
    this.pageIndices = pageIndices;
  }

  public Boolean getIsAutoSeal() {
    return isAutoSeal;
  }

  /**
   * Alias of getIsAutoSeal over the same field. setAutoSeal below likewise matches setIsAutoSeal.
   */
  public Boolean isAutoSeal() { return isAutoSeal; }

  public void setIsAutoSeal(Boolean autoseal) {
    this.isAutoSeal = autoseal;
  }

  public void setAutoSeal(Boolean autoseal) {
    this.isAutoSeal = autoseal;
  }

  public String getTeaserText() {
    return teaserText;
  }

  public void setTeaserText(String teaserText) {
    this.teaserText = teaserText;
  }

  public Long getTemplatePageHeight() {
    return templatePageHeight;
  }

  public void setTemplatePageHeight(Long templatePageHeight) {
    this.templatePageHeight = templatePageHeight;
  }

  public Long getWflActionTypeId() {
    return wflActionTypeId;
  }

  public void setWflActionTypeId(Long wflActionTypeId) {
    this.wflActionTypeId = wflActionTypeId;
  }

  public void setTopCoord(@Nullable Long top) {
    this.topCoord = top;
  }

  public void setLeftCoord(@Nullable Long left) {
    this.leftCoord = left;
  }

  public void setPageNum(@Nullable Long pageNum) {
    this.pageNum = pageNum;
  }

  public String getSignerName() {
    return signerName;
  }

  public void setSignerName(String signerName) {
    this.signerName = signerName;
  }

  public String getSignerFirstname() {
    return signerFirstname;
  }

  public void setSignerFirstname(String signerFirstname) {
    this.signerFirstname = signerFirstname;
  }

  public String getSignerLastname() {
    return signerLastname;
  }

  public void setSignerLastname(String signerLastname) {
    this.signerLastname = signerLastname;
  }


  public Long getWorkflowStepId() {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId) {
    this.workflowStepId = workflowStepId;
  }

  public Long getAnchorWidth() {
    return anchorWidth;
  }

  public void setAnchorWidth(Long anchorWidth) {
    this.anchorWidth = anchorWidth;
  }

  public Long getAnchorLeft() {
    return anchorLeft;
  }

  public void setAnchorLeft(Long anchorLeft) {
    this.anchorLeft = anchorLeft;
  }

  public Long getAnchorTop() {
    return anchorTop;
  }

  public void setAnchorTop(Long anchorTop) {
    this.anchorTop = anchorTop;
  }

  public Long getAnchorPage() {
    return anchorPage;
  }

  public void setAnchorPage(Long anchorPage) {
    this.anchorPage = anchorPage;
  }

  public Long getPriorityIndex() {
    return priorityIndex;
  }

  public void setPriorityIndex(Long priorityIndex) {
    this.priorityIndex = priorityIndex;
  }

  public Long getAnchorHeight() {
    return anchorHeight;
  }

  public void setAnchorHeight(Long anchorHeight) {
    this.anchorHeight = anchorHeight;
  }

  public Long getTemplatePageWidth() {
    return templatePageWidth;
  }

  public void setTemplatePageWidth(Long templatePageWidth) {
    this.templatePageWidth = templatePageWidth;
  }

  public Boolean getIsTemplateKeyword() {
    return isTemplateKeyword;
  }

  public void setIsTemplateKeyword(Boolean isTemplateKeyword) {
    this.isTemplateKeyword = isTemplateKeyword;
  }

  public Boolean getIsAutoCompletion() {
    return isAutoCompletion;
  }

  public void setIsAutoCompletion(Boolean isAutoCompletion) {
    this.isAutoCompletion = isAutoCompletion;
  }

  public Boolean getFindAll() {
    return findAll;
  }

  public void setFindAll(Boolean findAll) {
    this.findAll = findAll;
  }

  public Boolean getIsCoordAutoSigPos() {
    return isCoordAutoSigPos;
  }

  public void setIsCoordAutoSigPos(@Nullable Boolean isCoordAutoSigPos) {
    this.isCoordAutoSigPos = isCoordAutoSigPos;
  }

  public Long getTopCoord() {
    return topCoord;
  }

  public Long getLeftCoord() {
    return leftCoord;
  }

  public Long getPageNum() {
    return pageNum;
  }

  public Boolean getUseAsDefaultPos() {
    return useAsDefaultPos;
  }

  public void setUseAsDefaultPos(@Nullable Boolean useAsDefaultPos) {
    this.useAsDefaultPos = useAsDefaultPos;
  }
}
