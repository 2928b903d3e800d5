/*
 * Builds the admin dashboard page and takes out every part the current user may not see. The
 * constructor works out organisation and user-contingent flags once. loadTemplate renders the main
 * content, inserts the menu with its JSON data for workflow contexts, presets and counters, and
 * places the main content in the page. fillPlaceholders fills in session and request values and
 * then calls applyPermissions. applyPermissions runs the add...Rules methods against one
 * ReplacementRule, whose build method turns licence checks, workflow settings and permission
 * lookups into a set of markers for StringUtils.removeMarkers, and stores that rule in a
 * per-session cache. The menu code and the rule methods share the lazily loaded permission
 * checker, the org's WorkflowConf and several session-scoped caches.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.TenantUserRestri;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UsrCntngntPckg;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflActionType.ActionKind;

/**
 * Dashboard page on top of AdminPage. The settings, session, request, config and connection
 * members used throughout are not declared here, so they come from the superclass chain. Every
 * flag that the rule methods read is set in the constructor. Later calls to the three public
 * setters only change how insertMenu picks and fills the menu.
 */
public class BasePage extends AdminPage {

  /** Action code mapped to its permission and the name of its pattern. */
  private static final Map<Integer, Pair<String, String>> PORTAL_PERMISSIONS =
      new HashMap<>();

  static {
    // Eleven action codes in total. addSignaturePortalRules hides '%' + second + '%' when the
    // first element is missing from the permission checker or the workflow flag for that code is
    // off. Its remote-provider loop also looks codes up here by number. Because this is a HashMap,
    // iteration order is unspecified, which is harmless because hiding only adds to a set.
    PORTAL_PERMISSIONS.put(18,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature",
            "signatureportal-remote-simple-signature"));
    PORTAL_PERMISSIONS.put(8,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
            "signatureportal-remote-advanced-signature"));
    PORTAL_PERMISSIONS.put(9,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
            "signatureportal-remote-qualified-signature"));
    PORTAL_PERMISSIONS.put(17,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature",
            "signatureportal-remote-digitalseal-signature"));
    PORTAL_PERMISSIONS.put(2,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature",
            "signatureportal-local-simple-signature"));
    PORTAL_PERMISSIONS.put(3,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature",
            "signatureportal-local-advanced-signature"));
    PORTAL_PERMISSIONS.put(4,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature",
            "signatureportal-local-qualified-signature"));
    PORTAL_PERMISSIONS.put(5,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature",
            "signatureportal-local-digitalseal-signature"));
    PORTAL_PERMISSIONS.put(19,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature",
            "signatureportal-timestamp-signature"));
    // Code 1 maps to the verification permission. Like every other entry, it is only consulted
    // through the loops in addSignaturePortalRules, which hide the pattern when the permission or
    // the flag for code 1 is missing.
    PORTAL_PERMISSIONS.put(1,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
            "signatureportal-signature-verification"));
    // Last of the eleven entries. If a code is added to ActionCodeUtil.remoteActionCodes, it needs
    // an entry here too, because the remote loop reads getSecond() on the lookup result directly.
    PORTAL_PERMISSIONS.put(21,
        new Pair<>("welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature",
            "signatureportal-general-signature"));
  }

  /** Whether this dashboard page belongs to the first organization. */
  private boolean isFirstOrg;
  /**
   * Negation of OrgManager.isTenant for the page's org. addSealRules uses it to choose between
   * hiding every tenant seal marker and evaluating the tenant seal settings. addOrganizationRules
   * uses it to choose between hiding %is-tenant% and %is-org%. fillPlaceholders writes it as
   * %isorg%.
   */
  private boolean isOrg;
  /**
   * True when OrgManager.getChildOrgIds returns at least one id. When false, addStripeRules hides
   * %org-has-tenants%.
   */
  private boolean hasChildOrgs;

  /** Whether user contingents are enabled or not. */
  private boolean userContingentsEnabled;
  /** Only determined if user contingents are enabled. */
  private boolean contingentAssigned;
  /**
   * Only set when contingents are enabled, the licence has both payment flags, and the org's
   * Stripe config exists with a non-null API key. It is then true only if getEnabled() is
   * Boolean.TRUE, so a null enabled value counts as false.
   */
  private boolean stripeEnabled;
  /**
   * True when the payment service returns a non-empty Stripe customer id for the user in this org.
   * When false, addServerConfigRules hides %usercontingentbilling-dashboard%.
   */
  private boolean hasUserContingentBilling;
  /**
   * Controls %myusercontingent-dashboard%. It is set in the constructor from the four-way check
   * described there, and only when contingents are enabled and a user id is known.
   */
  private boolean hasMyUserContingent;
  /**
   * Only computed for tenants with contingents enabled, through hasTenantUserRestrictions. It
   * works together with canManageApiPackages to show the API package entry.
   */
  private boolean tenantHasRestrictions;
  /**
   * Only computed for tenants with contingents enabled, so it stays false for non-tenant orgs and
   * when contingents are off. That hides %usercontingentapipackage-dashboard% in both branches of
   * addServerConfigRules.
   */
  private boolean canManageApiPackages;
  /**
   * Takes the result of UserContingentManager.isDemoStartable for the session's contingent
   * package. When false, %demousercontingent-dashboard% is hidden and the constructor looks for an
   * expiring demo package instead.
   */
  private boolean demoActive;
  /** Timestamp in milliseconds, null if none is set. */
  private Long demoExpiresAt;
  /**
   * Defaults to true. When set to false, insertMenu removes %menu_template% and inserts nothing,
   * whatever the session type.
   */
  private boolean showMenu = true;
  /**
   * Together with confirmationRequired, selects pattern_menu_hidden.html instead of
   * pattern_menu.html in insertMenu. The menu header is still inserted either way.
   */
  private boolean menuHidden;
  /** The page asks the user to confirm something (terms of service) before the dashboard is used. */
  private boolean confirmationRequired;
  /**
   * Memo for permissions(). It is filled on the first successful lookup and reused for the rest of
   * this page object's life.
   */
  private PermissionChecker permissionCache;

  /**
   * Fixes the template name for AdminPage and then computes every flag once. Exceptions from the
   * first-org check and from the contingent block are only logged, and the affected flags keep
   * their Java defaults: false, or null for demoExpiresAt. A false isFirstOrg then hides the
   * server schedule, licence, task and log markers, and the multiple-orgs and first-org markers.
   */
  public BasePage(BaseRequestHandler request, Connection conn) {
    super(request, "secsignid-admin-dashboard.html", conn);
    try {
      isFirstOrg = OrgManager.isFirstOrgId(getOrgId(), settings, conn);
    } catch (Exception e) {
      Logger.error(e);
      Logger.warn("Can't check if dashboard page belongs to first org.");
    }
    // Unlike the checks around it, these two lookups sit outside any try block, so an unchecked
    // exception from either one ends construction of the page.
    isOrg = !OrgManager.isTenant(getOrgId(), conn);
    hasChildOrgs = !OrgManager.getChildOrgIds(getOrgId()).isEmpty();

    // One try block covers every contingent-related flag. If any step throws, the flags assigned
    // after that point keep their defaults. For example, a failure in the Stripe config lookup
    // leaves hasUserContingentBilling, hasMyUserContingent, tenantHasRestrictions,
    // canManageApiPackages and demoActive false.
    try {
      Long userId = getUserIdOrNull();
      userContingentsEnabled = ServiceLocator.getInstance()
          .getContactDirectoryChecker().areContingentsEnabled(getOrgId());
      // contingentAssigned needs both an assignment for the user and a non-tenant org. A tenant
      // user with an assignment therefore still gets false, which hides
      // %manageusercontingent-dashboard%.
      if (userContingentsEnabled && userId != null) {
        contingentAssigned =
            DaoFactory.getDao(UserContingentBl.class).isAssigned(userId, conn)
                && !OrgManager.isTenant(getOrgId(), conn);
      }

      // Both payment licence flags are required on top of contingents being enabled. Without them
      // stripeEnabled stays false, and addServerConfigRules hides %buyusercontingent-dashboard%
      // again on the same licence flags.
      if (userContingentsEnabled && settings.getLicence().hasPayment()
          && settings.getLicence().hasPaymentUsercontingents()) {
        StripeConfig config =
            ServiceLocator.getInstance().getStripeConfigService().getStripeConfig(getOrgId());
        if (config != null && config.getApiKey() != null) {
          stripeEnabled = Boolean.TRUE.equals(config.getEnabled());
        }
      }
      // StringUtils.isEmpty is used on the customer id, so both a missing id and an empty one
      // leave billing false.
      if (userContingentsEnabled && userId != null) {
        hasUserContingentBilling =
            !StringUtils.isEmpty(ServiceLocator.getInstance()
                .getPaymentUserInfoService().getStripeCustomerId(userId, getOrgId()));
      }
      // Because && binds tighter than ||, the tenant test pairs only with findByTenantId. The flag
      // becomes true if the user has payment info, contingentAssigned is true, an assignment row
      // exists, or the org is a tenant that owns a contingent. A tenant without its own contingent
      // can still qualify through any of the first three checks.
      if (userContingentsEnabled && userId != null && (ServiceLocator
        .getInstance().getPaymentUserInfoService().findByUserIdAndOrg(userId, getOrgId()) != null
          || contingentAssigned
          || DaoFactory.getDao(UsrCntngntAssignBl.class)
              .findByUserIdId(userId, conn) != null
          || OrgManager.isTenant(getOrgId(), conn)
              && DaoFactory.getDao(UserContingentBl.class)
                  .findByTenantId(getOrgId(), conn) != null)) {
        hasMyUserContingent = true;
      }
      // Runs the restriction query and the permission lookup only for tenants. Both results feed
      // %usercontingentapipackage-dashboard%, which stays visible only when both are true.
      if (userContingentsEnabled && OrgManager.isTenant(getOrgId(), conn)) {
        tenantHasRestrictions = hasTenantUserRestrictions(getOrgId());
        canManageApiPackages = permissions().hasPermission(
            "welroren.secsignid.rest.v2.UserContingentApiPackage.manageForTenantOrg");
      }

      // The demo checks need a session whose contingent package id is set. Without one, demoActive
      // stays false and demoExpiresAt stays null, so both demo markers are hidden.
      if (userContingentsEnabled && session != null
          && session.getContingentPackageId() != null) {
        UserContingentManager manager =
            ServiceLocator.getInstance().getUserContingentManager();

        demoActive =
            manager.isDemoStartable(session.getContingentPackageId(), getOrgId());

        // check if an active demo package exists and is about to expire
        if (!demoActive) {
          // Only reached when a demo is not startable, so a non-null demoExpiresAt always comes
          // with demoActive false.
          UsrCntngntPckg demoPackage =
              manager.getActiveDemoPackage(session.getContingentPackageId(), getOrgId());

          if (demoPackage != null && demoPackage.getNotValidAfter() != null) {
            Date notValidAfter = demoPackage.getNotValidAfter();
            Date now = new Date();
            Date oneWeekLater = DateUtils.addDays(7);

            // Accepts an end strictly after now and not after the date that DateUtils.addDays(7)
            // returns. An end equal to now is rejected because after(now) is false. An end exactly
            // equal to oneWeekLater is accepted because !after(oneWeekLater) is true. Ends further
            // out leave demoExpiresAt null, which hides %demousercontingent-expiry-dashboard%.
            if (notValidAfter.after(now) && !notValidAfter.after(oneWeekLater)) {
              demoExpiresAt = notValidAfter.getTime();
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.error(e);
      // Logs the exception class, message and stack trace length. The null check on
      // getStackTrace() picks between the two suffixes.
      Logger.warn("Can't check if user contingents are enabled: "
          + e.getClass() + " " + e.getMessage()
          + (e.getStackTrace() != null ? ", StackTrace Length:"
              + e.getStackTrace().length : ", Stacktrace is null"));
    }
  }

  /**
   * Renders the main content first and inserts the menu at "%menu_template%". It then puts the
   * main content at "%dashboard_template%" and lets insertCountrySelects run over the combined page.
   */
  @Override
  protected StringBuilder loadTemplate() {
    long start = System.currentTimeMillis();
    StringBuilder sb = super.loadTemplate();
    // Rendering happens before the menu is inserted. When the user search endpoint cannot be
    // resolved, main is null and is passed on to replaceMarker as is.
    StringBuilder main = renderMainContent();
    insertMenu(sb);
    replaceMarker(main, sb, "%dashboard_template%");
    // Runs after both the menu and the main content are in sb, so any country select markers in
    // either part are covered.
    insertCountrySelects(sb);
    Logger.info("Rendering html page took " + (System.currentTimeMillis() - start)
        + "ms.");
    return sb;
  }

  /**
   * Builds a token map for session pages and applies it after the superclass has filled its own
   * placeholders. applyPermissions then runs whether or not there is a session, and it returns at
   * once when the session field is null.
   */
  @Override
  protected void fillPlaceholders(StringBuilder sb) {
    // This local variable reads getSession() and shadows the session field inside this method. The
    // field is what applyPermissions and the other methods use.
    BaseSession session = getSession();

    if (session != null && sb != null) {
      Map<String, String> params = new HashMap<>();
      params.put("%orgshortname%", OrgManager.getShortNameByOrgId(getOrgId(), connection));
      params.put("%isorg%", Boolean.toString(isOrg));
      // Written as the millisecond value from Date.getTime(), or as an empty string when no demo
      // package expires within the window.
      params.put("%demousercontingentexpiresattime%",
          demoExpiresAt != null ? demoExpiresAt.toString() : "");
      // The map is filled in order, so later entries win. Session parameters overwrite the three
      // values above on the same key, and on extended requests the request's parameters and the
      // explicit %resturl%/%backurl% values overwrite those in turn.
      params.putAll(session.getParameters(settings, connection));

      // Extended requests supply their own REST and back URLs. %classname% is lower-cased so the
      // template always sees a lower-case class name.
      if (isExtendedRequest()) {
        LoginStepBase extRequest = getExtendedRequest();
        params.putAll(extRequest.getParameters(settings, connection));
        params.put("%resturl%", extRequest.getResourceUrl(settings, connection));
        params.put("%itemresturl%", extRequest.getItemResourceUrl());
        params.put("%backurl%",
            extRequest.getBackUrl(settings, connection));
        params.put("%classname%",
            extRequest.getClassName().toLowerCase());
        params.put("%patternname%", "");
      } else {
        // Without an extended request, the user search endpoint supplies the extra parameters. If
        // it cannot be resolved, the error is only logged and the fixed "/" and empty values below
        // still apply.
        try {
          params.putAll(UserSearchEndpoint.resolve(
              UserSearchEndpoint.class, request)
              .getParameters(settings, connection));
        } catch (WorkflowException e) {
          Logger.error(e);
        }
        params.put("%resturl%", "/");
        params.put("%itemresturl%", "/");
        params.put("%backurl%", "/");
        params.put("%classname%", "");
        params.put("%patternname%", "");
      }

      // Runs before replaceTokens, so tokens left by the superclass pass can still be replaced
      // from params. Without a session or builder, only the superclass pass runs.
      super.fillPlaceholders(sb);
      StringUtils.replaceTokens(sb, params, true);
    } else {
      super.fillPlaceholders(sb);
    }
    // Always called last, so markers added by either placeholder pass are also covered by the
    // permission removal.
    applyPermissions(sb);
  }

  public void setShowMenu(boolean showMenu) {
    this.showMenu = showMenu;
  }

  /**
   * Read only by insertMenu. A true value switches to the hidden menu pattern but keeps the header
   * and the logout URL.
   */
  public void setMenuHidden(boolean menuHidden) {
    this.menuHidden = menuHidden;
  }

  /** Until the confirmation the page asks for is given, the menu is hidden. */
  public void setConfirmationRequired(boolean confirmationRequired) {
    // insertMenu treats this the same as menuHidden when choosing the menu pattern.
    this.confirmationRequired = confirmationRequired;
  }

  /**
   * Replaces only the first %menu_template% in sb. If the marker is absent, nothing happens. The
   * marker is dropped without content when showMenu is false, when there is no session, or for
   * external signer and portal external sessions. Otherwise header plus menu or hidden-menu
   * pattern are inserted at the marker's position, with logout URL, theme links and portal JSON
   * filled in.
   */
  private final void insertMenu(final StringBuilder sb) {
    final String marker = "%menu_template%";

    final int mi = sb.indexOf(marker);

    if (mi > -1) {
      // Each early exit removes the marker, so the literal %menu_template% never reaches the
      // output once it has been found.
      if (!showMenu) {
        sb.replace(mi, mi + marker.length(), "");
        return;
      }

      if (this.session == null) {
        sb.replace(mi, mi + marker.length(), "");
        return;
      }

      String logoutUrl = null;

      // Azure AD sessions use the global identity provider's logout URL. When that lookup gives
      // null, the default logout URL is filled in further down.
      if (session instanceof AzureAdSession) {
        logoutUrl = getGlobalIdpLogoutUrl();
      } else if (session instanceof Type9Session) {
        final String samlIdentityProviderId =
            ((Type9Session) session).getIdpName();
        // The logout path is the fixed prefix plus the session's IdP name, for example an IdP
        // named corp gives /SamlIdentityBrokerLogout/corp. The name is appended unchanged.
        logoutUrl = "/SamlIdentityBrokerLogout/" + samlIdentityProviderId;
      } else if (session instanceof ExternalSignerSession
          || session instanceof PortalExternalSession) {
        sb.replace(mi, mi + marker.length(), "");
        return;
      }

      final StringBuilder tmplMenu = new StringBuilder();
      tmplMenu.append(request.getPattern("pattern/pattern_menu_header.html", true));

      // Either flag picks the hidden variant. The header pattern is loaded in both cases, so only
      // the body of the menu changes.
      if (menuHidden || confirmationRequired) {
        tmplMenu.append(request.getPattern("pattern/pattern_menu_hidden.html", true));
      } else {
        tmplMenu.append(request.getPattern("pattern/pattern_menu.html", true));
      }

      final Map<String, String> props = new HashMap<>();

      if (logoutUrl != null) {
        props.put("%logout_url%", logoutUrl);
      } else {
        props.put("%logout_url%", LogoutUrls.getDefaultLogoutUrl());
      }

      // With the signature portal licence, the menu receives context names, workflow presets and
      // direct-signature presets as JSON, plus one %key% token per counter from getCountItems.
      // Without the licence, the three lists become "[]" and %optionsbeforedirectsig% becomes
      // "true".
      if (settings.getLicence().hasSecsignidSignaturePortal()) {
        Map<String, Object> nameMap = getContextNamesForMenu();
        Map<String, Object> presetsMap = getPresetsForMenu(false);
        Map<String, Object> directsigMap = getPresetsForMenu(true);

        props.put("%contextnames%", JsonUtil.toJson(nameMap, true));
        props.put("%presets%", JsonUtil.toJson(presetsMap, true));
        props.put("%directpresets%", JsonUtil.toJson(directsigMap, true));
        props.put("%optionsbeforedirectsig%",
            Boolean.toString(getWorkflowConf().getSettingBoolean(
                "showsignatureportal_workflow_options_before_quickactions")));

        // Each counter key becomes a token wrapped in percent signs. For example,
        // numberofpendingportfolios with value 4 fills %numberofpendingportfolios% with "4".
        for (Map.Entry<String, Object> entry : getCountItems().entrySet()) {
          props.put('%' + entry.getKey() + '%', String.valueOf(entry.getValue()));
        }
      } else {
        props.put("%contextnames%", "[]");
        props.put("%presets%", "[]");
        props.put("%directpresets%", "[]");
        props.put("%optionsbeforedirectsig%", Boolean.TRUE.toString());
      }
      props.put("%themelinks%", JsonUtil.toJson(
          config.getThemeLinks(getLanguage())));
      StringUtils.replaceTokens(tmplMenu, props, false);

      // Removing the marker and inserting at the same index has the same effect as replacing the
      // marker with the menu. mi stays valid because nothing before it has changed.
      sb.replace(mi, mi + marker.length(), "");
      sb.insert(mi, tmplMenu);
    }
  }

  /**
   * Returns true only when some contingent in the org has a positive maximum count and at least
   * one user type with apiUser TRUE uses that contingent. For example, limits of null, 0 and 5 on
   * contingents A, B and C give the set {C}. An API user type on C gives true, while one on A
   * gives false.
   */
  private final boolean hasTenantUserRestrictions(@NotNull final Long orgId)
      throws SecSignException, WorkflowException {
    // orgId must not be null. The constructor always passes getOrgId(), so a null there ends the
    // contingent block through its catch.
    Objects.requireNonNull(orgId, "orgId is null");

    // Collect the user contingents that have a limit of > 0.
    final Set<Object> restrictedContingents = ServiceLocator.getInstance()
        .getTenantUserRestrictionDao().findByOrg(orgId)
        .stream()
        .filter(limit -> limit.getMaxCount() != null)
        .filter(limit -> limit.getMaxCount().intValue() > 0)
        .map(TenantUserRestri::getContingentId)
        .collect(Collectors.toSet());

    // No restrictions, no need to check for api users
    if (restrictedContingents.isEmpty()) {
      // Skips the user type query when no contingent has a positive limit.
      return false;
    }

    // Check if any restricted contingent is used by api users.
    return ServiceLocator.getInstance().getUserTypeService()
        .findByOrgId(orgId)
        .stream()
        .filter(uct -> Boolean.TRUE.equals(uct.getApiUser()))
        .map(ContingentUserType::getContingentId)
        .anyMatch(restrictedContingents::contains);
  }

  /**
   * Returns the two counters that insertMenu turns into tokens. Both start at 1L. Real counts
   * replace them only when the sign-by-me button is shown and the matching split-view setting is
   * on. Each count is read through a session cache keyed by the counter name, so repeated page
   * loads reuse the cached value.
   */
  private final Map<String, Object> getCountItems() {
    final WorkflowConf flags = getWorkflowConf();
    final Map<String, Object> countItems = new HashMap<>();

    countItems.put(
        "numberofstartedworkflows", 1L);
    countItems.put(
        "numberofpendingportfolios", 1L);

    // With the sign-by-me button off, both counters stay at 1L and no portfolio service call is
    // made.
    if (!flags.getShowSignByMeBtn()) {
      return countItems;
    }

    if (flags.getSettingBoolean(
        "show_started_workflows_if_available_list_in_splitview")) {
      // getOrCompute runs the lambda only when the cache lacks the key, and receives 3 * 60 * 1000
      // = 180000 as its last argument. A failed count yields 0L, and that 0L is stored like any
      // other result.
      countItems.put("numberofstartedworkflows",
          CacheManager.getInstance().getCache(getClass(), session, String.class,
              Long.class)
              .getOrCompute("numberofstartedworkflows",
                  () -> {
                    try {
                      return ServiceLocator.getInstance()
                          .getPortfolioService()
                          .countStartedWorkflows(getUserIdOrNull());
                    } catch (SQLException
                        | ServiceException | WorkflowException e) {
                      Logger.error(e);
                      return 0L;
                    }
                  }, 3 * 60 * 1000));
    }

    // Same scheme as above for pending portfolios, under its own key in the same cache.
    if (flags.getSettingBoolean(
        "show_signrequests_if_available_list_in_splitview")) {
      countItems.put("numberofpendingportfolios",
          CacheManager.getInstance().getCache(getClass(), session, String.class,
              Long.class)
              .getOrCompute("numberofpendingportfolios",
                  () -> {
                    try {
                      return ServiceLocator.getInstance()
                          .getPortfolioService()
                          .countPendingPortfolios(getUserIdOrNull());
                    } catch (SQLException
                        | ServiceException | WorkflowException e) {
                      Logger.error(e);
                      return 0L;
                    }
                  }, 3 * 60 * 1000));
    }

    return countItems;
  }

  /**
   * Extended requests render themselves. Other pages render the user search endpoint, and a
   * WorkflowException there is logged and gives null instead of content.
   */
  protected StringBuilder renderMainContent() {
    if (isExtendedRequest()) {
      return getExtendedRequest().render();
    } else {
      try {
        return UserSearchEndpoint.resolve(UserSearchEndpoint.class, request).render();
      } catch (WorkflowException e) {
        Logger.error(e);
        return null;
      }
    }
  }

  /** Returns a logout url for the global idp. If no such idp exists or if it
   * is for any other reason not possible, then return null. */
  private final String getGlobalIdpLogoutUrl() {
    // Stays null on any caught lookup error, so the null check below also covers failures and not
    // just a missing provider.
    OidcIdentityProv identityProvider = null;
    try {
      final List<GlobLoginSetting> globals =
          DaoFactory.getDao(GlobLoginSettingDao.class)
              .findGlobalLoginSettings(getOrgId(), connection);

      if (globals.isEmpty()) {
        // There is no global identity provider set up.
        return null;
      }

      // Only the first global login setting is used. Further entries in the list are ignored.
      final Long identityProviderId = globals.get(0).getIdentityProviderId();

      identityProvider = ServiceLocator.getInstance().getOidcIdentityProvService()
          .getOidcIdentityProvider(getOrgId(), identityProviderId);
    } catch (ServiceException | SQLException e) {
      // Only ServiceException and SQLException are caught here. Any other exception from the
      // lookups leaves this method.
      Logger.error(e,
          "Could not fetch global identity provider due to an unexpected Error.");
    }

    if (identityProvider == null) {
      // There is no global identity provider set up.
      return null;
    }

    Logger.info("Global Identity provider found. Resolve logout url");

    // The logout URL is the provider's server URL with "OpenIDIdentityBrokerLogout/" and the
    // provider name appended through UrlBuilder.
    final String identityProviderPath =
        identityProvider.getServerUrl();
    // Resolve the logout endpoint
    final String idpLogoutUrl =
        UrlBuilder.fromBaseUrl(identityProviderPath)
            .appendPath("OpenIDIdentityBrokerLogout/")
            .appendPath(identityProvider.getName())
            .build();

    Logger.info(
        "Call '" + idpLogoutUrl + "' in order to process an Identity Broker logout Call");
    return idpLogoutUrl;
  }

  /**
   * Collects every marker the user may not see and removes those markers from sb. The
   * ReplacementRule is cached per session under one of two keys, so later pages in the same
   * session reuse the first page's result. Flags that change later, such as demoExpiresAt or a
   * permission change, do not affect a cached set.
   */
  private final void applyPermissions(StringBuilder sb) {
    if (session == null) {
      return;
    }

    // The cache is scoped to BasePage.class and the session, so every subclass page shares the
    // same two entries.
    final Cache cache = CacheManager.getInstance().getCache(BasePage.class, session,
        String.class, ReplacementRule.class);
    // Only an extended request can be an own-details page. The session login name is compared with
    // the "SecSignId" request parameter through equalsIgnoreCase.
    final boolean ownDetails = isExtendedRequest()
        && session.getLoginName() != null
        && session.getLoginName().equalsIgnoreCase(
        request.getParameter("SecSignId"));
    final String permissionCacheKey =
        ownDetails
            ? "dataProcessRights-ownDetails-DeleteBracket-Set"
            : "dataProcessRights-DeleteBracket-Set";

    // On a cache hit, build() returns the set already stored in the rule's built field, so no
    // permission lookups are repeated.
    if (cache.containsKey(permissionCacheKey)) {
      StringUtils.removeMarkers(sb,
          ((ReplacementRule) cache.get(permissionCacheKey)).build());
      return;
    }

    // Every add... call below writes into this one rule. A hide anywhere wins over any
    // permission-based rule for the same marker, because build adds hidden markers
    // unconditionally.
    final ReplacementRule replacementRules = new ReplacementRule();
    final long permissionStart = System.currentTimeMillis();

    // The call order matters only for put: if two methods map the same permission to different
    // patterns, the later put throws IllegalArgumentException and the page fails.
    // addUserDetailsRules and addExtLoginRules both map SecSignId.updateExtData to the same
    // marker, which is allowed.
    addRemoteSignatureRules(replacementRules);
    addServerSessionRules(replacementRules);
    addServerConfigRules(replacementRules);
    addSignatureConfigRules(replacementRules);
    addSignaturePortalRules(replacementRules);
    addPortalRules(replacementRules);
    addSealRules(replacementRules);
    addLtaAccessRules(replacementRules);
    addOrganizationRules(replacementRules);
    addConfirmationRules(replacementRules);
    addMobileDeviceRules(replacementRules);
    addSecSignIdStatusRules(replacementRules);
    addTimestampQuotaRules(replacementRules);
    addCreateSecSignIdRules(replacementRules);
    addPasswordRules(ownDetails, replacementRules);
    addStatisticRules(replacementRules);
    addUserDetailsRules(ownDetails, replacementRules);
    addExtLoginRules(replacementRules);
    addCardReaderRules(replacementRules);
    addPinAccountRules(replacementRules);
    addUserGroupRules(ownDetails, replacementRules);

    // Special user id types lose the notifications section whatever their permissions.
    if (session.hasSpecialUserIdType()) {
      replacementRules.hide("%notifications%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList")) {
      replacementRules.hide("%passwordpolicy-list%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails")) {
      replacementRules.hide("%passwordpolicy-details%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy")) {
      replacementRules.hide("%update-password-policy%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.DataProcess.getDataProcessList")) {
      replacementRules.hide("%dataprocess%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.DataItem.getDataItemList")) {
      replacementRules.hide("%dataitem%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.DataItem.createDataItem")) {
      replacementRules.hide("%createdataitem%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.DataItem.deleteDataItem")) {
      replacementRules.hide("%deletedataitem%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert")) {
      replacementRules.hide("%trustedlist%");
    }

    // The sign unit variant of the trusted list stays visible with either of the two permissions.
    // The plain %trustedlist% above needs importCert.
    if (!permissions().hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit")) {
      replacementRules.hide("%trustedlist-signunit%");
    }
    addTrustCenterRules(replacementRules);
    addEvidenceRules(replacementRules);
    addCertProfileRules(replacementRules);
    addSmartcardRules(replacementRules);
    addRegistrationAuthorityRules(replacementRules);
    addCertSignReqRules(replacementRules);
    addServerScheduleRules(replacementRules);
    addSamlRules(replacementRules);
    addMailRules(replacementRules);
    addFormRules(replacementRules);
    addWebformRules(replacementRules);
    addThemeRules(replacementRules);
    addUploadRules(replacementRules);
    addOidcRules(replacementRules);
    addLdapRules(replacementRules);
    addEnrollmentRules(replacementRules);
    addEmailRules(replacementRules);
    addIdpRules(replacementRules);
    addOidcIdpRules(replacementRules);
    addSamlIdpRules(replacementRules);
    addStripeRules(replacementRules);
    addAiRules(replacementRules);
    addXs2aRules(replacementRules);
    addCryptoRules(replacementRules);

    // Visibility here depends on a role rather than a permission name.
    if (!permissions().hasRole(UserRole2.IDENT_SERVICE_WORKER)) {
      replacementRules.hide("%registered-user-search%");
    }

    // build() evaluates every deferred list, map and varargs rule against permissions() here, once
    // per rule object.
    final Set<String> patternsToRemove = replacementRules.build();

    final long permissionEnd = System.currentTimeMillis();
    Logger.info("Check permissions for user " + session.getUsername() + " took "
        + (permissionEnd-permissionStart) + "ms.");

    // The rule is cached before removal, so the next page in the session with the same key skips
    // all the checks above.
    cache.put(permissionCacheKey, replacementRules);
    StringUtils.removeMarkers(sb, patternsToRemove);
  }

  /**
   * The LTA access flag goes through the static PermissionCache with settings, not through
   * permissions(). The two plain rules that follow are checked in build.
   */
  private final void addLtaAccessRules(final ReplacementRule replacementRules) {
    if (!PermissionCache.checkPermission(
        "welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", settings)) {
      replacementRules.hide("%ltaccess-allowed%");
    }
    replacementRules.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList",
        "%signature-ltaaccess-list%");
    replacementRules.put("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList",
        "%update-signature-ltaccess%");
  }

  private final void addSignatureConfigRules(
      final ReplacementRule replacementRules) {

    // %signature-config% stays when any of the catalog's config queries is granted.
    // addSignaturePortalRules still hides it when the portal licence is missing or the session is
    // an external signer session.
    replacementRules.addListRule(
        Arrays.asList(SecSignIdMethodCatalog.signaturePortalConfigQueries),
        "%signature-config%");

    replacementRules.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        "%signature-annot-list%");
    replacementRules.put("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
        "%signature-annot-details%");
    replacementRules.put("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
        "%update-signature-annot%");
    replacementRules.put("welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
        "%delete-signature-annot%");
    replacementRules.put("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
        "%certificate-config%");
    replacementRules.put("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration",
        "%update-certificate-config%");

    replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
        "%remote-signature-signature-config%");
    replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
        "%update-remote-signature-signature-config%");
    replacementRules.put("welroren.secsignid.rest.v1.SignatureHistoryConfiguration.getSignatureHistoryConfiguration",
        "%signature-history-config%");
    replacementRules.put("welroren.secsignid.rest.v1.SignatureHistoryConfiguration.updateSignatureHistoryConfiguration",
        "%update-signature-history-config%");

    // This is a licence check, independent of the put rules above for the remote signature
    // configuration.
    if (!settings.getLicence().hasSignAtRemoteTrustcenter()) {
      replacementRules.hide("%remote-signature-config%");
    }

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
        "%signature-workflow-config%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",
        "%update-workflow-config%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
        "%signature-workflow-prot-config%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",
        "%update-workflow-prot-config%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
        "%signature-portal-statistic%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPStore.deleteDocumentStoreOrphanes",
        "%delete-orphans-in-store%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
        "%signature-workflow-signer-pattern-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails",
        "%signature-workflow-signer-pattern-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
        "%create-signature-workflow-signer-pattern%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
        "%update-signature-workflow-signer-pattern%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern",
        "%delete-signature-workflow-signer-pattern%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
        "%signature-workflow-document-pattern-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails",
        "%signature-workflow-document-pattern-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern",
        "%create-signature-workflow-document-pattern%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
        "%update-signature-workflow-document-pattern%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern",
        "%delete-signature-workflow-document-pattern%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
        "%signature-workflow-metadatatype-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails",
        "%signature-workflow-metadatatype-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
        "%create-signature-workflow-metadatatype%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType",
        "%update-signature-workflow-metadatatype%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType",
        "%delete-signature-workflow-metadatatype%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",
        "%signature-portfolio-metadata-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails",
        "%signature-portfolio-metadata-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData",
        "%create-signature-portfolio-metadata%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData",
        "%update-signature-portfolio-metadata%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData",
        "%delete-signature-portfolio-metadata%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
        "%signature-workflow-context-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails",
        "%signature-workflow-context-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext",
        "%create-signature-workflow-context%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext",
        "%update-signature-workflow-context%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext",
        "%delete-signature-workflow-context%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
        "%signature-workflow-preset-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
        "%signature-workflow-preset-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
        "%create-signature-workflow-preset%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
        "%update-signature-workflow-preset%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
        "%delete-signature-workflow-preset%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
        "%make-archive-portfolio-available%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive",
        "%signatureportal-dashboard-archive%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
        "%signature-workflow-procura-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails",
        "%sp-procuractionsuppl-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation",
        "%create-sp-procuractionsuppl%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation",
        "%update-sp-procuractionsuppl%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation",
        "%delete-sp-procuractionsuppl%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList",
        "%external-user-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails",
        "%external-user-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser",
        "%create-external-user%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser",
        "%update-external-user%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData",
        "%delete-external-user-data%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
        "%signature-autosigpos-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
        "%signature-autosigpos-details%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
        "%create-signature-autosigpos%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
        "%update-signature-autosigpos%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
        "%delete-signature-autosigpos%");

    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookList",
        "%signature-webhook-list%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhook",
        "%create-signature-webhook%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhook",
        "%delete-signature-webhook%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.updateWebhook",
        "%update-signature-webhook%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhook",
        "%activate-signature-webhook%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhook",
        "%deactivate-signature-webhook%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDeliveries",
        "%signature-webhook-deliveries%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhookSubscription",
        "%activate-signature-webhook-subscription%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhookSubscription",
        "%deactivate-signature-webhook-subscription%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookSubscriptions",
        "%get-signature-webhook-subscriptions%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhookSubscription",
        "%delete-signature-webhook-subscription%");
    replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhookSubscription",
        "%create-signature-webhook-subscription%");

    // Each licence-dependent marker is hidden outright. For example, a licence without autosigpos
    // removes %signature-autosigpos-licenceenabled% even for users with every autosigpos
    // permission.
    if (!settings.getLicence().hasAutosigpos()) {
      replacementRules.hide("%signature-autosigpos-licenceenabled%");
    }

    if (!settings.getLicence().hasBulkSignature()) {
      replacementRules.hide("%bulk-signature-licenceenabled%");
    }

    if (!settings.getLicence().hasSigPosNavigator()) {
      replacementRules.hide("%sig-pos-navigator-licenceenabled%");
    }

    // The certificate configuration needs at least one of the two licence features. The put rule
    // for getCertificateConfiguration above can hide it as well.
    if (!settings.getLicence().hasCertificateServiceMgr()
        && !settings.getLicence().hasGenerateCertificates()) {
      replacementRules.hide("%certificate-config%");
    }

    // Hide elements that will appear when specific licences are available
    if (!settings.getLicence().hasExtendedWorkflowFeatures()) {
      replacementRules.hide("%qrcode-signature%");
      replacementRules.hide("%signatureportal-dashboard-archive%");
      replacementRules.hide("%revoke-workflow-document%");
      replacementRules.hide("%archive-workflows-after-deletion%");
    }
  }

  /**
   * Decides which signature portal parts appear. Licence and store checks come first. For licensed
   * non-external-signer sessions, it then checks permissions, workflow flags, remote providers,
   * workflow settings and templates. Unlicensed or external signer sessions get a fixed list of
   * portal markers hidden instead.
   */
  private final void addSignaturePortalRules(final ReplacementRule replacementRules) {
    final LicenceContainer licence = settings.getLicence();

    if (!licence.hasSecsignidSignaturePortal()) {
      replacementRules.hide("%signatureportal%");
    }

    // Without a storage file, the document store section is removed.
    final StorageFile store = StorageManager.getInstance().getStorageFile();
    if (store == null) {
      replacementRules.hide("%document-store%");
    }

    if (!licence.hasSecsignidSignaturePortalSecsigner()) {
      replacementRules.hide("%signatureportal-secsigner-webrun%");
    }

    if (!licence.hasSecsignidSignaturePortalArchive()) {
      replacementRules.hide("%signatureportal-archive%");
    }

    if (!licence.hasFormEditor()) {
      replacementRules.hide("%form-enabled%");
    }

    if (!licence.hasEid()) {
      replacementRules.hide("%signature-workflow-config-allow-eid%");
    }

    final WorkflowConf workflowConf = getWorkflowConf();
    // Only an explicit FALSE hides the send-portfolio marker. A null setting keeps it.
    if (Boolean.FALSE.equals(workflowConf.getAllowSendPortfolio())) {
      replacementRules.hide(
          "%signatureportal-workflowconf-allowsendportfolio-delete-bracket-when-enabled%");
    }

    if (licence.hasSecsignidSignaturePortal() && !(session instanceof ExternalSignerSession)) {

      // With payment licensed and contingents enabled, a user lacking every signature type and
      // workflow permission loses the dashboard, the user details dashboard and the trash.
      if (licence.hasPayment() && userContingentsEnabled && !permissions()
          .hasAnyPermission(SecSignIdMethodCatalog.signatureTypesAndWorkflows)) {
        replacementRules.hide("%signatureportal-dashboard%");
        replacementRules.hide("%show_userdetails_dashboard%");
        replacementRules.hide("%signatureportal-dashboard-trash%");
      }

      PORTAL_PERMISSIONS.forEach((key, patternAndPermission) -> {
        String permission = patternAndPermission.getFirst();
        String pattern = patternAndPermission.getSecond();
        int actionCode = key;
        // A code stays visible only when the permission is granted and the workflow flag for that
        // code is enabled. For example, code 9 with its permission but the flag off is still
        // hidden.
        if (!permissions().hasPermission(permission) ||
            !workflowConf.isFlagEnabledFromSecond(actionCode)) {
          replacementRules.hide("%" + pattern + "%");
        }
      });

      // Every code in ActionCodeUtil.remoteActionCodes needs an entry in PORTAL_PERMISSIONS, because
      // the lookup result is used without a null check. A failed provider count is treated as no
      // provider and hides the option.
      for (int i = 0; i < ActionCodeUtil.remoteActionCodes.length; i++) {
        int actionCode = ActionCodeUtil.remoteActionCodes[i];

        // Stays false when countActive throws, so a failing provider service hides the option just
        // like a count of 0.
        boolean remoteProviderAvailable = false;
        try {
          remoteProviderAvailable = ServiceLocator.getInstance()
              .getRemoteSigProvService2()
              .countActive(actionCode, getOrgId()) > 0L;
        } catch (Exception e) {
          Logger.error(e);
        }

        if (!remoteProviderAvailable) {
          Pair<String, String> patternAndPermission = PORTAL_PERMISSIONS.get(actionCode);
          String pattern = patternAndPermission.getSecond();
          replacementRules.hide("%" + pattern + "%");
        }
      }

      // The two dashboard styles exclude each other: with the sign-by-me button on, the classic
      // dashboard goes, and otherwise the four newer dashboard entries go.
      if (workflowConf.getShowSignByMeBtn()) {
        replacementRules.hide("%signatureportal-dashboard%");
      } else {
        replacementRules.hide("%signatureportal-dashboard-use-template%");
        replacementRules.hide("%signatureportal-dashboard-signer%");
        replacementRules.hide("%signatureportal-dashboard-creator%");
        replacementRules.hide("%signatureportal-dashboard-adhoc-workflow%");
      }

      // Turning the portal pages off hides every dashboard, archive, trash and workflow list
      // marker, whatever the settings and permissions checked below.
      if (!workflowConf.getSettingBoolean("showsignatureportalpages")) {
        replacementRules.hide("%signatureportal-dashboard%");
        replacementRules.hide("%signatureportal-dashboard-use-template%");
        replacementRules.hide("%signatureportal-dashboard-signer%");
        replacementRules.hide("%signatureportal-dashboard-creator%");
        replacementRules.hide("%signatureportal-dashboard-adhoc-workflow%");
        replacementRules.hide("%signatureportal-dashboard-archive%");
        replacementRules.hide("%signatureportal-dashboard-trash%");
        replacementRules.hide("%signatureportal-dashboard-trash-usermenu%");
        replacementRules.hide("%signatureportal-reviewer-workflow-list%");
        replacementRules.hide("%signatureportal-admin-workflow-list%");
      }

      if (!workflowConf.getSettingBoolean(
          "showsignatureportalpage_deleted_workflows")) {
        replacementRules.hide("%signatureportal-dashboard-trash%");
      }

      if (!workflowConf.getSettingBoolean(
          "showsignatureportalpage_deleted_workflows_usermenu")) {
        replacementRules.hide("%signatureportal-dashboard-trash-usermenu%");
      }

      if (!workflowConf.getSettingBoolean("showsignatureportalpage_archive")) {
        replacementRules.hide("%signatureportal-dashboard-archive%");
      }

      if (!workflowConf.getSettingBoolean("showuserdetails_dashboard")) {
        replacementRules.hide("%show_userdetails_dashboard%");
      }

      if (!workflowConf.getSettingBoolean("showuserdetails_usermenu")) {
        replacementRules.hide("%show_userdetails_usermenu%");
      }

      if (!workflowConf.getShowErrorCodes()) {
        replacementRules.hide("%signatureportal-dashboard-ui-template%");
      }

      if (!workflowConf.getShowDashbSplitView()) {
        replacementRules.hide("%signatureportal-dashboard-ui-workflow%");
      }

      if (!workflowConf.getShowTemplInDashbrd()) {
        replacementRules.hide("%signatureportal-dashboard-adhoc-workflow%");
      }

      if (Boolean.FALSE.equals(workflowConf.getAllowDelegates())) {
        replacementRules.hide("%signatureportal-permalink-allowed%");
      }

      // Template markers are only evaluated when this setting is on. Otherwise they depend only on
      // the put rules below and on other methods.
      if (workflowConf.getSettingBoolean("show_templates_list_if_available")) {

        List<?> userTemplates = null;
        try {
          userTemplates = ServiceLocator.getInstance().getWorkflowTemplateService()
              .findUsableTemplates(session.getUserId(), session.getOrgId());
        } catch (WorkflowException e) {
          Logger.error(e);
        }
        List<?> orgTemplates = null;
        try {
          orgTemplates = ServiceLocator.getInstance().getWorkflowTemplateService()
              .findEditableTemplates(session.getUserId(), session.getOrgId());
        } catch (WorkflowException e) {
          Logger.error(e);
        }
        // Template sections are hidden only when the user has no usable and no editable templates
        // and none of the template permissions. CollectionUtil.size is used, so a failed lookup
        // (null) counts like an empty list.
        if (CollectionUtil.size(userTemplates) < 1
            && CollectionUtil.size(orgTemplates) < 1 && !permissions()
            .hasAnyPermission(SecSignIdMethodCatalog.workflowTemplateMethods)) {

          replacementRules.hide("%signatureportal-dashboard-template%");
          replacementRules.hide("%signatureportal-dashboard-template-list%");
          replacementRules.hide("%signatureportal-dashboard-use-template%");
        }

        // Update and delete rules for templates are only registered when the user has no editable
        // templates. With editable templates, those markers stay regardless of the two
        // permissions.
        if (CollectionUtil.size(orgTemplates) < 1) {
          replacementRules.put(
              "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
              "%signatureportal-update-template%");

          replacementRules.put(
              "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
              "%signatureportal-delete-template%");
        }

        // The use-template marker stays when either usable templates exist or the use permission
        // is granted.
        if (CollectionUtil.size(userTemplates) < 1 && !permissions()
            .hasPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate")) {

          replacementRules.hide("%signatureportal-use-template%");
        }
      }

      replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
          "%signatureportal-create-template%");

      // One permission controls three markers: without startWorkflow, all three are removed
      // together.
      replacementRules.addVarargsRule(
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
          "%signatureportal-start-workflow%",
          "%signatureportal-dashboard-ui-workflow%",
          "%signatureportal-dashboard-adhoc-workflow%");

      // The reviewer list needs both the reviewer role and the list permission.
      if (!permissions().hasRole(UserRole2.WORKFLOW_REVIEWER)
          || !permissions().hasPermission(
              "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList")) {
        replacementRules.hide("%signatureportal-reviewer-workflow-list%");
      }

      // The admin list needs either the administrator or the observer role, and the list
      // permission in any case.
      if (!(permissions().hasRole(UserRole2.WORKFLOW_ADMINISTRATOR)
          || permissions().hasRole(UserRole2.WORKFLOW_OBSERVER))
          || !permissions().hasPermission(
              "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList")) {
        replacementRules.hide("%signatureportal-admin-workflow-list%");
      }

      replacementRules.addListRule(
          Arrays.asList(SecSignIdMethodCatalog.workflowStartMethods),
          "%signatureportal-dashboard-workflow%");

      replacementRules.put("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio",
          "%revoke-workflow-document%");
      // With auto-accepted contact requests, the contact request menu entry is removed. A lookup
      // failure only logs and keeps it.
      try {
        if (ServiceLocator.getInstance().getOrgSettingService().isAutoAcceptContactRequests(
                session.getOrgId())) {
          replacementRules.hide("%show_contact_request_usermenu%");
        }
      } catch (WorkflowException e) {
        Logger.error( e, "' for: Failed to check the auto accept contact request configuration"
            + " of orgId "
            + session.getOrgId()
            );
      }
    } else {
      // Also reached for licensed ExternalSignerSession pages, so those sessions see none of these
      // portal parts.
      replacementRules.hide("%signatureportal-dashboard%");
      replacementRules.hide("%signatureportal-dashboard-signer%");
      replacementRules.hide("%signatureportal-dashboard-creator%");
      replacementRules.hide("%signatureportal-dashboard-use-template%");
      replacementRules.hide("%signatureportal-dashboard-archive%");
      replacementRules.hide("%signatureportal-dashboard-trash%");
      replacementRules.hide("%signatureportal-dashboard-trash-usermenu%");
      replacementRules.hide("%signatureportal-reviewer-workflow-list%");
      replacementRules.hide("%signatureportal-admin-workflow-list%");
      replacementRules.hide("%signatureportal-dashboard-ui-signer%");
      replacementRules.hide("%signatureportal-dashboard-ui-creator%");
      replacementRules.hide("%signatureportal-dashboard-ui-template%");
      replacementRules.hide("%signatureportal-dashboard-ui-workflow%");

      replacementRules.hide("%sp-template-list%");
      replacementRules.hide("%sp-template-details%");
      replacementRules.hide("%create-sp-template%");
      replacementRules.hide("%update-sp-template%");
      replacementRules.hide("%delete-sp-template%");
      replacementRules.hide("%signature-config%");
      replacementRules.hide("%signatureportal-workflow%");
      replacementRules.hide("%sp-workflow-list%");
      replacementRules.hide("%sp-workflow-details%");
      replacementRules.hide("%start-sp-workflow%");
      replacementRules.hide("%signature-portal-statistic%");
      replacementRules.hide("%signature-workflow-config%");
      replacementRules.hide("%update-workflow-config%");
      replacementRules.hide("%signature-workflow-prot-config%");
      replacementRules.hide("%update-workflow-prot-config%");
      replacementRules.hide("%signature-workflow-signer-pattern-list%");
      replacementRules.hide("%signature-workflow-signer-document-list%");

      // Hide signature options
      for (Pair<String, String> patternAndPermission : PORTAL_PERMISSIONS.values()) {
        // Hides every signature option pattern from PORTAL_PERMISSIONS, whatever the permissions.
        String pattern = patternAndPermission.getSecond();
        replacementRules.hide("%" + pattern + "%");
      }

      replacementRules.hide("%sp-proractionsuppl-list%");
      replacementRules.hide("%sp-proractionsuppl-details%");
      replacementRules.hide("%create-sp-proractionsuppl%");
      replacementRules.hide("%update-sp-proractionsuppl%");
      replacementRules.hide("%delete-sp-proractionsuppl%");
      replacementRules.hide("%external-user-list%");
      replacementRules.hide("%external-user-details%");
      replacementRules.hide("%create-external-user%");
      replacementRules.hide("%update-external-user%");
    }

  }

  /**
   * Without the portal licence, both portal markers are hidden and no rule is registered.
   * Otherwise the config marker follows the single permission in the list rule.
   */
  private final void addPortalRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasPortal()) {
      replacementRules.hide("%portal%");
      replacementRules.hide("%portal-config%");
      return;
    }

    replacementRules.addListRule(
        Arrays.asList("welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration"),
        "%portal-config%");
  }

  /**
   * The AI config section needs at least one of the two listing permissions and the AI server
   * licence. Either gap hides it. The remaining AI markers follow their own permissions through
   * put.
   */
  private final void addAiRules(final ReplacementRule replacementRules) {
    if (!permissions().hasAnyPermission(new String[] {
        "welroren.secsignid.rest.ai.v1.LlmProvider.getProviders",
        "welroren.secsignid.rest.ai.v1.Chatbot.getChatbots"})) {
      replacementRules.hide("%ai-config%");
    }

    if (!settings.getLicence().hasAiServer()) {
      replacementRules.hide("%ai-server-licenceenabled%");
      replacementRules.hide("%ai-config%");
    }

    // This check reads the org's workflow conf, and a lookup failure there hides the marker.
    if (!isAiDocProcessingEnabled()) {
      replacementRules.hide("%ai-docproc-enabled%");
    }

    replacementRules.put("welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer",
        "%configure-ai-server%");

    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
        "%doctype-prompt%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
        "%doctype-prompt-details%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
        "%create-doctype-prompt%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
        "%update-doctype-prompt%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt",
        "%delete-doctype-prompt%");

    replacementRules.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
        "%doc-vec-sig-info%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails",
        "%doc-vec-sig-info-details%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
        "%update-doc-vec-sig-info%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo",
        "%delete-doc-vec-sig-info%");

    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
        "%document-classification-template%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
        "%document-classification-template-details%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
        "%create-document-classification-template%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
        "%update-document-classification-template%");
    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
        "%delete-document-classification-template%");

    replacementRules.put("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType",
        "%create-document-classification-type%");
  }

  /**
   * Reads the workflow conf for the session's org and returns its setting. Only
   * ArchiveStateException is caught and turns into false, so a null session or other exceptions
   * leave this method.
   */
  private final boolean isAiDocProcessingEnabled() {
    try {
      final WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService()
          .getWorkflowConf(session.getOrgId());

      return workflowConf.getSettingBoolean("ai_doc_processing_enabled");
    } catch (final ArchiveStateException e) {
      Logger.error(e, "Failed to check whether the AI document processing is enabled"
          + " for orgId " + session.getOrgId());
    }

    return false;
  }

  /**
   * Orgs lose every tenant seal marker. Tenants get permission rules for the seal actions and then
   * hides driven by tenant features and by whether a QSeal sign unit id exists. The seal config
   * and sign config rules after that block apply to both.
   */
  private final void addSealRules(final ReplacementRule replacementRules) {

    if (isOrg) {
      replacementRules.hide("%tenant-request-seal%");
      replacementRules.hide("%tenant-upload-qsealid%");
      replacementRules.hide("%tenant-download-qsealid%");
      replacementRules.hide("%tenant-delete-qsealid%");
      replacementRules.hide("%tenant-qsealid-info%");
      replacementRules.hide("%tenant-seal-me-config%");
    } else {
      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.requestSeal",
          "%tenant-request-seal%");

      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.uploadSeal",
          "%tenant-upload-qsealid%");

      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.downloadSeal",
          "%tenant-download-qsealid%");

      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.deleteSeal",
          "%tenant-delete-qsealid%");

      // On a WorkflowException, only the four put rules above remain for the tenant seal markers.
      // The feature-based hides are skipped.
      try {
        final ConfigResolver resolver = ServiceLocator.getInstance()
            .getTenantConfigService()
            .getTenantAttributeSet(getOrgId());

        boolean isAdvSealEnabled =
            resolver.isFeatureEnabled(TenantSettingsName.REQUEST_Q_SEAL_ID_BDR_ADVANCED_SEAL);
        boolean isQualSealEnabled =
            resolver.isFeatureEnabled(TenantSettingsName.REQUEST_Q_SEAL_ID_BDR_QUALIFIED_SEAL);
        boolean isUploadEnabled =
            resolver.isFeatureEnabled( TenantSettingsName.UPLOAD_EXISTING_Q_SEAL_ID_BDR);

        boolean isMultipleSealsEnabled =
            resolver.isFeatureEnabled(TenantSettingsName.MULTIPLE_SEALS_ALLOWED);
        final Long sealId =
            ServiceLocator.getInstance().getTenantConfigService().getQSealIdSignUnitId(getOrgId());

        // The request entry needs at least one of advanced, qualified or upload. For example, only
        // upload enabled keeps %tenant-request-seal% but hides the advanced and qualified request
        // entries.
        if (!isAdvSealEnabled && !isQualSealEnabled && !isUploadEnabled) {
          replacementRules.hide("%tenant-request-seal%");
        }
        if (!isAdvSealEnabled) {
          replacementRules.hide("%tenant-request-advanced-seal%");
        }
        if (!isQualSealEnabled) {
          replacementRules.hide("%tenant-request-qualified-seal%");
          replacementRules.hide("%tenant-download-qsealid%");
        }

        if (!isUploadEnabled) {
          replacementRules.hide("%tenant-upload-qsealid%");
          replacementRules.hide("%tenant-delete-qsealid%");
        }

        // Without a seal sign unit, the info and "seal me" config are hidden. With one, the
        // request and upload entries are hidden unless multiple seals are allowed, even when their
        // features are on.
        if (sealId == null) {
          replacementRules.hide("%tenant-qsealid-info%");
          replacementRules.hide("%tenant-seal-me-config%");
        } else {
          if (!isMultipleSealsEnabled) {
            replacementRules.hide("%tenant-request-seal%");
            replacementRules.hide("%tenant-request-advanced-seal%");
            replacementRules.hide("%tenant-request-qualified-seal%");
            replacementRules.hide("%tenant-upload-qsealid%");
          }

          if (!isQualSealEnabled) {
            replacementRules.hide("%tenant-seal-me-config%");
          }
        }
      } catch (final WorkflowException e) {
        Logger.error(e, "Cannot check tenant setting whether "
            + "org data is editable or not");
      }
    }

      // Registered for orgs and tenants alike. These follow the permission checker only.
      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
          "%sealconfig-list%");

      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails",
          "%sealconfig-details%");

      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig",
          "%delete-sealconfig%");
      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.createSealConfig",
          "%create-sealconfig%");

      replacementRules.put("welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
          "%update-sealconfig%");

      replacementRules.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigList",
          "%signconfig-list%");
      replacementRules.put("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails",
          "%signconfig-details%");
      replacementRules.put("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig",
          "%delete-signconfig%");
      replacementRules.put("welroren.secsignid.rest.v1.SignConfig.createSignConfig",
          "%create-signconfig%");
      replacementRules.put("welroren.secsignid.rest.v1.SignConfig.updateSignConfig",
          "%update-signconfig%");

      // The combined marker stays when the user may either create or update a seal config. The
      // single-action markers above are checked one by one.
      replacementRules.addListRule(
          Arrays.asList("welroren.secsignid.rest.v1.SealConfig.createSealConfig",
              "welroren.secsignid.rest.v1.SealConfig.updateSealConfig"),
          "%update-or-create-sealconfig%");
      replacementRules.addListRule(
          Arrays.asList("welroren.secsignid.rest.v1.SignConfig.createSignConfig",
              "welroren.secsignid.rest.v1.SignConfig.updateSignConfig"),
          "%update-or-create-signconfig%");
      replacementRules.put("welroren.secsignid.rest.v1.SPWorkflowConfig.getAvailableSealsAndSignUnits",
          "%get-sign-or-seal-config%");
  }

  /**
   * Plain permission rules for crypto algorithms, OCSP certificates and responses, timestamps and
   * CRLs. Each marker is removed when its permission is missing, and build also adds the
   * permission's two-segment short name to the removal set.
   */
  private final void addCryptoRules(
      final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList",
        "%cryptoalglist%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails",
        "%cryptoalg-details%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm",
        "%createcryptoalg%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm",
        "%deletecryptoalg%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm",
        "%updatecryptoalg%");
    // OCSP Certificates
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList",
        "%oscpcertlist%");
    // importCert also drives %trustedlist% and %trustedlist-signunit% in applyPermissions. This
    // rule covers only the OCSP import marker.
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.importCert",
        "%import-ocsp-certificate%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList",
        "%export-ocsp-certificates%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates",
        "%export-sel-certificates%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList",
        "%import-certificate-list%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp",
        "%create-ocsp-responses%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp",
        "%sign-ocsp-responses%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp",
        "%retrieve-ocsp-responses%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp",
        "%delete-ocsp-certificate%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly",
        "%delete-ocsponly-certificate%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp",
        "%alter-exportable-ocsp-certificate%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication",
        "%re-init-replication%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication",
        "%check-replication%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp",
        "%create-timestamp%");
    replacementRules.put("welroren.secsignid.rest.certocsp.v1.CRL.createCRL",
        "%create-crl%");

  }

  /**
   * Plain permission rules for the trust center pages and actions. Each marker goes when its
   * permission is missing.
   */
  private final void addTrustCenterRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
        "%trustcenter%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
        "%trustcenter-details%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
        "%update-trustcenter%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack",
        "%import-certstack-trustcenter%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.downloadCRL",
        "%download-crl-trustcenter%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.importCRL",
        "%import-crl-trustcenter%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.importCACert",
        "%import-cacert-trustcenter%");
    replacementRules.put("welroren.secsignid.rest.v1.TrustCenter.deleteCACert",
        "%delete-cacert-trustcenter%");
  }

  /**
   * One rule: without generateEvidenceRecord, %hashtree% is removed.
   */
  private final void addEvidenceRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord",
        "%hashtree%");
  }


  /**
   * Plain create, read, update and delete permission rules for certificate profiles.
   */
  private final void addCertProfileRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileList",
        "%certprofile-list%");
    replacementRules.put("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails",
        "%certprofile-details%");
    replacementRules.put("welroren.secsignid.rest.v1.CertProfile.createCertProfile",
        "%create-certprofile%");
    replacementRules.put("welroren.secsignid.rest.v1.CertProfile.updateCertProfile",
        "%update-certprofile%");
    replacementRules.put("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile",
        "%delete-certprofile%");
  }

  /**
   * The profile list stays with either the all-profiles list or the per-user list permission. The
   * other markers follow one permission each.
   */
  private final void addSmartcardRules(final ReplacementRule replacementRules) {
    replacementRules.addListRule(
        CollectionUtil.listOf(new String[] {
            "welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList",
            "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser"}),
        "%smartcardprofile-list%");

    replacementRules.put("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
        "%smartcardprofile-details%");
    replacementRules.put("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",
        "%create-smartcardprofile%");
    replacementRules.put("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",
        "%update-smartcardprofile%");
    replacementRules.put("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",
        "%delete-smartcardprofile%");

    replacementRules.put("welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard",
        "%init-smartcard%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.importSmartcards",
        "%import-smartcards%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard",
        "%delete-smartcard%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.disableSmartcard",
        "%disable-smartcard%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.retireSmartcard",
        "%retire-smartcard%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard",
        "%invite-renew-smartcard%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
        "%offline-unblock-smartcard%");
    replacementRules.put("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport",
        "%gen-smartcard-report%");
  }

  /**
   * Plain permission rules for registration authorities, their mappings and their PIN letters.
   * Each marker maps to exactly one permission.
   */
  private final void addRegistrationAuthorityRules(
      final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList",
        "%registration-authority-list%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails",
        "%registration-authority-details%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority",
        "%create-registration-authority%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority",
        "%update-registration-authority%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority",
        "%delete-registration-authority%");

    replacementRules.put(
        "welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles",
        "%update-registration-authority-cert-profiles-mapping%");

    replacementRules.put(
        "welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles",
        "%update-registration-authority-smartcard-profiles-mapping%");

    replacementRules.put(
        "welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap",
        "%update-registration-authority-ext-ldap-dir-mapping%");

    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups",
        "%update-registration-authority-for-usergroups-mapping%");

    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList",
        "%pin-letter-registration-authority-list%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails",
        "%pin-letter-registration-authority-details%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter",
        "%create-registration-authority-pin-letter%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter",
        "%delete-registration-authority-pin-letter%");
    replacementRules.put("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter",
        "%update-registration-authority-pin-letter%");
  }

  /**
   * Plain permission rules for certificate signing request pages and actions.
   */
  private final void addCertSignReqRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList",
        "%certsignreq-list%");
    replacementRules.put("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails",
        "%certsignreq-details%");
    replacementRules.put("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq",
        "%update-certsignreq%");
    replacementRules.put("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq",
        "%delete-certsignreq%");
  }

  /**
   * On the user's own details page, the group info needs both list and details permissions.
   * Elsewhere, a missing list permission hides the group pages. The group details marker needs the
   * details permission in both cases. The remaining markers follow plain permission rules.
   */
  private final void addUserGroupRules(final boolean own,
      final ReplacementRule replacementRules) {
    final boolean canListGroups =
        permissions().hasPermission("welroren.secsignid.rest.v1.UserGroup.getGroupList");
    final boolean canGetGroupDetails =
        permissions().hasPermission("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails");

    if (own) {
      if (!canGetGroupDetails || !canListGroups) {
        replacementRules.hide("%usergroups-admin-info%");
      }
    } else if (!canListGroups) {
      replacementRules.hide("%usergroups%");
      replacementRules.hide("%user-usergroups-list%");
    }

    if (!canGetGroupDetails) {
      replacementRules.hide("%usergroup-details%");
    }

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
        "%updatedataprocessesofgroup%");

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
        "%updateiprangesofgroup%");

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
        "%updatedataitemsofgroup%");

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.createUserGroup",
        "%createusergroup%");

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroup",
        "%updateusergroup%");

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
        "%deleteusergroup%");

    // Either the user role update or the tenant role update keeps %updateuserlistofgroups%.
    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.User.updateUserRole",
        "welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole"}),
        "%updateuserlistofgroups%");

    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
        "%secsignid-usergroups-list%");

    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.SecSignId.updateUserRole",
        "welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole"}),
        "%update-secsignid-groups%");

    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
        "%update-user-groups-attributes%");

    replacementRules.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList",
        "%extusergroup-list%");
    replacementRules.put("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails",
        "%extusergroup-details%");
    replacementRules.put("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup",
        "%delete-extusergroup%");
    replacementRules.put("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup",
        "%create-extusergroup%");
    replacementRules.put("welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup",
        "%update-extusergroup%");
    replacementRules.put("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups",
        "%update-extusergroup-mapping%");

    replacementRules.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList",
        "%grouptemplate-list%");
    replacementRules.put("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails",
        "%grouptemplate-details%");
    replacementRules.put("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate",
        "%delete-grouptemplate%");
    replacementRules.put("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate",
        "%create-grouptemplate%");
    replacementRules.put("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate",
        "%update-grouptemplate%");

    replacementRules.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList",
        "%generic-usergroup-list%");
    replacementRules.put("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails",
        "%generic-usergroup-details%");
  }

  /**
   * Plain PIN account permission rules, plus a licence check for the plugin PIN account marker.
   */
  private final void addPinAccountRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountList",
        "%pinaccount%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails",
        "%pinaccount-details%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.createPINAccount",
        "%create-pin-account%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccount",
        "%update-pin-account%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.deletePINAccount",
        "%delete-pin-account%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
        "%update-pinaccount-status%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole",
        "%update-pinaccount-groups%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountAcmeEab",
        "%update-pinaccount-acme-eab%");
    replacementRules.put("welroren.secsignid.rest.v1.PINAccount.deletePINAccountAcmeEab",
        "%delete-pinaccount-acme-eab%");

    if (!settings.getLicence().hasPluginRegistration()) {
      replacementRules.hide("%hide-plugin-pin-account%");
    }
  }

  /**
   * Two plain permission rules for timestamp quotas.
   */
  private final void addTimestampQuotaRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota",
        "%delete-timestampquota%");

    replacementRules.put("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota",
        "%create-timestampquota%");
  }

  /**
   * Server schedules belong to the first org. Other orgs get all four markers hidden, and only the
   * first org's markers follow permissions.
   */
  private final void addServerScheduleRules(final ReplacementRule replacementRules) {

    if (!isFirstOrg) {
      replacementRules.hide("%serverschedule%");
      replacementRules.hide("%serverschedule-details%");
      replacementRules.hide("%update-serverschedule%");
      replacementRules.hide("%start-stop-serverschedule%");
    } else {
      replacementRules.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
          "%serverschedule%");
      replacementRules.put("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails",
          "%serverschedule-details%");
      replacementRules.put("welroren.secsignid.rest.v1.Schedule.updateServerSchedule",
          "%update-serverschedule%");
      replacementRules.put("welroren.secsignid.rest.v1.Schedule.runServerSchedule",
          "%start-stop-serverschedule%");
    }
  }

  /**
   * Email templates and app update messages follow one permission each. Each email group marker
   * stays with either the general or the accessible variant of its permission.
   */
  private final void addEmailRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
        "%emailpattern-list%");
    replacementRules.put("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
        "%emailpattern-details%");
    replacementRules.put("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
        "%update-emailpattern%");
    replacementRules.put("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
        "%create-emailpattern%");
    replacementRules.put("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate",
        "%delete-emailpattern%");

    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList"}),
        "%emailgroup-list%");
    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails"}),
        "%emailgroup-details%");
    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup"}),
        "%update-emailgroup%");
    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup"}),
        "%create-emailgroup%");
    replacementRules.addListRule(CollectionUtil.listOf(new String[] {
        "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup"}),
        "%delete-emailgroup%");

    replacementRules.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
        "%appupdatemsg-list%");
    replacementRules.put("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails",
        "%appupdatemsg-details%");
    replacementRules.put("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage",
        "%create-appupdatemsg%");
    replacementRules.put("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage",
        "%update-appupdatemsg%");
    replacementRules.put("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage",
        "%delete-appupdatemsg%");
  }

  /**
   * Card reader and soft sign unit markers follow their permissions. The list and details markers
   * and the two session-type-specific markers get their own checks below.
   */
  private final void addCardReaderRules(
      final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.CardReader.getCardReaderList",
        "%cardreader-list%");

    replacementRules.put("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails",
        "%cardreader-details%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
        "%softsignunit-export-privkey%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
        "%softsignunit-export-cert%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
        "%upload-softsignunit%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList",
        "%create-softsignunits-for-user-csv-list%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
        "%create-cert-softsignunit%");


    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
        "%create-cert-softsignunit-low-limits%");
    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
        "%update-softsignunit%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
        "%delete-softsignunit%");

    replacementRules.put("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
        "%gen-softsignunit-report%");

    // The list stays with either the plain or the complete list permission.
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList")) {
      replacementRules.hide("%softsignunit-list%");
    }
    // Session type 22 keeps the details marker even without the details permission.
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails")
        && session.getSessionType() != 22) {
      replacementRules.hide("%softsignunit-details%");
    }

    // Exactly one of the two markers is always hidden: session type 22 loses the soft key delete
    // marker, and every other type loses the export with PIN letter.
    if (session.getSessionType() == 22) {
      replacementRules.hide("%delete-softkey-softkey%");
    } else {
      replacementRules
          .hide("%softsignunit-export-privkey-and-pinletter%");
    }

  }

  /**
   * Server configuration markers: permission rules for configuration pages, and first-org-only
   * server info. It also handles the user contingent dashboard markers built from the constructor
   * flags, payment settings, and the deletion settings that need two delete permissions.
   */
  private final void addServerConfigRules(
      final ReplacementRule replacementRules) {
    replacementRules.addListRule(
        Arrays.asList(SecSignIdMethodCatalog.adminConfigurationMethods),
        "%server-config%");

    replacementRules.put("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration",
        "%foureyes-config%");
    replacementRules.put("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration",
        "%update-foureyes-config%");

    replacementRules.put("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
        "%idprofile-configuration%");
    replacementRules.put("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
        "%update-idprofile-configuration%");

    replacementRules.put("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
        "%user-config%");
    replacementRules.put("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
        "%update-user-config%");

    replacementRules.put("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
        "%configexchange%");

    replacementRules.put("welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
        "%contactdir-config%");
    replacementRules.put("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig",
        "%update-contactdir-config%");

    replacementRules.put("welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings",
        "%ipblocker-config%");

    replacementRules.put("welroren.secsignid.rest.v1.NotificationsConfig.getNotificationsConfigs",
        "%notifications-config%");
    replacementRules.put("welroren.secsignid.rest.v1.NotificationsConfig.updateNotificationsConfigs",
        "%update-notifications-config%");

    // Licence, server info, tasks and logs are first-org only. Other orgs lose them even with the
    // permissions.
    if (!isFirstOrg) {
      replacementRules.hide("%licenceinfo%");
      replacementRules.hide("%server-info%");
      replacementRules.hide("%tasklist%");
      replacementRules.hide("%delete-task%");
      replacementRules.hide("%loglevel-server-config%");
      replacementRules.hide("%log-file-server-config%");
      replacementRules.hide("%update-loglevel-server-config%");
      replacementRules.hide("%update-configscript-server-config%");
    } else {
      replacementRules.put("welroren.secsignid.rest.v1.Licence.getLicenceInfo",
          "%licenceinfo%");
      replacementRules.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo",
          "%server-info%");
      replacementRules.put("welroren.secsignid.rest.v1.Task.getTaskList", "%tasklist%");
      replacementRules.put("welroren.secsignid.rest.v1.Task.deleteTask", "%delete-task%");
      replacementRules.put("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
          "%loglevel-server-config%");
      replacementRules.put("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile",
          "%log-file-server-config%");
      replacementRules.put("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration",
          "%update-loglevel-server-config%");
      replacementRules.put("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration",
          "%update-configscript-server-config%");
    }

    replacementRules.put("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
        "%fidosettings-list%");
    replacementRules.put("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings",
        "%update-fido-settings%");

    replacementRules.put("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData",
        "%fido-meta-data-list%");
    replacementRules.put("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest",
        "%fido-conformance-test-list%");

    replacementRules.put("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
        "%pluginregistration-list%");

    replacementRules.put("welroren.secsignid.rest.v2.Device.getList",
        "%secsignidmobiledevices-list%");

    replacementRules.put("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
        "%pushnotification-settings-list%");

    replacementRules.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
        "%smsprovider-settings-list%");

    replacementRules.put("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
        "%deleted-secsignids-block-list%");

    replacementRules.put("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings",
        "%update-pushnotification-settings%");

    replacementRules.put("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
        "%update-smsprovider-settings%");

    replacementRules.put("welroren.secsignid.rest.v2.ConnectionTest",
        "%connectiontest-list%");

    replacementRules.put("welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
        "%update-user-contingent%");

    replacementRules.put("welroren.secsignid.rest.v2.EidConfiguration.getSettings",
        "%eid-settings-list%");

    replacementRules.put("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
        "%data-deletion-history%");

    // With contingents off, every contingent dashboard entry is hidden. canManageApiPackages is
    // only set when contingents are enabled, so the API package entry is hidden here as well.
    if (!userContingentsEnabled) {
      replacementRules.hide("%myusercontingent-dashboard%");
      replacementRules.hide("%manageusercontingent-dashboard%");
      replacementRules.hide("%assignusercontingent-dashboard%");
      replacementRules.hide("%buyusercontingent-dashboard%");
      replacementRules.hide("%usercontingentbilling-dashboard%");
      replacementRules.hide("%demousercontingent-dashboard%");
      if (!canManageApiPackages) {
        replacementRules.hide("%usercontingentapipackage-dashboard%");
      }
    } else {
      // With contingents on, each entry follows its own flag. For example, a tenant with
      // restrictions but without the manage permission still loses the API package entry.
      if (!hasMyUserContingent) {
        replacementRules.hide("%myusercontingent-dashboard%");
      }
      if (!contingentAssigned) {
        replacementRules.hide("%manageusercontingent-dashboard%");
      }
      if (!permissions().hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent")) {
        replacementRules.hide("%assignusercontingent-dashboard%");
      }
      if (!settings.getLicence().hasPayment()
          || !settings.getLicence().hasPaymentUsercontingents()
          || !stripeEnabled) {
        replacementRules.hide("%buyusercontingent-dashboard%");
      }
      if (!hasUserContingentBilling) {
        replacementRules.hide("%usercontingentbilling-dashboard%");
      }
      if (!demoActive) {
        replacementRules.hide("%demousercontingent-dashboard%");
      }
      if (!tenantHasRestrictions || !canManageApiPackages) {
        replacementRules.hide("%usercontingentapipackage-dashboard%");
      }
    }
    // Applies in both branches, so the expiry notice depends only on whether the constructor found
    // a demo end within the window.
    if (demoExpiresAt == null) {
      replacementRules.hide("%demousercontingent-expiry-dashboard%");
    }

    if (!settings.getLicence().hasUserContingents()) {
      replacementRules.hide("%user-contingent-settings%");
    }

    // Payment settings need the payment licence and at least one Stripe payment permission.
    if (!settings.getLicence().hasPayment()
        || !permissions().hasAnyPermission(SecSignIdMethodCatalog.stripePaymentMethods)) {
      replacementRules.hide("%payments-settings-list%");
    }

    // Deletion settings need both the SecSign ID delete and the generic group delete permission.
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId")
        || !permissions().hasPermission(
        "welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup")) {
      replacementRules.hide("%deletion-settings%");
    }
  }

  /**
   * Stripe settings and transactions follow plain rules. The payment config markers follow direct
   * permission checks, the two licence markers follow the licence, and %org-has-tenants% follows
   * hasChildOrgs.
   */
  private final void addStripeRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
        "%stripe-settings-list%");

    replacementRules.put("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings",
        "%update-stripe-config%");

    replacementRules.put("welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
        "%stripe-transactions-list%");

    replacementRules.put("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions",
        "%delete-stripetransaction%");

    if (!permissions().hasPermission(
        "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings")) {
      replacementRules.hide("%user-contingents-payment-config%");
    }

    if (!permissions().hasPermission(
        "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings")) {
      replacementRules.hide("%update-usercontingentpaymentconfig%");
      replacementRules.hide("%delete-usercontingentpaymentconfig%");
    }

    if (!settings.getLicence().hasPaymentUsercontingents()) {
      replacementRules.hide("%payments-user-contingents%");
    }

    if (!settings.getLicence().hasPaymentInvoice()) {
      replacementRules.hide("%payments-invoice%");
    }

    if (!hasChildOrgs) {
      replacementRules.hide("%org-has-tenants%");
    }
  }

  /**
   * Organization and tenant configuration markers follow their permissions. Licence, first-org and
   * tenant flags then hide the multi-org, first-org and org-or-tenant markers.
   */
  private final void addOrganizationRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.Organization.getOrganizationList",
        "%organizations%");
    replacementRules.put("welroren.secsignid.rest.v1.Organization.getOrganizationDetails",
        "%organization-details%");
    replacementRules.put("welroren.secsignid.rest.v1.Organization.updateOrganization",
        "%update-organization%");
    replacementRules.put("welroren.secsignid.rest.v1.Organization.createOrganization",
        "%create-organization%");
    replacementRules.put("welroren.secsignid.rest.v1.Organization.deleteOrganization",
        "%delete-organization%");
    replacementRules.put("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration",
        "%get-orginheritconfig%");
    replacementRules.put("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration",
        "%update-orginheritconfig%");

    if (!settings.getLicence().hasMultipleOrgs()) {
      replacementRules.hide("%multiple-orgs%");
    }

    // A non-first org loses %multiple-orgs% even when the licence allows multiple orgs.
    if (!isFirstOrg) {
      replacementRules.hide("%multiple-orgs%");
      replacementRules.hide("%first-org%");
    }

    // Exactly one of %is-tenant% and %is-org% is hidden, chosen by isOrg.
    if (isOrg) {
      replacementRules.hide("%is-tenant%");
    } else {
      replacementRules.hide("%is-org%");
    }
  }

  /**
   * The confirmation list needs the feature enabled for the org and the list permission. Any
   * exception here hides it too.
   */
  private final void addConfirmationRules(
      final ReplacementRule replacementRules) {
    try {
      final Long orgId = getOrgId();
      if (!DaoFactory.getDao(ConfirmationItemDao.class).isEnabledFor(orgId, connection)
          || !permissions().hasPermission(
              "welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems")) {
        replacementRules.hide("%confirmation-item-list%");
      }
    } catch (final Exception e) {
      Logger.error(e);
      // Hide the list if the check fails.
      replacementRules.hide("%confirmation-item-list%");
    }

    replacementRules.put("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem",
        "%delete-confirmation-item%");
  }

  /**
   * Remote signature providers and signature history are bound to the remote trust center licence,
   * and certificate service managers to their own licence. In each case, a missing licence hides
   * every marker, and otherwise the markers follow permission rules.
   */
  private final void addRemoteSignatureRules(
      final ReplacementRule replacementRules) {
    final LicenceContainer licenceInfo = settings.getLicence();

    if (!licenceInfo.hasSignAtRemoteTrustcenter()) {
      replacementRules.hide("%remotesignature%");
      replacementRules.hide("%remotesigprovider-list%");
      replacementRules.hide("%remotesigprovider-details%");
      replacementRules.hide("%create-remotesigprovider%");
      replacementRules.hide("%update-remotesigprovider%");
      replacementRules.hide("%delete-remotesigprovider%");
      replacementRules.hide("%signature-history%");
    } else {
      replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
          "%remotesigprovider-list%");
      replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
          "%remotesigprovider-details%");
      replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
          "%create-remotesigprovider%");
      replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
          "%update-remotesigprovider%");
      replacementRules.put("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
          "%delete-remotesigprovider%");
      replacementRules.put("welroren.secsignid.rest.v1.SignatureHistory.getSignatureHistory",
          "%signature-history%");
    }

    if (!licenceInfo.hasCertificateServiceMgr()) {
      replacementRules.hide("%certservicemgr-list%");
      replacementRules.hide("%certservicemgr-details%");
      replacementRules.hide("%create-certservicemgr%");
      replacementRules.hide("%update-certservicemgr%");
      replacementRules.hide("%delete-certservicemgr%");
    } else {
      replacementRules.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
          "%certservicemgr-list%");
      replacementRules.put("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails",
          "%certservicemgr-details%");
      replacementRules.put("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager",
          "%create-certservicemgr%");
      replacementRules.put("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager",
          "%update-certservicemgr%");
      replacementRules.put("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager",
          "%delete-certservicemgr%");
    }
  }

  /**
   * Plain permission rules for server session and auth session lists and details.
   */
  private final void addServerSessionRules(
      final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        "%serversessions-list%");
    replacementRules.put("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails",
        "%serversession-details%");
    replacementRules.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList",
        "%serverauthsessions-list%");
    replacementRules.put("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails",
        "%serverauthsession-details%");
  }

  /**
   * updateMobileDevices covers both block and unblock. Without it, block needs blockMobileDevices
   * and unblock needs unblockMobileDevices. The update marker stays while any of the three is
   * granted.
   */
  private final void addMobileDeviceRules(
      final ReplacementRule replacementRules) {
    final boolean updateMobileDevices =
        permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices");
    final boolean blockMobileDevices =
        permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices");
    final boolean unblockMobileDevices =
        permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices");

    if (!updateMobileDevices && !blockMobileDevices) {
      replacementRules.hide("%block-mobile-devices%");
    }

    if (!updateMobileDevices && !unblockMobileDevices) {
      replacementRules.hide("%unblock-mobile-devices%");
    }

    if (!updateMobileDevices && !unblockMobileDevices && !blockMobileDevices) {
      replacementRules.hide("%update-mobile-devices%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices")) {
      replacementRules.hide("%delete-mobile-devices%");
    }
  }

  /**
   * Plain permission rules for creating SecSign IDs, admin IDs, admin IDs in another org,
   * migrations and users.
   */
  private final void addCreateSecSignIdRules(
      final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.createSecSignId",
        "%create-secsignid%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin",
        "%create-admin-secsignid%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg",
        "%create-admin-secsignid-in-org%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",
        "%migrate-secsignid%");
    replacementRules.put("welroren.secsignid.rest.v1.User.createUser", "%create-user%");
  }

  /**
   * Status markers follow update, block and unblock permissions. updateUserStatus implies both
   * block and unblock. Delete visibility also depends on the org's delete type, and smartcard
   * markers depend on the session type.
   */
  private final void addSecSignIdStatusRules(
      final ReplacementRule replacementRules) {
    final boolean updateSecSignIDStatus = permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
    final boolean blockSecSignID = updateSecSignIDStatus || permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID");
    final boolean unblockSecSignID = updateSecSignIDStatus || permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID");

    if (!blockSecSignID) {
      replacementRules.hide("%block-secsignid%");
    }
    if (!unblockSecSignID) {
      replacementRules.hide("%unblock-secsignid%");
    }
    if (!updateSecSignIDStatus) {
      replacementRules.hide("%update-secsignid-status%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably")) {
      replacementRules.hide("%lock-secsignid-irrevocably%");
      replacementRules.hide("%lock-secsignid-irrecoverably%");
    }

    boolean noPermissionToDelete = false;
    try {

      // The org's SecSign ID delete type sets an extra requirement. Type 5 always hides delete.
      // Type 4 requires lockIrrevocably, and type 3 requires blockSecSignID. Any other value adds
      // nothing. If the lookup throws, for example on a null type id, the flag stays false.
      int delType = ServiceLocator.getInstance()
          .getContactDirectoryChecker().getUserConfig(session.getOrgId())
          .getSecSignIdDelTypeId().intValue();

      if (delType == 5) {
        noPermissionToDelete = true;

      } else if (delType == 4) {
        noPermissionToDelete = !permissions().hasPermission(
            "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably");

      } else if (delType == 3) {
        noPermissionToDelete = !permissions().hasPermission(
            "welroren.secsignid.rest.v1.SecSignId.blockSecSignID");
      }
    } catch (final Exception e) {
      Logger.error(e, "Can't get SecSign ID Del Type from UserConfig");
    }

    // The delete marker needs the delete permission and no extra denial from the delete type. For
    // example, type 4 without lockIrrevocably hides it even with deleteSecSignId.
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId")
        || noPermissionToDelete) {
      replacementRules.hide("%delete-secsignid%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus")) {
      replacementRules.hide("%secsignid-details-status%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.User.updateUserStatus")) {
      replacementRules.hide("%update-user-status%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.User.deleteUser")) {
      replacementRules.hide("%delete-user%");
    }

    // Session type 13 keeps both smartcard detail markers here without the permission.
    // addUserDetailsRules can still hide %secsignid-smartcard-details%.
    if (session.getSessionType() != 13
        && !permissions().hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails")) {
      replacementRules.hide("%smartcard-details%");
      replacementRules.hide("%secsignid-smartcard-details%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardList")) {
      replacementRules.hide("%smartcard-list%");
    }
  }

  /**
   * own is true on the user's own details page, where many sections count as granted.
   * getUserDetails alone grants the admin sections, and the extended personal data permission
   * grants each single external field. The signature image and remote account markers also depend
   * on licences.
   */
  private final void addUserDetailsRules(final boolean own,
      final ReplacementRule replacementRules) {
    final boolean getUserDetails =
        permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
    // Own pages count as having user details. For example, a user without getUserDetails still
    // sees their own history, statistics and certificates.
    final boolean getUserDetailsForAdmin = getUserDetails || own;
    final boolean getUserDetailsExtData =
        permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData");

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserList")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin")) {
      replacementRules.hide("%secsignidlist%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.User.getUserList")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth")) {
      replacementRules.hide("%userlist%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails")
        && !permissions().hasAnyPermission(SecSignIdMethodCatalog.userDetailsQueries)) {
      replacementRules.hide("%secsignid-details%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.User.getUserDetails")) {
      replacementRules.hide("%user-details%");
    }
    // Each ext field marker below stays with either the umbrella extended data permission or its
    // own field permission.
    if (!getUserDetailsExtData) {
      replacementRules.hide("%secsignid-details-ext-data%");
    }
    if (!getUserDetailsExtData && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID")) {
      replacementRules.hide("%secsignid-details-ext-guid%");
    }
    if (!getUserDetailsExtData && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername")) {
      replacementRules.hide("%secsignid-details-ext-username%");
    }
    if (!getUserDetailsExtData && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID")) {
      replacementRules.hide("%secsignid-details-ext-personid%");
    }
    if (!getUserDetailsExtData && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID")) {
      replacementRules.hide("%secsignid-details-ext-customerid%");
    }
    if (!getUserDetailsExtData && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN")) {
      replacementRules.hide("%secsignid-details-ext-eppn%");
    }
    if (!getUserDetailsExtData && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber")) {
      replacementRules.hide("%secsignid-details-ext-employeeno%");
    }
    // Without getUserDetails, the restoration markers need their own permissions. The QR code
    // marker is hidden by the first check as well as by its own.
    if (!getUserDetails && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration")) {
      replacementRules.hide("%restoration-details%");
      replacementRules.hide("%qrcode-restoration%");
    }
    if (!getUserDetails && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode")) {
      replacementRules.hide("%qrcode-restoration%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.enableRestoration")) {
      replacementRules.hide("%update-enable-restoration%");
      replacementRules.hide("%update-set-restoration-code%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp")) {
      replacementRules.hide("%totp-details%");
    }
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
        "%password-details%");
    replacementRules.put("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
        "%dltgraceperiod-details%");
    replacementRules.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod",
        "%dltgraceperiod-change%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport",
        "%bbs-data-details%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
        "%bbs-data-update-1%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
        "%bbs-data-update-2%");

    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory")) {
      replacementRules.hide("%secsignid-history%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics")) {
      replacementRules.hide("%secsignid-statistic%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics")) {
      replacementRules.hide("%secsignid-password-statistic%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates")) {
      replacementRules.hide("%secsignid-certificate%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages")) {
      replacementRules.hide("%secsignid-signatureimages%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices")) {
      replacementRules.hide("%secsignid-fido-details%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards")) {
      replacementRules.hide("%secsignid-smartcard-details%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas")) {
      replacementRules.hide("%secsignid-timestampquota-details%");
    }
    if (!getUserDetailsForAdmin && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts")) {
      replacementRules.hide("%secsignid-remsig-provider-accounts%");
    }

    // On the own page, the person and ID profile edit markers stay without permissions.
    if (!own && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData")) {
      replacementRules.hide("%update-secsignid-person%");
    }
    if (!own && !permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
      replacementRules.hide("%update-secsignid-idprofile%");
    }

    replacementRules.put("welroren.secsignid.rest.v1.User.updateUserPersonData",
        "%update-user-person%");

    // One permission controls all seven user ext-data markers: without updateExtPersonData, they
    // are removed together.
    replacementRules.addVarargsRule(
        "welroren.secsignid.rest.v1.User.updateExtPersonData",
        "%update-user-extpersonid%",
        "%update-user-extcustomerid%",
        "%update-user-exteppn%",
        "%update-user-extguid%",
        "%update-user-extusername%",
        "%update-user-extemployeenumber%",
        "%update-user-ext-data%");

    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtData",
        "%update-secsignid-ext-data%");

    // Without the signature portal licence, all signature image markers go, including on the
    // user's own page.
    if (!settings.getLicence().hasSecsignidSignaturePortal()) {
      replacementRules.hide("%secsignid-signatureimages%");
      replacementRules.hide("%draw-secsignid-sigannot-image%");
      replacementRules.hide("%update-secsignid-sigannot-image%");
      replacementRules.hide("%update-secsignid-sigannot-fixed-image%");
      replacementRules.hide("%delete-secsignid-sigannot-image%");
    } else {
      // Drawing a signature image is only offered on the own page. The list, update and delete
      // markers are kept on the own page or with their permissions.
      if (!own) {
        replacementRules.hide("%draw-secsignid-sigannot-image%");
      }
      if (!own && !permissions().hasPermission(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList")) {
        replacementRules.hide("%secsignid-signatureimages%");
      }
      if (!own && !permissions().hasPermission(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage")) {
        replacementRules.hide("%update-secsignid-sigannot-image%");
      }
      if (!own && !permissions().hasPermission(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage")) {
        replacementRules.hide("%delete-secsignid-sigannot-image%");
      }
      replacementRules.put(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
          "%update-secsignid-sigannot-fixed-image%");
      replacementRules.put(
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
          "%delete-secsignid-sigannot-fixed-image%");
    }

    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",
        "%update-secsignid-confirmmail%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",
        "%update-secsignid-confirmmobilenr%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",
        "%update-secsignid-confirmlandlinenr%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
        "%update-secsignid-softkey%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",
        "%delete-secsignid-softkey%");

    if (!settings.getLicence().hasSignAtRemoteTrustcenter()) {

      replacementRules.hide("%update-remote-signature-account%");
      replacementRules.hide("%update-secsignid-remsig-provider-accounts%");
      replacementRules.hide("%create-remote-signature-account%");
      replacementRules.hide("%create-secsignid-remsig-provider-accounts%");
      replacementRules.hide("%delete-remote-signature-account%");
      replacementRules.hide("%delete-secsignid-remsig-provider-accounts%");
      replacementRules.hide("%remote-signature-accounts%");
      replacementRules.hide("%remote-signature-account-details%");
    } else {
      // Without the licence, every remote signature account marker is hidden. With it, each
      // missing permission hides the general marker, and the SecSign ID variant is hidden only
      // when this is not the own page.
      if (!permissions().hasPermission(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts")) {
        replacementRules.hide("%update-remote-signature-account%");
        if (!own) {
          replacementRules.hide("%update-secsignid-remsig-provider-accounts%");
        }
      }
      if (!permissions().hasPermission(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts")) {
        replacementRules.hide("%create-remote-signature-account%");
        if (!own) {
          replacementRules.hide("%create-secsignid-remsig-provider-accounts%");
        }
      }
      if (!permissions().hasPermission(
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts")) {
        replacementRules.hide("%delete-remote-signature-account%");
        if (!own) {
          replacementRules.hide("%delete-secsignid-remsig-provider-accounts%");
        }
      }
      replacementRules
          .put("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
              "%remote-signature-accounts%");
      replacementRules
          .put("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails",
              "%remote-signature-account-details%");
    }

  }

  /**
   * Plain permission rules for global, per-user and transaction statistics.
   */
  private final void addStatisticRules(
      final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.Statistic.getStatistic",
        "%statistic%");
    replacementRules.put("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic",
        "%userstatistic-details%");
    replacementRules.put("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic",
        "%transaction-details%");
  }


  /**
   * External login field edits and external person data types follow plain rules. The
   * updateExtData entry repeats the mapping from addUserDetailsRules with the same marker, which
   * put accepts.
   */
  private final void addExtLoginRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
        "%update-secsignid-extusername%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
        "%update-secsignid-extguid%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
        "%update-secsignid-extpersonid%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
        "%update-secsignid-extcustomerid%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
        "%update-secsignid-exteppn%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
        "%update-secsignid-extemployeenumber%");
    replacementRules.put("welroren.secsignid.rest.v1.SecSignId.updateExtData",
        "%update-secsignid-ext-data%");

    replacementRules.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
        "%extpersondatatype-list%");
    replacementRules.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails",
        "%extpersondatatype-details%");
    replacementRules.put("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
        "%create-extpersondatatype%");
    replacementRules.put("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
        "%update-extpersondatatype%");
    replacementRules.put("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
        "%delete-extpersondatatype%");
  }

  /**
   * SAML service provider and response attribute markers follow plain rules. The combined
   * create-or-update marker and the IdP-initiated SAML marker get their own checks, and the
   * licence marker follows the licence.
   */
  private final void addSamlRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasUseIdpSaml()) {
      replacementRules.hide("%saml-sp-enabled%");
    }
    replacementRules.put("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups",
        "%saml-setup%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
        "%samlserviceprovider%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
        "%samlspdetails%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
        "%createsamlsp%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
        "%updatesamlsp%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
        "%deletesamlsp%");

    replacementRules.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList",
        "%samlrespattr-list%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
        "%samlrespattr-details%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
        "%create-samlrespattr%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
        "%update-samlrespattr%");
    replacementRules.put("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute",
        "%delete-samlrespattr%");

    final boolean canCreateOrUpdateAnySP =
        permissions().hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider") ||
            permissions().hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider");
    if (!canCreateOrUpdateAnySP) {
      replacementRules.hide("%create-or-update-samlsp%");
    }

    // IdP-initiated SAML needs the list permission and the session's permission check. Both
    // failures hide the same marker.
    if (!permissions().hasPermission(
        "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList")) {
      replacementRules.hide("%idp-saml%");
    } else if (!session.isIdpInitiatedSamlAllowed(settings, this.connection)) {
      replacementRules.hide("%idp-saml%");
    }
  }

  /**
   * Inbox, sign and verify configuration markers are tied to their read permissions. SMTP config
   * and email processing follow plain rules.
   */
  private final void addMailRules(final ReplacementRule replacementRules) {
    if (!permissions().hasPermission(
        "welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration")) {
      replacementRules.hide("%workflow-mail-inbox-licenceenabled%");
      replacementRules.hide("%inbox-config%");
    }
    if (!permissions().hasPermission(
        "welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration")) {
      replacementRules.hide("%sign-config%");
    }
    if (!permissions().hasPermission(
        "welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration")) {
      replacementRules.hide("%verify-config%");
    }
    replacementRules.put("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
        "%smtp-config%");

    replacementRules.put("welroren.secsignid.rest.mailbox.v1.Email.getEmailList",
        "%email-processing%");
  }

  /**
   * Without the form editor licence, every form marker is hidden. With it, the form markers follow
   * permissions, and the feature marker follows the org's forms_feature_enabled setting.
   */
  private final void addFormRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasFormEditor()) {
      replacementRules.hide("%forms-licenceenabled%");
      replacementRules.hide("%forms-featureenabled%");
      replacementRules.hide("%get-form-list%");
      replacementRules.hide("%get-form-details%");
      replacementRules.hide("%create-form%");
      replacementRules.hide("%update-form%");
      replacementRules.hide("%delete-form%");
    } else {
      replacementRules.put("welroren.secsignid.rest.v1.Form.getFormList", "%get-form-list%");
      replacementRules.put("welroren.secsignid.rest.v1.Form.getFormDetails", "%get-form-details%");
      replacementRules.put("welroren.secsignid.rest.v1.Form.createForm", "%create-form%");
      replacementRules.put("welroren.secsignid.rest.v1.Form.updateForm", "%update-form%");
      replacementRules.put("welroren.secsignid.rest.v1.Form.deleteForm", "%delete-form%");

      try {
        // Boolean.parseBoolean gives false for null or anything other than "true" (case ignored),
        // so a missing setting hides the feature marker.
        final String enabled = ServiceLocator.getInstance().getWorkflowConfigService()
            .getWorkflowConf(this.getOrgId()).getSetting("forms_feature_enabled");
        if (!Boolean.parseBoolean(enabled)) {
          replacementRules.hide("%forms-featureenabled%");
        }
      } catch (final Throwable t) {
        // Any Throwable from the lookup is only logged. In that case the feature marker stays
        // visible.
        Logger.error("Error while determining if forms feature is enabled "
            + " Reason: " + t.getLocalizedMessage());
        Logger.error(t);
      }
    }
  }

  /**
   * Only a licence check: without the webform designer licence, its marker is removed.
   */
  private final void addWebformRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasWebformDesigner()) {
      replacementRules.hide("%webform-designer-licenceenabled%");
    }
  }

  /**
   * Theme designer and dashboard settings markers follow permissions. The combined logo/font/style
   * marker stays with any one of the three read permissions.
   */
  private final void addThemeRules(final ReplacementRule replacementRules) {
    // A custom theme hides %customlayoutexists%. No custom theme keeps it.
    if (config.hasCustomTheme()) {
      replacementRules.hide("%customlayoutexists%");
    }

    replacementRules.addListRule(
        Arrays.asList(SecSignIdMethodCatalog.themeReadMethods),
        "%customlayoutdesigner%");

    replacementRules.put("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings",
        "%dashboard-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings",
        "%update-dashboard-config%");
    replacementRules.addListRule(Arrays.asList(
        "welroren.secsignid.rest.custom.v1.Color.getThemeLogos",
        "welroren.secsignid.rest.custom.v1.Color.getThemeFonts",
        "welroren.secsignid.rest.custom.v1.Color.getThemeStyles"),
        "%theme-logo-styles-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Text.getThemeTexts",
        "%theme-text-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.getThemeColors",
        "%theme-color-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.getThemeFonts",
        "%theme-font-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.getThemeLogos",
        "%theme-logo-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.getThemeStyles",
        "%theme-style-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Text.updateThemeTexts",
        "%update-theme-text-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.updateThemeColors",
        "%update-theme-color-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts",
        "%update-theme-font-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.updateThemeLogos",
        "%update-theme-logo-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.Color.updateThemeStyles",
        "%update-theme-style-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings",
        "%theme-email-config%");
    replacementRules.put("welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings",
        "%update-theme-email-config%");
  }

  /**
   * Only a licence check for the document upload marker.
   */
  private final void addUploadRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasUploadDocuments()) {
      replacementRules.hide("%uploaddocuments-licenceenabled%");
    }
  }

  /**
   * OIDC clients and ID token claims follow plain rules. The combined create-or-update marker
   * needs either permission, and the licence marker follows the OIDC IdP licence.
   */
  private final void addOidcRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasProvideIdpOidc()) {
      replacementRules.hide("%oidc-enabled%");
    }
    replacementRules.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientList",
        "%oidc-client%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails",
        "%oidc-client-details%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcClient.createOidcClient",
        "%create-oidc-client%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcClient.updateOidcClient",
        "%update-oidc-client%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient",
        "%delete-oidc-client%");

    replacementRules.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
        "%oidc-idtokenclaim-list%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails",
        "%oidc-idtokenclaim-details%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
        "%create-oidc-idtokenclaim%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim",
        "%update-oidc-idtokenclaim%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim",
        "%delete-oidc-idtokenclaim%");

    final boolean canCreateOrUpdateAnyClient =
        permissions().hasPermission("welroren.secsignid.rest.v1.OidcClient.createOidcClient") ||
            permissions().hasPermission("welroren.secsignid.rest.v1.OidcClient.updateOidcClient");
    if (!canCreateOrUpdateAnyClient) {
      replacementRules.hide("%create-or-update-oidc-client%");
    }
  }

  /**
   * Plain permission rules for LDAP directories and directory search.
   */
  private final void addLdapRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList",
        "%ldapdir%");
    replacementRules.put("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails",
        "%ldapdirdetails%");
    replacementRules.put("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory",
        "%createextldapdir%");
    replacementRules.put("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory",
        "%updateextldapdir%");
    replacementRules.put("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory",
        "%deleteextldapdir%");
    replacementRules.put("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory",
        "%searchextldapdir%");
  }

  /**
   * The enrollment section %enrollement% is one map rule over all fourteen enrollment and sign-up
   * permissions. Each missing permission removes its own marker and short name, and the section
   * marker goes only when none of the fourteen is granted. The LinkedHashMaps keep these entries
   * apart from the class's plain puts for the same permissions.
   */
  private final void addEnrollmentRules(
      final ReplacementRule replacementRules) {
    final Map<String, String> enrollmentRules = new LinkedHashMap<>();
    enrollmentRules.put("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
        "%csv-import-enrollment%");
    enrollmentRules.put("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory",
        "%ldap-import-enrollment%");
    enrollmentRules.put("welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration",
        "%duplicate-check-configuration%");
    enrollmentRules.put("welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration",
        "%update-duplicate-check-configuration%");
    enrollmentRules.put("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
        "%extpersondatatype-configuration%");
    enrollmentRules.put("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType",
        "%update-extpersondatatype-configuration%");
    enrollmentRules.put("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType",
        "%delete-extpersondatatype-configuration%");
    enrollmentRules.put("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
        "%create-extpersondatatype-configuration%");

    final Map<String, String> signUpRules = new LinkedHashMap<>();
    signUpRules.put("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
        "%signup-configuration%");
    signUpRules.put("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
        "%update-signup-configuration%");
    signUpRules.put("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",
        "%delete-signup-configuration%");
    signUpRules.put("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
        "%signup-invite-list%");
    signUpRules.put("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
        "%signup-request-list%");
    signUpRules.put("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
        "%signup-invite%");

    // Because the map rule is kept in mapRules and not in the rule's own map, these permissions
    // can map to markers different from the ones addExtLoginRules puts without triggering the
    // duplicate check.
    replacementRules.addMapRule(MapMerger.merge(
        enrollmentRules, signUpRules),
        "%enrollement%");

    // The combined import marker stays while either import permission is granted.
    replacementRules.addListRule(Arrays.asList(
        "welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
        "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory"),
        "%ldap-or-csv-import-enrollment%");
  }

  /**
   * Decides which password markers appear: change, old-password input, reset, the combined marker
   * and login type. own means the user's own details page. Special user id types lose the password
   * and login type markers and skip every other check.
   */
  private final void addPasswordRules(final boolean own,
      final ReplacementRule replacementRules) {
    if (session.hasSpecialUserIdType()) {
      replacementRules.hide("%update-secsignid-password%");
      replacementRules.hide("%update-secsignid-password-oldpwd%");
      replacementRules.hide("%update-secsignid-logintype%");
      return;
    }

    final boolean updatePasswordUnverified = permissions().hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified");
    // Changing a password is allowed on the own page, with the unverified update permission, or
    // with the plain update permission. Reset is a separate permission, and either one keeps the
    // combined marker.
    final boolean allowChangePassword = own || updatePasswordUnverified || permissions()
        .hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword");
    final boolean resetPassword = permissions().hasPermission(
        "welroren.secsignid.rest.v1.SecSignId.resetUserPassword");
    final boolean allowAnyPasswordUpdate = allowChangePassword || resetPassword;

    if (!allowChangePassword) {
      replacementRules.hide("%update-secsignid-password%");
    }
    if (updatePasswordUnverified) {
      // Passwords may be updated without the old password, so no old password
      // input is needed
      replacementRules.hide("%update-secsignid-password-oldpwd%");
    } else {
      // Only the own page without the unverified permission looks at the stored password. A
      // missing login name or SecSign ID leaves both byte arrays null and hides the old password
      // input.
      if (own) {
        // On the own details page, hide the old password input if the
        // SecSign ID has no password set
        try {
          final String username = session.getLoginName();
          final SecSignID secSignId = username == null
              ? null
              : DaoFactory.getDao(SecSignIdLookup.class).findSecSignId(
                  username,
                  session.getOrgId(),
                  false, true,
                  this.connection);
          final byte[] hashedPasswordBytes =
              secSignId == null ? null
                  : Base64Codec.decode(secSignId.getPasswordHash());
          final byte[] saltBytes =
              secSignId == null
                  ? null
                  : Base64Codec.decode(secSignId.getPasswordSalt());
          // The old password input is hidden only when hash and salt are both absent. A failed
          // lookup is logged and leaves the input visible.
          if (hashedPasswordBytes == null && saltBytes == null) {
            replacementRules.hide("%update-secsignid-password-oldpwd%");
          }
        } catch (SQLException | WorkflowException e) {
          Logger.error(e);
        }
      }
    }
    if (!resetPassword) {
      replacementRules.hide("%reset-secsignid-password%");
    }
    // On the own page, the combined marker stays even without any password permission.
    if (!allowAnyPasswordUpdate && !own) {
      replacementRules.hide("%reset-or-update-secsignid-password%");
    }
    if (!permissions().hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType")) {
      replacementRules.hide("%update-secsignid-logintype%");
    }
  }

  /**
   * One rule: without createCAFToken, %createcaftoken% is removed.
   */
  private final void addXs2aRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken",
        "%createcaftoken%");
  }


  /**
   * Each IdP marker stays when either the OIDC or the SAML variant of its permission is granted.
   * The global login settings need create, update, and for at least one provider type both update
   * and global-login insert.
   */
  private final void addIdpRules(final ReplacementRule replacementRules) {
    if (!settings.getLicence().hasUseIdpOidc()
        && !settings.getLicence().hasUseIdpSaml()) {
      replacementRules.hide("%idp-enabled%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList")) {
      replacementRules.hide("%idp-list%");
      replacementRules.hide("%idp-enabled%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider")) {
      replacementRules.hide("%create-idp%");
      replacementRules.hide("%global-login-settings-list%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider")) {
      replacementRules.hide("%update-idp%");
      replacementRules.hide("%global-login-settings-list%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider")) {
      replacementRules.hide("%delete-idp%");
    }

    if (!permissions().hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails")
        && !permissions().hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails")) {
      replacementRules.hide("%idp-details%");
    }

    // Global login settings survive only if one provider type has both the update permission and
    // its global-login insert permission. For example, OIDC update with only the SAML insert
    // permission does not qualify.
    if ((!permissions().hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider")
        || !permissions()
            .hasPermission(
                "welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin"))
        && (!permissions().hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider")
            || !permissions()
                .hasPermission(
                    "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin"))) {
      replacementRules.hide("%global-login-settings-list%");
    }
  }

  /**
   * Plain permission rules for OIDC identity provider details and changes.
   */
  private final void addOidcIdpRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails",
        "%oidc-idp-details%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
        "%create-oidc-idp%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
        "%update-oidc-idp%");
    replacementRules.put("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider",
        "%delete-oidc-idp%");
  }

  /**
   * Plain permission rules for SAML identity provider details and changes.
   */
  private final void addSamlIdpRules(final ReplacementRule replacementRules) {
    replacementRules.put("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails",
        "%saml-idp-details%");
    replacementRules.put("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider",
        "%create-saml-idp%");
    replacementRules.put("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider",
        "%update-saml-idp%");
    replacementRules.put("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider",
        "%delete-saml-idp%");
  }

  /**
   * Returns the workflow contexts that should appear in the menu, keyed by context key, each with
   * index, label and short name. The result is cached per session under contextNamesForMenu,
   * including an empty map when loading fails or the user lacks the workflow starter role, so
   * neither case is retried while the cache entry lives.
   */
  private final Map<String, Object> getContextNamesForMenu() {
    if (session == null) {
      return Collections.emptyMap();
    }

    final Cache cache =
        CacheManager.getInstance().getCache(WorkflowContextService.class, session,
            String.class, ContextNameMap.class);

    if (cache.containsKey("contextNamesForMenu")) {
      return (Map<String, Object>) cache.get("contextNamesForMenu");
    }

    List<WorkflowContext> contexts = null;

    try {
      contexts = DaoFactory.getDao(WorkflowContextDao.class)
          .findByUserForPortfolio(getUserIdOrNull(), getOrgId(), session, this.connection);
    } catch (final SQLException | ValidationException e) {
      Logger.error(e, "Cannot load signature portal workflow context");
    }

    // filter the contexts by multiple constraints
    if (contexts != null && permissions().hasRole(UserRole2.WORKFLOW_STARTER)) {
      // Only contexts whose isShownInMenu is true are added. Two contexts with the same key leave
      // only the later one in the map.
      final ContextNameMap contextIndexName = new ContextNameMap();

      for (final WorkflowContext context : contexts) {
        if (context.isShownInMenu()) {
          final Map<String, Object> contextEntry = new HashMap<>();
          contextEntry.put("wrkflcontextindex", context.getContextIndex());
          contextEntry.put("menuitemlabel", context.getMenuItemLabel());
          contextEntry.put("shortname", context.getShortName());
          contextIndexName.put(context.getContextKey(), contextEntry);
        }
      }

      return (Map<String, Object>) cache.put("contextNamesForMenu", contextIndexName);
    }

    return (Map<String, Object>) cache.put("contextNamesForMenu", new ContextNameMap());
  }

  /**
   * Builds the menu presets for either direct signatures or workflows and caches each kind under
   * its own session key. The language cache records which language the cached labels were
   * localized in. When the language changes, both kinds are dropped and rebuilt.
   */
  private final Map<String, Object> getPresetsForMenu(boolean showdirectsignatures) {

    if (session == null) {
      return Collections.emptyMap();
    }

    final Cache languageCache =
        CacheManager.getInstance().getCache(PresetService.class, this.session,
            String.class, String.class);

    final Cache cache =
        CacheManager.getInstance().getCache(PresetService.class, this.session,
            String.class, PresetMap.class);

    final String sessionLanguageKey = "presetsForMenu::language";

    // If the language stored with the cache differs from the current one, the whole preset cache
    // is cleared. This clears both keys, because labels are localized into the cached entries.
    if (languageCache.containsKey(sessionLanguageKey) && !BooleanUtil.isEqual(
        languageCache.get(sessionLanguageKey), this.getLanguage())) {
      cache.clear();
    }

    // The two kinds are cached apart, for example presetsForMenu::directSignature for the direct
    // signature menu.
    final String sessionKey = "presetsForMenu::" + (showdirectsignatures
        ? "directSignature"
        : "workflow");

    if (cache.containsKey(sessionKey)) {
      return (Map<String, Object>) cache.get(sessionKey);
    }

    final Long rootOrgId = this.getOrgId();
    final WorkflowConf flags = getWorkflowConf();
    List<WorkflowPreset> presets = null;

    try {
      presets =
          ServiceLocator.getInstance().getPresetService()
              .findPresets(Boolean.valueOf(showdirectsignatures), Boolean.TRUE);

    } catch (final SQLException e) {
      Logger.error(e, "Cannot load signature portal workflow preset");
    }

    // filter the presets by multiple constraints
    if (presets != null && !presets.isEmpty()) {

      try {
        // For direct signatures, contingent users on a starter contingent get an empty preset map,
        // and it is cached like a normal result.
        if (showdirectsignatures) {
          final UserConfig uiconfig = loadUserConfig();
          if (Boolean.TRUE.equals(uiconfig.getEnableUserContngnt()) &&
              ServiceLocator.getInstance().getUserContingentManager()
                  .usesStarterContingent(session.getUserId().getId(), getOrgId())) {
            languageCache.put(sessionLanguageKey, this.getLanguage());
            return (Map<String, Object>) cache.put(sessionKey, new PresetMap());
          }
        }
      } catch (WorkflowException e) {
        // A WorkflowException from the user config or contingent lookup is rethrown unchecked, so
        // it reaches insertMenu and loadTemplate instead of being logged.
        throw new RuntimeException(e);
      }

      List<RemoteSigProv> remoteSigProvList = null;
      try {
        remoteSigProvList =
            ServiceLocator.getInstance()
                .getRemoteSigProvService2().list(true, rootOrgId);
      } catch (final SQLException | ServiceException | WorkflowException e) {
        Logger.error(e, "Cannot load remote signature provider list");
      }

      // Collects every signature type offered by the org's listed remote providers. A failed
      // provider lookup leaves the set empty, which filters out all remote direct signature
      // presets.
      final Set<Integer> signatureTypes = new HashSet<>();

      if (remoteSigProvList != null) {
        for (final RemoteSigProv remoteSigProv : remoteSigProvList) {
          signatureTypes.addAll(RemoteSigProvService2
              .getSignatureTypes(remoteSigProv));
        }
      }

      permissions().hasRole(UserRole2.WORKFLOW_STARTER);
      // Workflow presets, as opposed to direct signature presets, need the startWorkflow
      // permission.
      final boolean isWorkflowAdmin = permissions().hasPermission(
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow");

      List<?> userContngntPerm = null;
      try {
        userContngntPerm = DaoFactory.getDao(UsrCntngntAssignBl.class)
            .getContingentUserIds(getUserIdOrNull(), this.connection);
      } catch (SQLException e) {
        Logger.error(e);
      }

      // A failed lookup leaves sealConfigs null, which the seal checks below treat like an empty
      // list.
      List<SealConfig> sealConfigs = null;
      try {
        sealConfigs =
            ServiceLocator.getInstance().getSealConfigService()
                .listSealConfigsForOrg(getOrgId());
      } catch (final ServiceException | SQLException | WorkflowException ex) {
        Logger.error(ex);
      }

      final PresetMap workflowPresets = new PresetMap();

      for (final WorkflowPreset preset : presets) {
        // The checks below run in order and any failing one skips the preset. These are:
        // exclusion, an inactive flag, a disabled workflow flag for the action code, and the seal
        // config checks. After those, direct signatures need a code, its permission, a remote
        // provider and a contingent, and workflow presets need startWorkflow.
        if (PresetFilter.isExcluded(preset)) {
          continue;
        }

        if (BooleanUtil.isFalse(preset.getActive())) {
          continue;
        }

        final Long actionCode = preset.getActionTypeId();

        // Presets without an action code skip both the flag check and the seal checks.
        if (actionCode != null && !flags.isFlagEnabledFromSecond(actionCode.intValue())) {
          continue;
        }

        // Seal presets need at least one seal config. The qualified electronic seal also needs a
        // workflow-enabled config without a remote provider, and the remote variant needs one with
        // a remote provider.
        if (actionCode != null && (ActionCodeUtil.isSealAction(actionCode.intValue()))) {
          if (sealConfigs == null || sealConfigs.isEmpty()) {
            continue;
          }

          if ((actionCode.intValue() == ActionKind.QUALIFIED_ELECTRONIC_SEAL.getId()) && !(sealConfigs.stream()
              .anyMatch(scut -> (scut.getRemoteSigProvId() == null) && BooleanUtil.isTrue(scut.getWorkflowUse())))) {
            continue;
          }

          if ((actionCode.intValue() == ActionKind.QUALIFIED_REMOTE_ELECTRONIC_SEAL.getId()) && !(sealConfigs.stream()
              .anyMatch(scut -> (scut.getRemoteSigProvId() != null) && BooleanUtil.isTrue(scut.getWorkflowUse())))) {
            continue;
          }
        }

        // A direct signature preset without an action code is skipped, because permission and
        // provider checks are keyed by that code.
        if (BooleanUtil.isTrue(preset.getDirectSignature())) {
          if (actionCode == null) {
            continue;
          }

          final String permission =
              ActionCodeUtil.getDataPermissionName(actionCode.intValue());

          // A code for which ActionCodeUtil.getDataPermissionName returns null is skipped the same
          // way as a missing permission.
          if ((permission == null) ||
              (!permissions().hasPermission(permission))) {
            continue;
          }
          // A remote action is shown only when a listed provider offers that code and the user has
          // at least one contingent user id. A null or empty id list skips it.
          if (ActionCodeUtil.isRemoteAction(actionCode.intValue()) &&
              !signatureTypes.contains(actionCode.intValue())) {
            continue;
          }

          if (ActionCodeUtil.isRemoteAction(actionCode.intValue()) &&
              CollectionUtil.isEmpty(userContngntPerm)) {
            continue;
          }

        } else {
          if (!isWorkflowAdmin) {
            continue;
          }
        }

        final Map<String, Object> presetEntry = new HashMap<>();

        presetEntry.put("menuItemIndex", preset.getMenuItemIndex());
        presetEntry
            .put(
                "menuItemLabel",
                PresetFilter.localize(
                    preset,
                    preset.getMenuItemLabel(),
                    this.getLanguage()));
        presetEntry.put(
            "header",
            PresetFilter.localize(preset, preset.getHeader(), this.getLanguage()));
        presetEntry.put("id", preset.getId());
        presetEntry.put("directsig", preset.getDirectSignature());

        // Entries are keyed by the preset id as text. A second preset with the same id would
        // replace the first.
        workflowPresets.put(preset.getId().toString(), presetEntry);

      }

      // The language is stored with every cached result, so the check at the top can detect a
      // language switch on the next call.
      languageCache.put(sessionLanguageKey, this.getLanguage());
      cache.put(sessionKey, workflowPresets);
      return workflowPresets;
    }

    languageCache.put(sessionLanguageKey, this.getLanguage());
    return (Map<String, Object>) cache.put(sessionKey, new PresetMap());
  }

  /**
   * Falls back to an empty conf of the org (all defaults) on a failed lookup. Callers use the result without a null check.
   */
  protected WorkflowConf getWorkflowConf() {
    try {
      return ServiceLocator.getInstance().getWorkflowConfigService()
          .getWorkflowConf(getOrgId());
    } catch (ArchiveStateException e1) {
      Logger.error(e1);
    }
    // The fallback conf carries only the org id, so every getter on it returns the class defaults.
    final WorkflowConf defaults = new WorkflowConf();
    defaults.setOrgId(getOrgId());
    return defaults;
  }

  /**
   * Rewraps a WorkflowException with a message naming the dashboard and keeps the original as
   * cause. Only getPresetsForMenu calls it.
   */
  protected UserConfig loadUserConfig() throws WorkflowException {
    try {
      return ServiceLocator.getInstance().getContactDirectoryChecker()
          .getUserConfig(this.getOrgId());
    } catch (WorkflowException e) {
      throw new WorkflowException("Error while loading user config from"
          + " dashboard page", e);
    }
  }

  /**
   * Null when there is no session or the session has no user id. Otherwise returns the numeric id
   * inside the session's user id object.
   */
  protected Long getUserIdOrNull() {
    return session != null && session.getUserId() != null ? session.getUserId().getId() : null;
  }

  /**
   * Returns the {@code PermissionChecker}. The permissions are loaded lazily, so
   * this method may throw an {@code IllegalStateException} if there's a problem with
   * accessing the {@code PermissionChecker} instance.
   */
  protected PermissionChecker permissions() {
    // After the first successful lookup, the same checker is returned. A failed lookup is not
    // stored, so every later call tries again and can throw again.
    if (permissionCache != null) {
      return permissionCache;
    }

    try {
      return permissionCache =
          ServiceLocator.getInstance().getPermissionChecker();
    } catch (final RestException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }


  /**
   * A class that may collect one (or more) permissions and a pattern associated with
   * that permission. The {@code build} method may be called to compile a set of all
   * "unwanted" patterns, that is: all patterns whose permissions are not available
   * to the current session user.
   */
  class ReplacementRule extends HashMap<String, String> {

    private static final long serialVersionUID = -7507762962657069874L;

    /**
     * Despite the name, these are page markers such as "%portal%". build adds them
     * unconditionally, so anything hidden here is removed whatever the permissions.
     */
    private Set<String> hiddenPermissions = new HashSet<>();
    /**
     * Keyed by marker. Each value maps permission to marker and is evaluated by collect in build.
     * A second addMapRule for the same marker replaces the first map.
     */
    private Map<String, Map<String, String>> mapRules = new HashMap<>();
    /**
     * Keyed by marker. A second addListRule for the same marker replaces the earlier list.
     */
    private Map<String, List<String>> listRules = new HashMap<>();
    /**
     * Keyed by permission. A second addVarargsRule for the same permission replaces its earlier
     * marker list.
     */
    private Map<String, List<String>> varargsRules = new HashMap<>();
    /**
     * Holds the result of the first build call. Rules added after that call no longer affect the
     * returned set.
     */
    private Set<String> built;

    public ReplacementRule() {}

    /**
     * Takes a marker, not a permission name. The marker is removed regardless of any rule that
     * would keep it.
     */
    public void hide(String permission) {
      this.hiddenPermissions.add(permission);
    }

    /**
     * The marker here names the whole group. It is removed only when no permission in the map is
     * granted, while every denied entry's own marker is removed in any case.
     */
    public void addMapRule(Map<String, String> rules, String pattern) {
      mapRules.put(pattern, rules);
    }

    /**
     * The marker stays visible if any permission in the list is granted.
     */
    public void addListRule(List<String> permissions, String pattern) {
      listRules.put(pattern, permissions);
    }

    /**
     * Without the permission, every marker in the list is removed. With it, they stay unless other
     * rules remove them.
     */
    public void addVarargsRule(String permission, String... patterns) {
      varargsRules.put(permission, Arrays.asList(patterns));
    }

    /**
     * Plain rules map one permission to one marker. Mapping the same permission to the same marker
     * twice is allowed, while a different marker throws IllegalArgumentException and stops
     * applyPermissions.
     */
    @Override
    public String put(String permission, String pattern) {
      // verify that we don't override any existing rules so that we won't remove the
      // wrong pattern by accident
      if (containsKey(permission) && !Objects.equals(get(permission), pattern)) {
        throw new IllegalArgumentException("A different pattern for " +
            "permission " + permission + " already exists.");
      }

      return super.put(permission, pattern);
    }

    /**
     * Returns the markers to remove, combining in turn: hidden markers, map rules, list rules,
     * varargs rules and the plain rules in this map. The set is memoized, so a cached rule needs
     * no new permission lookups.
     */
    public Set<String> build() {
      if (built != null) {
        return built;
      }

      // The case-insensitive ordering also removes duplicates that differ only in case. For
      // example, "%Portal%" and "%portal%" count as one entry.
      final Set<String> unwantedPatterns =
          new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

      unwantedPatterns.addAll(hiddenPermissions);

      // collect adds the marker and short name of each denied entry. The group marker is added
      // only when collect reports that no entry was granted.
      for (final Map.Entry<String, Map<String, String>> mapRule : mapRules.entrySet()) {
        if (!collect(mapRule.getValue(), unwantedPatterns)) {
          unwantedPatterns.add(mapRule.getKey());
        }
      }

      // An empty permission list never hides its pattern. Otherwise the pattern stays when
      // hasAnyPermission reports at least one of the listed permissions.
      for (final Map.Entry<String, List<String>> listRule : listRules.entrySet()) {
        if (listRule.getValue().isEmpty() ||
            permissions().hasAnyPermission(listRule.getValue().toArray(new String[0]))) {
          continue;
        }

        unwantedPatterns.add(listRule.getKey());
      }

      // The permission is checked once and its whole marker list is added together.
      for (final Map.Entry<String, List<String>> varargsRule : varargsRules.entrySet()) {
        if (!permissions().hasPermission(varargsRule.getKey())) {
          unwantedPatterns.addAll(varargsRule.getValue());
        }
      }

      // The plain rules go through the same collect. Its return value is ignored here, because
      // there is no group marker for them.
      collect(this, unwantedPatterns);

      // Stores the set so that a cached rule returns it directly on later page loads in the
      // session.
      built = unwantedPatterns;

      return unwantedPatterns;
    }

    /**
     * Keeps the last two dot-separated segments. Example:
     * "welroren.secsignid.rest.v1.Task.deleteTask" gives "Task.deleteTask". With one dot or
     * none, the inner lastIndexOf yields -1 and the whole string is kept, so "a.b" stays "a.b".
     */
    final String shortName(String permission) {
      return permission.substring(permission.lastIndexOf('.',
                    permission.lastIndexOf('.') - 1) + 1);
    }

    /**
     * Returns true as soon as at least one permission in the rule is granted, but still walks
     * every entry. Each denied permission adds its marker and its two-segment short name to
     * unwanted. For example, denying Task.deleteTask adds "%delete-task%" and "Task.deleteTask".
     */
    final boolean collect(Map<String, String> rule, Set<String> unwanted) {
      // We need to determine whether at least one of the permissions
      // we found is available to the current user session in order to
      // decide whether the entire listing should appear or not
      boolean displayList = false;

      for (final Map.Entry<String, String> entry : rule.entrySet()) {
        if (!permissions().hasPermission(entry.getKey())) {
          unwanted.add(entry.getValue());
          unwanted.add(shortName(entry.getKey()));
        } else {
          displayList = true;
        }
      }

      return displayList;
    }

  }

}
